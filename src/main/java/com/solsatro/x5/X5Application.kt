/*
 * Application base that starts the X5 browser engine when the process starts and applies TBS core
 * settings that enable the speedy class loader and the dex loader service. Engine startup reports
 * through a callback whether the web view core initialised; that result is only logged.
 */
package com.solsatro.x5

import android.app.Application
import android.util.Log

import cn.cb.baselibrary.BaseApplication

import com.tencent.smtt.export.external.TbsCoreSettings
import com.tencent.smtt.sdk.QbSdk

open class X5Application : BaseApplication() {

    override fun onCreate() {
        super.onCreate()

        initX5(this)
    }
    companion object {
        /**
         * Holds the flag from the most recent initX5 call; the call from onCreate sets it to
         * false.
         */
        var autoWebView = false
        fun initX5(context: Application) {
            initX5(context, false)
        }

        fun initX5(context: Application, autoWebView: Boolean) {
            this.autoWebView = autoWebView
            QbSdk.initX5Environment(context, object : QbSdk.PreInitCallback {
                override fun onCoreInitFinished() {}
                // Logs the result only; a false value triggers no fallback here.
                override fun onViewInitFinished(success: Boolean) {
                    Log.e("app", " onViewInitFinished is $success")
                }
            })
            val map = HashMap<String, Any>()
            // Settings go in as a map keyed by TbsCoreSettings constants and are applied after
            // environment initialisation has been started.
            map[TbsCoreSettings.TBS_SETTINGS_USE_SPEEDY_CLASSLOADER] = true
            map[TbsCoreSettings.TBS_SETTINGS_USE_DEXLOADER_SERVICE] = true
            QbSdk.initTbsSettings(map)
        }
    }

}
