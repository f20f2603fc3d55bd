/*
 * Follows doAction openDoc from BrowserActivity into DocActivity. The bridge answers and starts
 * DocActivity for a result, and the test builds that activity from the started intent. The toolbar
 * title and colour, the status bar colour and the loaded URL come from the JSON fields. started
 * keeps that intent so the document's result can be returned to the browser, which then evaluates
 * window.refreshDocumentList().
 */
package com.solsatro.x5

import android.content.Intent
import android.graphics.drawable.ColorDrawable
import cn.cb.baselibrary.NO_SERVER
import com.google.android.material.appbar.MaterialToolbar
import com.solsatro.x5.BridgePage.Companion.answer
import com.solsatro.x5.BridgePage.Companion.browser
import com.solsatro.x5.BridgePage.Companion.idle
import com.solsatro.x5.BridgePage.Companion.page
import com.solsatro.x5.activity.DocActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** doAction openDoc. */
@RunWith(RobolectricTestRunner::class)
class DocActivityTest {
    private val browser by lazy { browser().get() }
    private lateinit var started: Intent

    private fun openDoc(data: String): DocActivity {
        assertEquals(answer("1", true), page(browser).call("doAction", data))
        // Kept in the field so the result can later be matched to this start.
        started = shadowOf(browser).nextStartedActivityForResult.intent
        return Robolectric.buildActivity(DocActivity::class.java, started).setup().get()
    }

    private fun barColor(doc: DocActivity) =
        (doc.findViewById<MaterialToolbar>(R.id.toolbar).background as ColorDrawable).color

    @Test
    fun openDocShowsThePageAndRefreshesTheListOnReturn() {
        val doc = openDoc("""{"actionType":"openDoc","url":"${NO_SERVER}doc","title":"文档","statusBarColor":"336699"}""")
        assertEquals("文档", doc.findViewById<MaterialToolbar>(R.id.toolbar).title)
        // 336699 is read as RGB hex with full alpha, giving 0xFF336699 for both the toolbar and
        // the status bar.
        assertEquals(0xFF336699.toInt(), barColor(doc))
        assertEquals(0xFF336699.toInt(), doc.window.statusBarColor)
        assertEquals("${NO_SERVER}doc", shadowOf(page(doc).view).lastLoadedUrl)

        // the document page has the bridge and closes itself through it
        page(doc).call("finish", "", "f")
        assertTrue(doc.isFinishing)
        // The document's result is handed back by hand; on its return, the browser calls the
        // page's list refresh.
        shadowOf(browser).receiveResult(started, shadowOf(doc).resultCode, shadowOf(doc).resultIntent)
        idle()
        assertEquals("window.refreshDocumentList()", shadowOf(page(browser).view).lastEvaluatedJavascript)
    }

    @Test
    fun withoutColourOrTitleTheBarTakesThePrimaryColour() {
        // With a bare "#" as colour and no title, the bar falls back to colorPrimary and an empty
        // title.
        val doc = openDoc("""{"actionType":"openDoc","url":"${NO_SERVER}doc","statusBarColor":"#"}""")
        assertEquals("", doc.findViewById<MaterialToolbar>(R.id.toolbar).title)
        assertEquals(doc.getColor(R.color.colorPrimary), barColor(doc))
    }
}
