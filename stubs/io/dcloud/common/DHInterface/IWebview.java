// Stand-in for the uni-app host's web view handle (the host is not served): its context, and
// the one place where JSUtil delivers callbacks to the page.
package io.dcloud.common.DHInterface;

import android.content.Context;

public interface IWebview {
    Context getContext();

    void deliverCallback(String callbackId, String message, int status, boolean keepCallback);
}
