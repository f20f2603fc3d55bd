package com.solsatro.bdhybrid.provide

import androidx.core.content.FileProvider

/**
 * 继承特定的FileProvider
 */
class AppFileProvider: FileProvider() {
    companion object {
        /**
         * Yields "com.solsatro.bdhybrid.hljzfpt.AppFileProvider", which is used as this provider's
         * authority.
         */
        val APP_FILE_PROVIDER = "com.solsatro.bdhybrid.hljzfpt." + AppFileProvider::class.simpleName
    }
}
