/*
 * Tests FileServiceUtils.download on in-memory OkHttp response bodies, and the extension helpers
 * that turn a File or a String into multipart parts. download takes the body, a target path, an
 * error callback, a success callback and a progress callback that receives the total size, the
 * bytes written so far and a fraction. out is a temp path whose file is deleted at once, so its
 * absence after a failed download shows that nothing was written.
 */
package com.solsatro.core.utils

import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.ResponseBody.Companion.toResponseBody
import okio.Buffer
import org.junit.Assert.*
import org.junit.Test
import java.io.File

/** FileServiceUtils.download and the multipart helpers. */
class FileServiceUtilsTest {
    private val out = File.createTempFile("download", ".apk").apply { delete() }

    @Test
    fun downloadWritesFileWithProgress() = runBlocking<Unit> {
        val bytes = ByteArray(20000) { it.toByte() }
        val progress = mutableListOf<Float>()
        val sizes = mutableListOf<Pair<Long, Long>>()
        var saved: File? = null
        FileServiceUtils.download(bytes.toResponseBody("application/octet-stream".toMediaType()), out.path,
            { fail("error $it") }, { saved = it }) { size, written, p -> progress += p; sizes += size to written }
        assertArrayEquals(bytes, saved!!.readBytes())
        // The first report comes after one 8192-byte chunk of the 20000 bytes, which is a fraction
        // of about 0.41; later reports must climb to exactly 1.
        assertEquals(20000L to 8192L, sizes.first())
        assertTrue(progress.size > 1)
        // Sorting leaves the list unchanged only if progress never went down.
        assertEquals(progress.sorted(), progress)
        assertEquals(1f, progress.last())
    }

    @Test
    fun jsonBodyIsTheServersError() = runBlocking<Unit> {
        var error: Throwable? = null
        val json = """{"code":404,"message":"文件不存在","data":null}"""
        // A body typed application/json counts as an error answer: its whole text becomes the
        // Throwable's message, and neither the progress nor the success callback may run.
        FileServiceUtils.download(json.toResponseBody("application/json; charset=utf-8".toMediaType()), out.path,
            { error = it }, { fail("saved $it") }) { _, _, _ -> fail("progress") }
        assertEquals(json, error!!.message)
        assertFalse(out.exists())
    }

    @Test
    fun multipartParts() {
        val file = File.createTempFile("pic", ".jpg").apply { writeText("x") }
        val body = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addPart(file.toImageMultipart("photo"))
            .addPart(file.toVideoMultipart("video"))
            .addFormDataPart("name", null, "张三".toRequestBody())
            .build()
        val text = Buffer().also { body.writeTo(it) }.readUtf8()
        // Both helpers use the file's own name as filename; the image part is labelled image/png
        // even for a .jpg file.
        assertTrue(text, text.contains("name=\"photo\"; filename=\"${file.name}\"\r\nContent-Type: image/png\r\n"))
        assertTrue(text, text.contains("name=\"video\"; filename=\"${file.name}\"\r\nContent-Type: video/mp4\r\n"))
        // Content-Length is 6 because each of the two characters takes three bytes in UTF-8.
        assertTrue(text, text.contains("name=\"name\"\r\nContent-Type: text/plain; charset=utf-8\r\nContent-Length: 6\r\n\r\n张三"))
    }
}
