/*
 * Copies an input stream into an output stream in 1024-byte chunks. After each chunk it reports
 * the running byte count and a ratio to the progress callback, then once more with 1.0 at the end.
 */
package cn.cb.baselibrary.update

import cn.cb.baselibrary.net.ktokhttp3.OkDownloadCallback

import java.io.BufferedInputStream
import java.io.InputStream
import java.io.OutputStream

/**
 * CHUNK SIZE
 */
private const val CHUNK_SIZE: Int = 1024

/**
 * @Description: 二进制文件写入
 */

class BinaryFileWriter(
    val outputStream: OutputStream,
    private val progressCallback: OkDownloadCallback.ProgressCallback
) : AutoCloseable {

    /**
     * 写入二进制文件
     */
    fun write(inputStream: InputStream, length: Long): Long {
        // use closes the buffered wrapper and the input stream under it; the output stream stays
        // open until close().
        return BufferedInputStream(inputStream)
            .use {
                val buffer = ByteArray(CHUNK_SIZE)
                var bytesRead: Int = it.read(buffer)
                var bytesCopied: Long = 0

                while (bytesRead != -1) {
                    bytesCopied += bytesRead
                    outputStream.write(buffer, 0, bytesRead)
                    // The ratio is bytes copied over the given length, e.g. 512 of 2048 gives
                    // 0.25.
                    progressCallback.onProgress(bytesCopied, bytesCopied * 1.0 / length)
                    bytesRead = it.read(buffer)
                }

                // A final 1.0 is reported whatever length was passed.
                progressCallback.onProgress(bytesCopied, 1.0)
                bytesCopied
            }
    }

    override fun close() {
        outputStream.close()
    }

}
