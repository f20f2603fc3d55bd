/*
 * Writes a successful HTTP response body to a uniquely named temp file in the external cache,
 * copies it to the requested path, and sends that path as a SUCCESS message through the inherited
 * handler. A JSON body and a non-successful status both go to the inherited onFailure as a
 * DownloadException. A task posted to the main looper deletes the temp file five seconds after the
 * copy.
 */
package cn.cb.baselibrary.net.ktokhttp3

import android.os.Handler
import android.os.Looper
import cn.cb.baselibrary.utils.DateTimeUtils
import cn.cb.baselibrary.utils.LogHelper
import cn.cb.baselibrary.utils.SystemInit
import java.io.File
import java.io.FileOutputStream
import okhttp3.Call
import okhttp3.Response

class OkDownloadCallback(
    /*期望存储的文件路径*/
    val filePath: String,
    callback: IOkCallback,
    val fileInfo: FileInfoCallback?,
    val progress: ProgressCallback?
) : OkJsonCallback(null, callback) {

    override fun onResponse(call: Call, response: Response) {
        val dir = SystemInit.app.externalCacheDir
        // The temp file starts with the current second and sits in the external cache directory;
        // createTempFile makes its name unique, so downloads in the same second don't share it.
        val tempPath = File.createTempFile(DateTimeUtils.getDateTimeNow(DateTimeUtils.FORMAT_FULL_MINI).toString(), ".temp", dir).absolutePath
        LogHelper.w("OkHttp", "期望目标: $filePath \n 缓存: $tempPath")
        response.use {
            if (it.isSuccessful) {
                it.body?.apply {
                    val contentType = this.contentType()
                    // A successful status with a JSON body is read as an error message, not as
                    // file data: its text becomes the exception message, and nothing is written or
                    // copied.
                    if (contentType?.subtype.equals("json", ignoreCase = true)) {
                        val string = this.string()
                        onFailure(call, OkException.DownloadException(string))
                        return@use
                    }
                    val inputStream = this.byteStream()
                    val file = File(tempPath)
                    if (file.parentFile?.mkdirs() == false) {
                        file.parentFile?.mkdirs()
                    }
                    val fileOutputStream = FileOutputStream(file)
                    val bytes = ByteArray(1024)
                    var len: Int
                    // read returns -1 at end of stream, and len keeps the count actually read, so
                    // a short last chunk (for example 300 of 1024 bytes) is written exactly.
                    while (inputStream.read(bytes).also { len = it } != -1) {
                        fileOutputStream.write(bytes, 0, len)
                    }
                    fileOutputStream.flush()
                    inputStream.close()
                    fileOutputStream.close()
                    // Both streams are closed before copying. copyTo replaces a file already at
                    // filePath.
                    val path = copyAndDel(response, filePath, tempPath).absolutePath
                    LogHelper.w("OkHttp", "缓存: $tempPath")
                    LogHelper.w("OkHttp", "期望目标: $filePath")
                    LogHelper.w("OkHttp", "实际目标: $path")
                    // The message is queued to the main thread and carries the final path.
                    val createMsg = handler.obtainMessage(SUCCESS, path)
                    handler.sendMessage(createMsg)
                } ?: return
            }else{
                return onFailure(call, OkException.DownloadException("response is not Successful"))
            }
        }
    }


    /**
     * Overwrites any file at filePath and returns it; because the temp file is deleted later,
     * callers must use the returned copy.
     */
    private fun copyAndDel(response: Response, filePath: String, tempPath: String): File {
        OkHttpUtils.getHeaderFileName(response)
        val file = File(filePath)
        val old = File(tempPath)
        old.copyTo(file, true)

        // 延时5秒删除缓存文件
        Handler(Looper.getMainLooper()).postDelayed({ old.delete() }, 5000)
        return file
    }

    interface FileInfoCallback {
        fun onFileInfo(contentLength: Long, fileName: String?)
    }

    interface ProgressCallback {
        fun onProgress(downloaded: Long, ratio: Double)
    }
}
