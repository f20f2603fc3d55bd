/*
 * Mirrors each page-load progress value, from 0 to 100, onto a LinearProgressIndicator with
 * animation.
 */
package com.solsatro.x5.web

import android.content.Intent
import androidx.activity.result.ActivityResultLauncher
import com.google.android.material.progressindicator.LinearProgressIndicator
import com.tencent.smtt.sdk.WebChromeClient
import com.tencent.smtt.sdk.WebView

/**
 * 显示页面加载进度的 WebChromeClient
 */
class WVChromeClient(
    launcher: ActivityResultLauncher<Intent>,
    private val progressBar: LinearProgressIndicator
) : WebChromeClient() {

    override fun onProgressChanged(view: WebView?, newProgress: Int) {
        super.onProgressChanged(view, newProgress)
        progressBar.setProgress(newProgress, true)
    }
}
