package com.mivorio.dev710560.app762733;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.annotation.AttrRes;
import android.support.annotation.ColorInt;
import android.support.annotation.StyleRes;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

final class ThemeUtils
{
    private ThemeUtils() {}

    /** Resource id that a theme attribute points at, or 0 when the theme doesn't set it. */
    static int resolveResourceId(Context context, @AttrRes int attr)
    {
        final TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    static Context getThemedContext(Context context, @StyleRes int style)
    {
        return new ContextThemeWrapper(context, style);
    }

    /** The theme's primary text colour; white when the theme has none. */
    @ColorInt
    static int getPrimaryColor(Context themed)
    {
        final TypedArray arr = themed.obtainStyledAttributes(new int[] {android.R.attr.textColorPrimary});
        try {
            return arr.hasValue(0) ? arr.getColor(0, Color.WHITE) : Color.WHITE;
        } finally {
            arr.recycle();
        }
    }

    /** The primary colour faded by the theme's disabled alpha. */
    @ColorInt
    static int getTintColor(Context themed, @ColorInt int primary)
    {
        final TypedArray arr = themed.obtainStyledAttributes(new int[] {android.R.attr.disabledAlpha});
        final float alpha;
        try {
            alpha = arr.getFloat(0, 0.5f);
        } finally {
            arr.recycle();
        }
        return (Math.round(Color.alpha(primary) * alpha) << 24) | (primary & 0x00FFFFFF);
    }

    /** Colour value of a theme attribute, or 0 when the theme doesn't set it. */
    @ColorInt
    static int resolveColor(Context context, @AttrRes int attr)
    {
        final TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }
        if (value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            return value.data;
        }
        return value.resourceId != 0 ? ContextCompat.getColor(context, value.resourceId) : 0;
    }
}
