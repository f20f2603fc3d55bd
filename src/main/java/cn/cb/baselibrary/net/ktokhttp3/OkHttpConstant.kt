/*
 * Maps file extensions to Content-Type strings and derives an OkHttp MediaType for a File from its
 * name, falling back to application/octet-stream.
 */
package cn.cb.baselibrary.net.ktokhttp3

import java.io.File
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType

object OkHttpConstant {
    /**
     * 文件后缀 -> Content-Type，".*" 为其他文件
     */
    val CONTENT_TYPE: Map<String, String> = mapOf(
        ".apk" to "application/vnd.android.package-archive",
        ".bmp" to "image/bmp",
        ".gif" to "image/gif",
        ".jpeg" to "image/jpeg",
        ".jpg" to "image/jpeg",
        ".png" to "image/png",
        ".webp" to "image/webp",
        ".3gp" to "video/3gpp",
        ".avi" to "video/x-msvideo",
        ".mov" to "video/quicktime",
        ".mp4" to "video/mp4",
        ".aac" to "audio/aac",
        ".amr" to "audio/amr",
        ".mp3" to "audio/mpeg",
        ".wav" to "audio/x-wav",
        ".txt" to "text/plain",
        ".htm" to "text/html",
        ".html" to "text/html",
        ".xml" to "text/xml",
        ".json" to "application/json",
        ".pdf" to "application/pdf",
        ".doc" to "application/msword",
        ".docx" to "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
        ".xls" to "application/vnd.ms-excel",
        ".xlsx" to "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
        ".ppt" to "application/vnd.ms-powerpoint",
        ".pptx" to "application/vnd.openxmlformats-officedocument.presentationml.presentation",
        ".zip" to "application/zip",
        ".rar" to "application/x-rar-compressed",
        ".*" to "application/octet-stream"
    )

    fun getMediaType(file: File): MediaType {
        // The lookup key is "." plus the text after the last dot, so "a.png" gives ".png". Unknown
        // keys use the ".*" entry, then octet-stream.
        val suffix = "." + file.name.substringAfterLast(".")
        // A name without a dot, such as "README", gives ".README" because substringAfterLast
        // returns the whole name when the dot is absent; that key misses and the ".*" entry is
        // used.
        return when {
            CONTENT_TYPE.containsKey(suffix) ->
                CONTENT_TYPE.getOrDefault(suffix, "application/octet-stream").toMediaType()
            else ->
                CONTENT_TYPE.getOrDefault(".*", "application/octet-stream").toMediaType()
        }
    }
}
