/*
 * Routes WebView permission requests from H5 pages. Requests that the activity's permissionHelper
 * sees as video capture go to a runnable posted with runOnUiThread, and all others get the default
 * WebChromeClient handling. The runnable grants the request through handleRequest when the OS is
 * below Android 6.0 or CAMERA is already held. Otherwise it keeps the request as pendingRequest
 * and asks for CAMERA with request code 1001.
 */
package com.ss.android.dypay.activity

import android.Manifest
import android.annotation.TargetApi
import android.content.pm.PackageManager
import android.os.Build
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient

/**
 * h5调用摄像头权限申请
 */
class CameraPermissionChromeClient(private val activity: DyPayH5Activity) : WebChromeClient() {

    /**
     * requires Api 21
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    override fun onPermissionRequest(request: PermissionRequest?) {
        with(activity.permissionHelper) {
            if (request != null && requestsVideoCapture(request)) {
                request?.let {
                    this@CameraPermissionChromeClient.activity.runOnUiThread(
                            PermissionRequestRunnable(it, this@CameraPermissionChromeClient))
                }
            } else {
                super.onPermissionRequest(request)
            }
        }
    }


    private class PermissionRequestRunnable(private val request: PermissionRequest,
                                            private val client: CameraPermissionChromeClient) : Runnable {
        override fun run() {
            with(client.activity.permissionHelper) {
                if (requestsVideoCapture(request)) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                            activity.checkSelfPermission(Manifest.permission.CAMERA)
                            != PackageManager.PERMISSION_GRANTED) {
                        // Only one request can wait for the user's answer, so an older pending one
                        // is denied before it is replaced.
                        pendingRequest?.deny()
                        pendingRequest = request
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            activity.requestPermissions(arrayOf(Manifest.permission.CAMERA), 1001)
                        }
                    } else {
                        handleRequest(request, true)
                    }
                }
            }
        }
    }
}
