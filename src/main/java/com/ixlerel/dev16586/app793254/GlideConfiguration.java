package com.ixlerel.dev16586.app793254;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;
import com.bumptech.glide.load.a_2;

/**
 * Holds no state. Every call writes the same constant into the builder.
 */
public class GlideConfiguration implements a {
    @Override public final void a(f_2 builder) {
        builder.g = a_2.PREFER_ARGB_8888;
    }
}
