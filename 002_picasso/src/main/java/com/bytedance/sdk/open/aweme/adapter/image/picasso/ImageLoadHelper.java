/*
 * Keeps one lazily built Picasso for the process and hands each request's url and target to it.
 */
package com.bytedance.sdk.open.aweme.adapter.image.picasso;

import android.content.Context;

import com.bytedance.sdk.open.aweme.core.image.LoadImageOptions;
import com.squareup.picasso.Picasso;

/**
 * Loads an image request's source into its target view with one Picasso, built on first use from
 * the given context's application.
 */
final class ImageLoadHelper {
    private static Picasso picasso;

    private ImageLoadHelper() {
    }

    static void loadImage(Context context, LoadImageOptions options) {
        picasso(context).load(options.url).into(options.target);
    }

    /**
     * Synchronized so that concurrent first calls build only one Picasso; building it from the
     * application context keeps it from holding an activity.
     */
    private static synchronized Picasso picasso(Context context) {
        if (picasso == null) {
            picasso = new Picasso.Builder(context.getApplicationContext()).build();
        }
        return picasso;
    }
}
