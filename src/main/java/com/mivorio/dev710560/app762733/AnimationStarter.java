package com.mivorio.dev710560.app762733;

import android.view.View;
import android.view.animation.Animation;

import java.lang.ref.WeakReference;

/**
 * Start animation in una view
 * gestisce una weakreference alla view cercando di evitare eccezioni per null view
 * e si preoccupa di far partire l'animazione solo per le view con scope "visibility"
 */
final class AnimationStarter implements Runnable {

    private final WeakReference<View> viewRef;
    private final Animation animation;

    public AnimationStarter(View view, Animation animation) {
        // The view is held weakly so a pending runnable does not keep it alive; run skips it once
        // collected.
        this.viewRef = new WeakReference<View>(view);
        this.animation = animation;
    }

    @Override
    public final void run() {
        final View v = viewRef.get();
        final Animation anim = animation;
        // Only GONE views are skipped; INVISIBLE views still start the animation.
        if (v != null && anim != null && v.getVisibility() != View.GONE) {
            v.startAnimation(anim);
        }
    }
}
