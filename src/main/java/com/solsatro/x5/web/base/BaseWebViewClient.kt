package com.solsatro.x5.web.base

import com.tencent.smtt.sdk.WebViewClient

/**
 * 各页面继承的 WebViewClient
 */
open class BaseWebViewClient : WebViewClient()
