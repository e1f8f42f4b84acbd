/*
 * Implements the SDK's OpenImageService by handing every image request straight to
 * ImageLoadHelper, keeping no state of its own.
 */
package com.bytedance.sdk.open.aweme.adapter.image.picasso;

import android.content.Context;

import com.bytedance.sdk.open.aweme.core.OpenImageService;
import com.bytedance.sdk.open.aweme.core.image.LoadImageOptions;

public class PicassoOpenImageServiceImpl implements OpenImageService {

    @Override
    public void loadImage(Context context, LoadImageOptions loadImageOptions) {
        // Arguments pass through unchanged, so any checks or loading behaviour come from
        // ImageLoadHelper.
        ImageLoadHelper.loadImage(context, loadImageOptions);
    }
}
