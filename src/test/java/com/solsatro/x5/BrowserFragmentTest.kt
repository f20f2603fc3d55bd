/*
 * Hosts BrowserFragment in a plain AppCompatActivity and checks that the fragment alone loads the
 * URL given to newInstance and serves bridge calls. commitNow attaches the fragment synchronously,
 * so its view and web_view_parent exist before BridgePage is built.
 */
package com.solsatro.x5

import androidx.appcompat.app.AppCompatActivity
import com.solsatro.x5.BridgePage.Companion.PAGE
import com.solsatro.x5.BridgePage.Companion.answer
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class BrowserFragmentTest {

    @Test
    fun hostsPageWithBridge() {
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val fragment = BrowserFragment.newInstance(PAGE)
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        val page = BridgePage(fragment.requireView().findViewById(R.id.web_view_parent))
        assertEquals(PAGE, shadowOf(page.view).lastLoadedUrl)
        assertEquals(answer("1", true), page.call("toast", "来自碎片", "1"))
        assertEquals("来自碎片", ShadowToast.getTextOfLatestToast())
    }
}
