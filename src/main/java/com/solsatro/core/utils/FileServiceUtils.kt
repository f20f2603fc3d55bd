/*
 * Streams an HTTP response body into a file on the IO dispatcher and reports each step as a
 * FileResult event, then hands each event to one of three callbacks in the caller's coroutine.
 * Progress events come one per chunk, and the stream ends with a Success or a Fail. Extension
 * helpers wrap files and strings as OkHttp request parts.
 */
package com.solsatro.core.utils

import java.io.BufferedInputStream
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import okhttp3.ResponseBody
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody

object FileServiceUtils {

    /**
     * Suspends until the body has been fully read. A null response emits nothing, so no callback
     * runs.
     */
    suspend fun download(
            response: ResponseBody?,
            outputFile: String,
            onError: suspend (Throwable) -> Unit,
            onSuccess: suspend (file: File) -> Unit,
            onProcess: suspend (fileSize: Long, writeSize: Long, process: Float) -> Unit
    ) {
        flow {
            val body = response ?: return@flow
            // use closes the body after either branch, even when reading throws.
            body.use {
                // A JSON body means the server answered with an error instead of the file
                if (body.contentType()?.subtype?.endsWith("json", true) == true) {
                    emit(FileResult.Fail(Throwable(message = body.string())))
                } else {
                    try {
                        val contentLength = body.contentLength()
                        val inputStream = body.byteStream()
                        val file = File(outputFile)
                        val fos = FileOutputStream(file)
                        // An 8 KiB chunk size; the BufferedInputStream below uses the same size.
                        val data = ByteArray(1024 * 8)
                        var total: Long = 0
                        var count: Int
                        val bin = BufferedInputStream(inputStream, data.size)
                        while (bin.read(data, 0, data.size).also { count = it } != -1) {
                            total += count
                            fos.write(data, 0, count)
                            // process is a fraction, not a percentage: 2,000 of 8,000 bytes gives
                            // 0.25.
                            emit(FileResult.Process(contentLength, total, total.toFloat() / contentLength))
                        }
                        bin.close()
                        fos.close()
                        inputStream.close()
                        // Emitted only after read returns -1 and the streams are closed.
                        emit(FileResult.Success(file = file))
                    } catch (e: Exception) {
                        e.printStackTrace()
                        // The original exception becomes the cause of the Throwable that onError
                        // receives.
                        emit(FileResult.Fail(Throwable(e)))
                    }
                }
            }
        }.flowOn(Dispatchers.IO)
                .collect {
                    // collect runs in the caller's context, so callbacks see events in the order
                    // they were emitted.
                    when (it) {
                        is FileResult.Success -> onSuccess.invoke(it.file)
                        is FileResult.Fail -> onError.invoke(it.throwable)
                        is FileResult.Process -> onProcess.invoke(it.fileSize, it.writeSize, it.process)
                    }
                }
    }

    /**
     * Events passed from the IO-side flow to the collector.
     */
    sealed class FileResult {
        class Success(val file: File) : FileResult()
        class Fail(val throwable: Throwable) : FileResult()
        class Process(val fileSize: Long, val writeSize: Long, val process: Float) : FileResult()
    }
}

/**
 * The part's filename is the file's own name, and it is labelled image/png whatever the file's
 * real format.
 */
fun File.toImageMultipart(partName : String): MultipartBody.Part {
    val reqFile = this.asRequestBody(
            "image/png".toMediaTypeOrNull()
    )
    return MultipartBody.Part.createFormData(partName, this.name, reqFile)
}

/**
 * Same as toImageMultipart but labelled video/mp4.
 */
fun File.toVideoMultipart(partName : String): MultipartBody.Part {
    val reqFile = this.asRequestBody(
            "video/mp4".toMediaTypeOrNull()
    )
    return MultipartBody.Part.createFormData(partName, this.name, reqFile)
}

/**
 * Calls OkHttp's two-argument toRequestBody rather than itself, so the string becomes a text/plain
 * body.
 */
fun String.toRequestBody() : RequestBody {
    return this.toRequestBody("text/plain".toMediaTypeOrNull())
}
