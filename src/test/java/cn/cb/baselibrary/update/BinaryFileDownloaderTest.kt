/*
 * Downloads a 3000-byte payload from a local MockWebServer through BinaryFileDownloader into a
 * BinaryFileWriter over a byte stream. It checks the bytes, the forwarded header and the progress
 * reports. Progress pairs collect in seen, and the download helper asserts that every successful
 * call reports 3000 bytes.
 */
package cn.cb.baselibrary.update

import cn.cb.baselibrary.net.ktokhttp3.OkDownloadCallback
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okio.Buffer
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.ByteArrayOutputStream
import java.net.InetAddress

@RunWith(RobolectricTestRunner::class)
class BinaryFileDownloaderTest {
    @Test
    fun downloadsWithProgress() {
        MockWebServer().use { server ->
            server.start(InetAddress.getByName("127.0.0.1"), 0)
            val url = "http://127.0.0.1:${server.port}/f"
            // Byte values 0 to 255 repeating, so a dropped or reordered chunk changes the array.
            val data = ByteArray(3000) { it.toByte() }
            val seen = mutableListOf<Pair<Long, Double>>()
            val progress = object : OkDownloadCallback.ProgressCallback {
                override fun onProgress(downloaded: Long, ratio: Double) { seen += downloaded to ratio }
            }
            fun download(expected: Long, headers: Map<String, String>? = null): ByteArray {
                val out = ByteArrayOutputStream()
                // use closes the downloader after each call, including when download throws.
                BinaryFileDownloader(BinaryFileWriter(out, progress), expected).use { assertEquals(3000L, it.download(url, headers)) }
                return out.toByteArray()
            }

            server.enqueue(MockResponse().setBody(Buffer().write(data)))
            assertArrayEquals(data, download(0, mapOf("h" to "v")))
            assertEquals("v", server.takeRequest().getHeader("h"))
            assertEquals(3000L to 1.0, seen.last())
            // With a Content-Length, each earlier report's ratio is downloaded / 3000, and the
            // last is 3000 at 1.0. For example, 1500 bytes gives 0.5.
            assertTrue(seen.size > 2 && seen.dropLast(1).all { (n, ratio) -> ratio == n / 3000.0 })

            // no length from the server: the expected size gives the ratio
            seen.clear()
            // A chunked body sends no length, so the passed size 6000 becomes the divisor, and all
            // 3000 bytes give a ratio of 0.5.
            server.enqueue(MockResponse().setChunkedBody(Buffer().write(data), 700))
            assertArrayEquals(data, download(6000))
            assertTrue(seen.contains(3000L to 0.5))

            // A JSON reply throws with the body as its message. A 500 throws
            // IllegalStateException.
            server.enqueue(MockResponse().setHeader("Content-Type", "application/json").setBody("""{"code":404}"""))
            assertEquals("""{"code":404}""", assertThrows(Exception::class.java) { download(0) }.message)
            server.enqueue(MockResponse().setResponseCode(500))
            assertThrows(IllegalStateException::class.java) { download(0) }
        }
    }
}
