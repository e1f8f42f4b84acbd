// Stand-in for the Douyin app's pay entry (another app, not served): it takes the cashier's launch
// as Douyin does and answers unpaid: hides the cashier's loading (0), says Douyin opened (1000),
// then hands back RESULT_OK with DouyinApp.payResultCode ("1", cancel).
package com.ss.android.ugc.aweme.cjpay

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.ss.android.ugc.aweme.DouyinApp

class DyPayRooterActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        DouyinApp.signal(intent, "hide_loading_callback", 0)
        DouyinApp.signal(intent, "open_dy_callback", 1000)
        val code = DouyinApp.payResultCode
        setResult(RESULT_OK, Intent().putExtra("resultCode", code).putExtra("errorMsg", "unpaid $code"))
        finish()
    }
}
