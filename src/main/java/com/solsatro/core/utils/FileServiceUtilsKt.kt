@file:JvmName("FileServiceUtilsKt")

package com.solsatro.core.utils

import java.io.File
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * The part is always labelled image/png, whatever the file holds, and the file's own name becomes
 * the part's filename.
 */
fun File.toImageMultipart(partName : String): MultipartBody.Part {
    val reqFile = this.asRequestBody(
            "image/png".toMediaTypeOrNull()
    )
    return MultipartBody.Part.createFormData(partName, this.name, reqFile)
}

/**
 * Like toImageMultipart, but labelled video/mp4.
 */
fun File.toVideoMultipart(partName : String): MultipartBody.Part {
    val reqFile = this.asRequestBody(
            "video/mp4".toMediaTypeOrNull()
    )
    return MultipartBody.Part.createFormData(partName, this.name, reqFile)
}

fun String.toRequestBody() : RequestBody {
    // This one-argument call resolves to OkHttp's extension, not back to this function.
    return this.toRequestBody("text/plain".toMediaTypeOrNull())
}
