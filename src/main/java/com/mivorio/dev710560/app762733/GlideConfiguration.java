package com.mivorio.dev710560.app762733;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a {
    @Override
    public final void a(f_2 builder) {
        // Stores PREFER_ARGB_8888 in the builder; nothing else is changed.
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
