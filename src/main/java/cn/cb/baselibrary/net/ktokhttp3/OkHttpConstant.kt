package cn.cb.baselibrary.net.ktokhttp3

import java.io.File
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType

object OkHttpConstant {
    fun File.getMediaType(): MediaType {
        // The lookup key is the text after the last dot plus ".", so "a.png" gives "png.". Unknown
        // keys use the ".*" entry, then octet-stream.
        val suffix = this.name.substringAfterLast(".") + "."
        return when {
            CONTENT_TYPE.containsKey(suffix) ->
                CONTENT_TYPE.getOrDefault(suffix, "application/octet-stream").toMediaType()
            else ->
                CONTENT_TYPE.getOrDefault(".*", "application/octet-stream").toMediaType()
        }
    }
}
