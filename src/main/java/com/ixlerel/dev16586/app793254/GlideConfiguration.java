/*
 * Glide module that makes Glide prefer decoding images as ARGB_8888 instead of its default format,
 * and registers no extra components.
 */
package com.ixlerel.dev16586.app793254;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule {
    @Override public final void applyOptions(Context context, GlideBuilder builder) {
        builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
    }

    @Override public final void registerComponents(Context context, Glide glide) { }
}
