/*
 * Builds an ACTION_VIEW intent for a local file through FileProvider, so other apps can open it.
 */
package com.solsatro.x5.utils

import android.content.Context
import android.content.Intent
import androidx.core.content.FileProvider
import cn.cb.baselibrary.net.ktokhttp3.OkHttpConstant
import cn.cb.baselibrary.provider.AppFileProvider
import java.io.File

object OpenFileUtil {

    /**
     * 用其他应用打开文件：FileProvider 授权读取，MIME 类型按后缀
     */
    fun openFile(filePath: String, context: Context): Intent {
        val file = File(filePath)
        // getUriForFile throws IllegalArgumentException for a file outside the provider's
        // configured roots. The read grant lets the receiving app open the content URI.
        val uri = FileProvider.getUriForFile(context, AppFileProvider.provider, file)
        return Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, OkHttpConstant.getMediaType(file).toString())
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
    }
}
