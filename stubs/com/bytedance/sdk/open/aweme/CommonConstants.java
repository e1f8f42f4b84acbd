// Stand-in for the Douyin open SDK core (not served): the strategies for choosing the Douyin app.
package com.bytedance.sdk.open.aweme;

public class CommonConstants {
    public enum InvokeStrategy {
        AUTO, DOUYIN_ONLY, LITE_ONLY, HOTSOON_ONLY, DOUYIN_AND_LITE, DOUYIN_AND_HOTSOON,
        LITE_AND_HOTSOON, SEARCH_ONLY, SELECT_ONLY, MAYA_ONLY
    }
}
