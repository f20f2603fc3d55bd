/*
 * Drives the module-choice screen with three stored addresses. Each module tile must store its
 * address as the current one, open the browser with that address and the update address, and close
 * the choice. The settings icon opens the address editor and leaves the choice open.
 */
package com.solsatro.bdhybrid

import android.view.View
import cn.cb.baselibrary.NO_SERVER
import cn.cb.baselibrary.utils.SPUtils
import com.solsatro.bdhybrid.activity.SelectModuleActivity
import com.solsatro.bdhybrid.activity.SetMultiUrlActivity
import com.solsatro.network.data.Data.MultiModule
import com.solsatro.x5.BrowserActivity
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SelectModuleActivityTest {
    @Before
    fun setUp() {
        freshPrefs()
        MultiModule.saveAllUrl(NO_SERVER + "law", NO_SERVER + "watch", NO_SERVER)
    }

    /**
     * Each call opens a new screen, so the intent returned was started by this click alone.
     */
    private fun click(id: Int): Pair<SelectModuleActivity, android.content.Intent> {
        val screen = open(SelectModuleActivity::class.java)
        screen.findViewById<View>(id).performClick()
        idle()
        return screen to next(screen)
    }

    @Test
    fun eachModuleStoresItsAddressAndOpensBrowser() {
        for ((id, url) in listOf(R.id.first_img_layout to NO_SERVER + "law",
                R.id.second_img_layout to NO_SERVER + "watch")) {
            val (screen, intent) = click(id)
            assertEquals(BrowserActivity::class.java.name, intent.component!!.className)
            assertEquals(url, intent.getStringExtra("paramUrl"))
            assertEquals(NO_SERVER, intent.getStringExtra("updateUrl"))
            // The current-address key is overwritten on each pass, so the second pass checks the
            // watch address.
            assertEquals(url, SPUtils.getInstance().getString(MultiModule.HLJ_CURRENT_PARAM_URL, ""))
            assertTrue(screen.isFinishing)
        }
    }

    @Test
    fun settingsIconOpensAddresses() {
        val (screen, intent) = click(R.id.set_img)
        assertEquals(SetMultiUrlActivity::class.java.name, intent.component!!.className)
        assertFalse(screen.isFinishing)
    }
}
