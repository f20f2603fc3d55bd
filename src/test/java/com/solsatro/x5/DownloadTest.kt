/*
 * Covers doAction openNetFile and openLocalFile. The browser's bridge answers and starts
 * DownloadOpenActivity, which is built from that intent and then either downloads from a
 * MockWebServer into the external cache or opens a file from the gallery folder. Downloads run off
 * the main thread, so tests poll with waitFor until the screen reaches its final state. The
 * server's queue drives each case: a request waits until a response is enqueued, and requestCount
 * shows whether the network was used at all. PDF cases are judged by the error text PdfFragment
 * shows.
 */
package com.solsatro.x5

import android.app.Activity
import android.content.DialogInterface.BUTTON_NEGATIVE
import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import cn.cb.baselibrary.Logs
import cn.cb.baselibrary.idleFor
import cn.cb.baselibrary.waitFor
import com.google.android.material.progressindicator.CircularProgressIndicator
import com.solsatro.x5.BridgePage.Companion.answer
import com.solsatro.x5.BridgePage.Companion.browser
import com.solsatro.x5.BridgePage.Companion.idle
import com.solsatro.x5.BridgePage.Companion.page
import com.solsatro.x5.activity.DownloadOpenActivity
import com.solsatro.x5.user.App
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File

/** doAction openNetFile and openLocalFile. */
@RunWith(RobolectricTestRunner::class)
class DownloadTest {
    private val server = MockWebServer()
    /**
     * A getter, so each use asks the application for its external cache directory again.
     */
    private val cache get() = RuntimeEnvironment.getApplication().externalCacheDir

    @After
    fun stop() = server.shutdown()

    private fun open(data: String): DownloadOpenActivity {
        val browser = browser().get()
        assertEquals(answer("1", true), page(browser).call("doAction", data))
        // DownloadOpenActivity is started as a plain start, not for a result.
        return Robolectric.buildActivity(DownloadOpenActivity::class.java, shadowOf(browser).nextStartedActivity).setup().get()
            .also { idle() }
    }

    private fun net(name: String) =
        open("""{"actionType":"openNetFile","url":"${server.url("/f")}","fileName":"$name","title":"文件"}""")

    private fun text(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()

    // pdfium's native part can't load on the JVM: PdfFragment shows its error text
    private fun pdfError(a: Activity) = a.findViewById<TextView?>(R.id.pdf_error_txt)?.takeIf { it.isShown }?.text

    /**
     * The latest dialog is cast to AppCompat's AlertDialog so one of its buttons can be pressed.
     */
    private fun dialogButton(which: Int) = (ShadowDialog.getLatestDialog() as AlertDialog).getButton(which)

    @Test
    fun netPdfDownloadsWithProgressNameAndSizeThenShows() {
        val a = net("a.pdf") // the request waits for the response enqueued below
        val progress = a.findViewById<CircularProgressIndicator>(R.id.download_progress)
        val name = a.findViewById<TextView>(R.id.download_file_name)
        val size = a.findViewById<TextView>(R.id.download_file_info)
        // The body is 5 + 3067 = 3072 bytes, or 3.00 KB at 1024 bytes a KB. The shown name comes
        // from Content-Disposition, while the cached file keeps the requested name a.pdf.
        server.enqueue(MockResponse().setHeader("Content-Disposition", "attachment; filename=report.pdf")
            .setBody("%PDF-" + "x".repeat(3067)))
        assertTrue("the PDF screen", waitFor { pdfError(a) != null })
        assertEquals("PDF加载失败", pdfError(a))
        assertEquals("report.pdf", name.text)
        assertEquals("文件大小：3.00 KB", size.text)
        assertEquals(100, progress.progress)
        assertEquals(3072L, File(cache, "a.pdf").length())
    }

    @Test
    fun cachedCopyOffersCacheOrServerAndOtherFilesOpenInAnotherApp() {
        // A cached file of the same name makes the screen ask whether to open the cached copy or
        // download again.
        val cached = File(cache, "c.txt").apply { writeText("cached") }
        var a = net("c.txt")
        dialogButton(BUTTON_NEGATIVE).performClick() // 从缓存打开
        idle()
        // No request reached the server, so the cached copy was opened.
        assertEquals(0, server.requestCount)
        a.findViewById<View>(R.id.download_other_open).performClick()
        val view = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("text/plain", view.type)
        // A text file is opened in another app through the FileProvider content URI, with read
        // permission granted.
        assertEquals("content://com.solsatro.bdhybrid.hljzfpt.AppFileProvider/external_cache/c.txt", view.dataString)
        assertTrue(view.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)

        // The second run takes the server option, and the fresh body overwrites the cached file.
        server.enqueue(MockResponse().setBody("fresh"))
        a = net("c.txt")
        dialogButton(BUTTON_POSITIVE).performClick() // 服务器下载
        assertTrue("the download", waitFor { a.findViewById<View>(R.id.download_other_open).isShown })
        assertEquals("fresh", cached.readText())
    }

    @Test
    fun failedDownloadShowsItsReason() {
        // The two queued responses serve the two loop passes in order: a 404, then a JSON body.
        server.enqueue(MockResponse().setResponseCode(404))
        server.enqueue(MockResponse().setHeader("Content-Type", "application/json").setBody("""{"msg":"无此文件 100%"}"""))
        for (reason in listOf("response is not Successful", """{"msg":"无此文件 100%"}""")) {
            val a = net("e.pdf")
            assertTrue(reason, waitFor { text(a, R.id.download_msg).startsWith("下载失败") })
            // A JSON error body is shown as its full text, and no partial file is left in the
            // cache.
            assertEquals("下载失败：$reason", text(a, R.id.download_msg))
            assertFalse(File(cache, "e.pdf").exists())
        }
    }

    @Test
    fun downloadEndingAfterTheScreenClosedIsDropped() {
        val logs = Logs()
        val browser = browser().get()
        // Unlike net(), this screen is closed before any response is queued.
        page(browser).call("doAction", """{"actionType":"openNetFile","url":"${server.url("/f")}","fileName":"late.txt"}""")
        val screen = Robolectric.buildActivity(DownloadOpenActivity::class.java, shadowOf(browser).nextStartedActivity).setup()
        idle()
        screen.pause().stop().destroy()
        server.enqueue(MockResponse().setBody("late"))
        // Waits for the download's log line, then sleeps and idles so anything posted after it
        // runs against the destroyed screen.
        assertTrue(waitFor { logs.has("实际目标") })
        Thread.sleep(200)
        idle()
        // The file is still saved, even though the screen it was for is gone.
        assertEquals("late", File(cache, "late.txt").readText())
    }

    @Test
    fun localFileOfTheGalleryOpensTheSameWay() {
        // openLocalFile looks the name up in App.galleryDir.
        File(App.galleryDir, "g.pdf").writeText("%PDF-1.4")
        val a = open("""{"actionType":"openLocalFile","fileName":"g.pdf","title":"本地"}""")
        assertTrue("the PDF screen", waitFor { pdfError(a) != null })
        assertEquals("PDF加载失败", pdfError(a))
    }

    @Test
    fun fileNameOutsideItsFolderIsRefused() {
        // A name that leads out of the cache folder is refused before any request, and nothing is
        // written beside the cache directory.
        net("../x.pdf")
        // There is no end state to poll for here, so the screen gets a fixed 500 ms to act.
        idleFor(500)
        assertEquals(0, server.requestCount)
        assertFalse(File(cache!!.parentFile, "x.pdf").exists())

        // The same applies to local files: y.pdf exists just outside the gallery folder, but no
        // PDF preview appears.
        File(App.galleryDir).parentFile!!.resolve("y.pdf").writeText("%PDF-1.4")
        val a = open("""{"actionType":"openLocalFile","fileName":"../y.pdf"}""")
        idleFor(500)
        assertNull(a.findViewById(R.id.pdf_preview))
    }
}
