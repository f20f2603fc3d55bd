/*
 * Runs BrowserActivity's update check against a local update server that serves a one-line release
 * list and an apk from a temporary folder. Each test writes the release row, opens the browser,
 * waits for the update dialog and then drives its buttons. The cases are ignoring a version,
 * following a changed update address, a forced update, a failed download and a finished download
 * that launches the installer. Room and FileProvider singletons are reset first, so each test
 * starts with an empty ignore list.
 */
package com.solsatro.core.helper

import android.content.Intent
import android.os.Environment
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import cn.cb.baselibrary.Logs
import cn.cb.baselibrary.freshFileProvider
import cn.cb.baselibrary.idleFor
import cn.cb.baselibrary.utils.SPUtils
import cn.cb.baselibrary.waitFor
import com.solsatro.core.R
import com.solsatro.core.dialog.UpdateAlertDialog
import com.solsatro.network.data.Data
import com.solsatro.network.db.BdRoomDatabase
import com.solsatro.network.db.CreateDbByAppContext
import com.solsatro.x5.BrowserActivity
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import updateserver.UpdateServer
import java.io.File
import java.nio.file.Files

/** BrowserActivity's update check against the update server stand-in on 127.0.0.1. */
@RunWith(RobolectricTestRunner::class)
class UpdateHelperTest {
    /**
     * JUnit builds a new instance per test, so each test gets its own folder of releases.
     */
    private val dir = Files.createTempDirectory("releases").toFile()
    private lateinit var server: HttpServer

    @Before
    fun setUp() {
        // a fresh ignore list and FileProvider roots: these singletons would still hold an
        // earlier test's database and folders
        for (c in listOf(BdRoomDatabase::class.java, CreateDbByAppContext::class.java))
            // Nulling the cached instances makes the next access build a new database.
            c.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
        freshFileProvider()
        File(dir, "app.apk").writeText("apk bytes")
        // Port 0 lets the system choose a free port, which is read back for the stored update
        // address.
        server = UpdateServer.start(0, dir)
        SPUtils.getInstance().put(Data.MultiModule.lastValue, "http://127.0.0.1:${server.address.port}/")
    }

    @After
    fun tearDown() = server.stop(0)

    /** Installed is 16; the server offers 17. */
    private fun release(isForce: Int) =
        File(dir, "releases.tsv").writeText("com.solsatro.bdhybrid\t1017\t17\t1.0.17\t$isForce\tapp.apk\t修复\n")

    /**
     * No extras are passed: the check reads its address from the stored update address each time.
     */
    private fun browser() = Robolectric.buildActivity(BrowserActivity::class.java).setup().get()

    private fun dialog(): UpdateAlertDialog {
        // The dialog appears after setup returns, so it is polled for rather than read once.
        assertTrue(waitFor { (ShadowDialog.getLatestDialog() as? UpdateAlertDialog)?.isShowing == true })
        return ShadowDialog.getLatestDialog() as UpdateAlertDialog
    }

    @Test
    fun ignoredVersionGivesUpdateButtonWhichAsksAgain() {
        val logs = Logs()
        release(0)
        val first = browser()
        val d = dialog()
        assertEquals("发现新版本 1.0.17，是否更新？", d.findViewById<TextView>(R.id.dialog_message).text.toString())
        val ignore = d.findViewById<Button>(R.id.dialog_negative_btn)
        assertEquals("忽略此版本", ignore.text.toString())
        ignore.performClick()
        assertTrue(waitFor { first.updateBtn.visibility == View.VISIBLE })
        assertFalse(d.isShowing)

        // next start: the version stored in Room is honoured, no dialog
        val next = browser()
        assertTrue(waitFor { next.updateBtn.visibility == View.VISIBLE })
        assertEquals(1, ShadowDialog.getShownDialogs().size)
        // the update button asks without the ignore list
        next.updateBtn.performClick()
        assertTrue(waitFor { ShadowDialog.getShownDialogs().size == 2 && ShadowDialog.getLatestDialog().isShowing })
        // ignored again: the stored row is replaced
        dialog().findViewById<Button>(R.id.dialog_negative_btn).performClick()
        // Two matching log lines mean the second ignore succeeded as well.
        assertTrue(waitFor { logs.lines.count { "1.0.17 已添加到忽略版本" in it } == 2 })
    }

    @Test
    fun eachCheckAsksTheAddressStoredThen() {
        release(0)
        // no scheme: the check fails inside the call, the browser stays open with no dialog
        SPUtils.getInstance().put(Data.MultiModule.lastValue, "127.0.0.1:${server.address.port}")
        // This check fails, so any dialog later must come from the second browser.
        val first = browser()
        // changed while the app runs: the next check asks the new address at once
        SPUtils.getInstance().put(Data.MultiModule.lastValue, "http://127.0.0.1:${server.address.port}/")
        browser()
        dialog()
        // One dialog in total shows that the first browser's failed check produced none.
        assertEquals(1, ShadowDialog.getShownDialogs().size)
        assertFalse(first.isFinishing)
    }

    @Test
    fun forcedVersionOffersExit() {
        release(1)
        val activity = browser()
        // With isForce 1 the negative button offers exit instead of ignore, and pressing it closes
        // the browser.
        val exit = dialog().findViewById<Button>(R.id.dialog_negative_btn)
        assertEquals("退出", exit.text.toString())
        exit.performClick()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun failedDownloadGivesTheButtonsBack() {
        release(0)
        File(dir, "app.apk").delete() // the server answers with its JSON error
        val activity = browser()
        val d = dialog()
        val message = d.findViewById<TextView>(R.id.dialog_message).text.toString()
        d.findViewById<Button>(R.id.dialog_positive_btn).performClick()
        // The message returns to its first text once the failed download gives up.
        assertTrue(waitFor { d.findViewById<TextView>(R.id.dialog_message).text.toString() == message })
        // The private stopTimer is called through reflection before the clock is advanced a
        // second, after which the button row is back.
        d.javaClass.getDeclaredMethod("stopTimer").apply { isAccessible = true }.invoke(d)
        idleFor(1000)
        assertEquals(View.VISIBLE, d.findViewById<View>(R.id.dialog_btn_layout).visibility)
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun updateDownloadsAndStartsInstall() {
        release(0)
        val activity = browser()
        val d = dialog()
        d.findViewById<Button>(R.id.dialog_positive_btn).performClick()
        val bar = d.findViewById<ProgressBar>(R.id.dialog_progressbar)
        assertEquals(View.VISIBLE, bar.visibility)
        var install: Intent? = null
        // The install intent is captured while polling, since reading nextStartedActivity removes
        // it.
        assertTrue(waitFor { shadowOf(activity).nextStartedActivity?.also { install = it } != null })
        d.javaClass.getDeclaredMethod("stopTimer").apply { isAccessible = true }.invoke(d)
        assertEquals(Intent.ACTION_VIEW, install!!.action)
        assertEquals("application/vnd.android.package-archive", install!!.type)
        // The download is saved under its own fixed name in the app's external Downloads folder,
        // not under the server's file name.
        val apk = File(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "app_hlj_zfpt.apk")
        assertEquals("apk bytes", apk.readText())
        assertEquals(100, bar.progress)
        idleFor(1000)
        // A second later the finished progress bar is hidden.
        assertEquals(View.GONE, bar.visibility)
    }
}
