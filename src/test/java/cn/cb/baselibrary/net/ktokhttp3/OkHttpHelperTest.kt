/*
 * Exercises OkHttpHelper's GET, form, JSON and multipart requests, its failure types and its file
 * downloads against a local MockWebServer. Each request goes through call, which passes a
 * capturing IOkCallback, polls until a response arrives and records in onMain whether the callback
 * ran on the main looper. The server starts on a free port before every test and closes after it.
 * takeRequest returns, in order, what the helper sent.
 */
package cn.cb.baselibrary.net.ktokhttp3

import android.os.Looper
import cn.cb.baselibrary.Logs
import cn.cb.baselibrary.update.UpdateInfo
import cn.cb.baselibrary.waitFor
import okhttp3.Request
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.SocketPolicy
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.net.InetAddress
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class OkHttpHelperTest {
    @get:Rule val tmp = TemporaryFolder()
    private val server = MockWebServer()
    /**
     * Overwritten by every callback, so each assertion reads the thread of the most recent
     * response.
     */
    private var onMain = false

    /**
     * Port 0 lets the system pick a free port, which url later reads through server.port.
     */
    @Before fun start() = server.start(InetAddress.getByName("127.0.0.1"), 0)
    @After fun stop() = server.close()

    private fun url(path: String) = "http://127.0.0.1:${server.port}$path"

    /**
     * Blocks through waitFor until the callback has stored a response and fails the test if none
     * arrives. It returns that response.
     */
    private fun call(request: (IOkCallback) -> Unit): IOkCallback.OkResponse {
        var result: IOkCallback.OkResponse? = null
        request(object : IOkCallback {
            override fun onCallback(response: IOkCallback.OkResponse) {
                onMain = Looper.myLooper() == Looper.getMainLooper()
                result = response
            }
        })
        assertTrue(waitFor { result != null })
        return result!!
    }

    /**
     * Queues one 200 reply. Every request below needs its own queued reply.
     */
    private fun ok(body: String) = server.enqueue(MockResponse().setBody(body))

    @Test
    fun requestsAnswerOnMainThread() {
        ok("""{"versionCode":3}""")
        // Query parameters are appended in map order, so k=1 and m=2 give /a?k=1&m=2. The JSON
        // body is parsed into UpdateInfo.
        val r = call { OkHttpHelper.get(url("/a"), mapOf("h" to "v"), mapOf("k" to "1", "m" to "2"), it, UpdateInfo::class.java) }
        assertTrue(onMain)
        assertEquals(true to SUCCESS, r.isSuccessful to r.type)
        assertEquals(3L, (r.response as UpdateInfo).versionCode)
        var req = server.takeRequest()
        assertEquals("/a?k=1&m=2", req.path)
        assertEquals("v", req.getHeader("h"))

        ok("")
        call { OkHttpHelper.postForm(url("/f"), null, mapOf("a" to "1", "b" to "2"), it, null) }
        req = server.takeRequest()
        assertEquals("POST application/x-www-form-urlencoded a=1&b=2", "${req.method} ${req.getHeader("Content-Type")} ${req.body.readUtf8()}")

        ok("")
        call { OkHttpHelper.postJsonString(url("/j"), null, """{"a":1}""", it, null) }
        req = server.takeRequest()
        assertEquals("""application/json; charset=utf-8 {"a":1}""", "${req.getHeader("Content-Type")} ${req.body.readUtf8()}")

        ok("")
        val png = tmp.newFile("p.png").apply { writeText("P") }
        val other = tmp.newFile("d.xyz").apply { writeText("D") }
        // In the multipart body, each file part takes its content type from its extension: png
        // gives image/png and an unknown extension gives application/octet-stream. A non-file
        // value becomes a plain field, here the one-byte text 5.
        call { OkHttpHelper.postMultipart(url("/m"), null, mapOf("img" to png, "doc" to other, "n" to 5), it, null) }
        val body = server.takeRequest().body.readUtf8()
        assertTrue(body.contains("name=\"img\"; filename=\"p.png\"\r\nContent-Type: image/png\r\n"))
        assertTrue(body.contains("name=\"doc\"; filename=\"d.xyz\"\r\nContent-Type: application/octet-stream\r\n"))
        assertTrue(body.contains("name=\"n\"\r\nContent-Length: 1\r\n\r\n5\r\n"))
    }

    @Test
    fun failuresCarryTheirCodes() {
        // Each failure maps to a type. A 500 gives SERVER with the body as response, an unparsable
        // body gives PARSE with null, a read timeout gives TIMEOUT and a refused connection gives
        // CONNECT.
        server.enqueue(MockResponse().setResponseCode(500).setBody("down"))
        var r = call { OkHttpHelper.get(url("/s"), null, null, it, UpdateInfo::class.java) }
        assertEquals(listOf(false, SERVER, "down"), listOf(r.isSuccessful, r.type, r.response))

        ok("<html>")
        r = call { OkHttpHelper.get(url("/p"), null, null, it, UpdateInfo::class.java) }
        assertEquals(listOf(false, PARSE, null), listOf(r.isSuccessful, r.type, r.response))
        assertTrue(onMain)

        server.enqueue(MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE))
        // A copy of the shared client with a 300 ms read timeout, so NO_RESPONSE times out
        // quickly. The call is enqueued with OkJsonCallback directly on this client.
        val quick = OkHttpHelper.client.newBuilder().readTimeout(300, TimeUnit.MILLISECONDS).build()
        r = call { quick.newCall(Request.Builder().url(url("/t")).build()).enqueue(OkJsonCallback(null, it)) }
        assertEquals(false to TIMEOUT, r.isSuccessful to r.type)

        // The URL is built before shutdown because it needs the running server's port.
        val closed = url("/c")
        server.shutdown()
        r = call { OkHttpHelper.get(closed, null, null, it, null) }
        assertEquals(false to CONNECT, r.isSuccessful to r.type)
    }

    @Test
    fun downloadFileGetSavesOrSaysWhy() {
        val target = File(tmp.root, "dl/x.bin")
        server.enqueue(MockResponse().setHeader("Content-Type", "application/octet-stream").setBody("DATA"))
        var r = call { OkHttpHelper.downloadFileGet(url("/d"), null, mapOf("id" to "1"), target.path, it) }
        assertEquals(listOf(true, SUCCESS, target.absolutePath), listOf(r.isSuccessful, r.type, r.response))
        assertTrue(onMain)
        assertEquals("DATA", target.readText())
        assertEquals("/d?id=1", server.takeRequest().path)

        // Downloading again to an existing path returns EXISTS without sending a request, so
        // requestCount stays 1.
        r = call { OkHttpHelper.downloadFileGet(url("/d"), null, null, target.path, it) }
        assertEquals(false to EXISTS, r.isSuccessful to r.type)
        assertEquals(1, server.requestCount)

        val other = File(tmp.root, "y.bin")
        // A JSON reply to a download comes back as DOWNLOAD, with its body as response. A 404 also
        // gives DOWNLOAD, with a fixed message. Neither case creates the file.
        server.enqueue(MockResponse().setHeader("Content-Type", "application/json").setBody("""{"code":404}"""))
        r = call { OkHttpHelper.downloadFileGet(url("/d"), null, null, other.path, it) }
        assertEquals(listOf(false, DOWNLOAD, """{"code":404}"""), listOf(r.isSuccessful, r.type, r.response))
        server.enqueue(MockResponse().setResponseCode(404))
        r = call { OkHttpHelper.downloadFileGet(url("/d"), null, null, other.path, it) }
        assertEquals(listOf(false, DOWNLOAD, "response is not Successful"), listOf(r.isSuccessful, r.type, r.response))
        assertFalse(other.exists())
    }

    @Test
    fun progressDownloadsReplaceTheFileEachWithItsOwnBytes() {
        val logs = Logs()
        // Two downloads run at once, one to a new file and one over an existing file. Each must
        // end up with exactly one full 20000-byte payload. Which target gets which letter is not
        // fixed, hence the sorted comparison.
        val targets = listOf(File(tmp.root, "a.bin"), File(tmp.root, "b.bin").apply { writeText("old") })
        for (c in "AB") server.enqueue(MockResponse().setBody(c.toString().repeat(20000)))
        val results = mutableListOf<IOkCallback.OkResponse>()
        for (target in targets) OkHttpHelper.downloadFileProgress(url("/p"), null, OkDownloadCallback(target.path, object : IOkCallback {
            override fun onCallback(response: IOkCallback.OkResponse) { results += response }
        }, null, null))
        assertTrue(waitFor { results.size == 2 })
        assertEquals(listOf(true, true), results.map { it.isSuccessful })
        val texts = targets.map { it.readText() }.sorted()
        assertEquals(listOf("A".repeat(20000), "B".repeat(20000)), texts)
        // downloads in the same second don't share a temp file
        assertEquals(2, logs.lines.filter { it.startsWith("OkHttp 缓存: ") }.toSet().size)
    }
}
