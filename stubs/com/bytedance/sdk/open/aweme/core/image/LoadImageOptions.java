// Stand-in for the Douyin open SDK core (not served): one image request, its source and its view.
package com.bytedance.sdk.open.aweme.core.image;

import android.widget.ImageView;

public class LoadImageOptions {
    public final String url;
    public final ImageView target;

    public LoadImageOptions(String url, ImageView target) {
        this.url = url;
        this.target = target;
    }
}
