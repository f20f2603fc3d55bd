/*
 * Asks the media scanner to index a saved file so it shows up in gallery apps; a null path does
 * nothing.
 */
package com.solsatro.x5.provide

import android.content.Context
import android.media.MediaScannerConnection

object FileOperate2Js {

    /**
     * 通知媒体库扫描拍摄的文件，使其出现在相册中
     */
    fun cameraFile(path: String?, context: Context) {
        path ?: return
        MediaScannerConnection.scanFile(context, arrayOf(path), null, null)
    }
}
