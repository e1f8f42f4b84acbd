// Stand-in for the Douyin open SDK core (not served): the image service an app registers.
package com.bytedance.sdk.open.aweme.core;

import android.content.Context;

import com.bytedance.sdk.open.aweme.core.image.LoadImageOptions;

public interface OpenImageService {
    void loadImage(Context context, LoadImageOptions options);
}
