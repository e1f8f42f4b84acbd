// Stand-in for the Douyin app's share page (another app, not served): it reads every content URI
// it is handed, through the read grant the intent carries, logs what it got and finishes, as when
// the user has shared and comes back.
package com.ss.android.ugc.aweme.share

import android.app.Activity
import android.os.Bundle
import android.util.Log

class SystemShareActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val clip = intent.clipData
        for (index in 0 until (clip?.itemCount ?: 0)) {
            val uri = clip!!.getItemAt(index).uri
            val bytes = contentResolver.openInputStream(uri)?.use { it.readBytes().size }
            Log.i("DouyinShare", "received ${intent.type}: $bytes bytes of $uri")
        }
        finish()
    }
}
