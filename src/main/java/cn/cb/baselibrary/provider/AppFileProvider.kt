/*
 * Serves app files through FileProvider, with an authority built from the package name plus this
 * class's simple name.
 */
package cn.cb.baselibrary.provider

import androidx.core.content.FileProvider

import cn.cb.baselibrary.utils.AppUtils

/**
 * 继承 [FileProvider]
 */

class AppFileProvider : FileProvider() {

    companion object {
        val provider: String
            get() = "${AppUtils.getPackageName()}.${AppFileProvider::class.simpleName}"
    }
}
