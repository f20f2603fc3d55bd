package com.solsatro.bdhybrid.provide

import androidx.core.content.FileProvider
import com.solsatro.bdhybrid.BuildConfig

/**
 * 继承特定的FileProvider
 */
class AppFileProvider: FileProvider() {
    companion object {
        /**
         * Yields "com.solsatro.bdhybrid.hljzfpt.AppFileProvider", which is used as this provider's
         * authority.
         */
        val APP_FILE_PROVIDER = BuildConfig.APPLICATION_ID + "." + AppFileProvider::class.simpleName
    }
}
