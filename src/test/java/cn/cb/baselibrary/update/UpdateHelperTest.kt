/*
 * Runs the update check that an activity starts when given an updateUrl extra, against
 * UpdateServer serving a release folder, and inspects the resulting dialog. One test follows a
 * newer release through the download, the install intent through the app's FileProvider, and the
 * final dialog state. The other covers an invalid address, a release that is not newer, and a
 * forced update whose file is missing. Dialog views are always read from the newest dialog.
 */
package cn.cb.baselibrary.update

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.TextView
import cn.cb.baselibrary.Logs
import cn.cb.baselibrary.R
import cn.cb.baselibrary.freshFileProvider
import cn.cb.baselibrary.idleFor
import cn.cb.baselibrary.waitFor
import com.solsatro.bdhybrid.activity.SelectModuleActivity
import com.solsatro.bdhybrid.activity.SetUrlActivity
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import updateserver.UpdateServer
import java.io.File

@RunWith(RobolectricTestRunner::class)
class UpdateHelperTest {
    @get:Rule val tmp = TemporaryFolder()
    private val app = RuntimeEnvironment.getApplication()

    /**
     * The updateUrl extra carries the server address into the activity under test.
     */
    private fun open(cls: Class<out Activity>, updateUrl: String): Activity =
        Robolectric.buildActivity(cls, Intent(app, cls).putExtra("updateUrl", updateUrl)).setup().get()

    private fun text(id: Int) = ShadowDialog.getLatestDialog().findViewById<TextView>(id).text.toString()
    private fun view(id: Int) = ShadowDialog.getLatestDialog().findViewById<View>(id)

    @Test
    fun newerVersionDownloadsAndInstalls() {
        freshFileProvider()
        val dir = File("stubs/updateserver/sample")
        // Port 0 picks a free port. The sample folder supplies the release listing and the 23-byte
        // apk that the dialog reports.
        val server = UpdateServer.start(0, dir)
        try {
            val activity = open(SelectModuleActivity::class.java, "http://127.0.0.1:${server.address.port}/")
            assertTrue(waitFor { ShadowDialog.getLatestDialog()?.isShowing == true })
            assertEquals("发现新版本 1.0.17", text(R.id.update_title))
            assertEquals("大小： 23 B", text(R.id.update_subtitle))
            assertEquals("修复一些已知问题\n优化定位", text(R.id.update_content))
            assertEquals(View.VISIBLE, view(R.id.update_negative).visibility)
            view(R.id.update_positive).performClick()
            // The positive button starts the download, and the test polls until the install
            // activity has been started.
            assertTrue(waitFor { shadowOf(activity).peekNextStartedActivity() != null })
            idleFor(10)
            val install = shadowOf(activity).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, install.action)
            assertEquals("application/vnd.android.package-archive", install.type)
            // The install URI uses the app's FileProvider authority with read permission granted.
            // Reading it back gives the served apk's bytes.
            assertEquals("${app.packageName}.AppFileProvider", install.data!!.authority)
            assertTrue(install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
            assertArrayEquals(File(dir, "app-1.0.17.apk").readBytes(),
                app.contentResolver.openInputStream(install.data!!)!!.use { it.readBytes() })
            // Once finished, the progress views show 100 % and the full size, and the dialog has
            // closed.
            assertEquals("100.00 %", text(R.id.update_ratio))
            assertEquals("23 B", text(R.id.update_downloaded))
            assertFalse(ShadowDialog.getLatestDialog().isShowing)
            assertEquals("下载完成", ShadowToast.getTextOfLatestToast())
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun invalidAddressSameVersionAndFailedForcedDownload() {
        val logs = Logs()
        // The listing file in the served folder is rewritten before each activity start, so each
        // check sees the current release row.
        val releases = File(tmp.root, "releases.tsv")
        val server = UpdateServer.start(0, tmp.root)
        val url = "http://127.0.0.1:${server.address.port}/"
        try {
            // An empty address is logged as invalid.
            open(SetUrlActivity::class.java, "")
            assertTrue(logs.has("UpdateHelper [] 不合法"))
            // Version code 16 is not newer than the app's, so no update dialog appears.
            releases.writeText("a\t1\t16\t1.0.16\t0\tmissing.apk\t\n")
            open(SetUrlActivity::class.java, url)
            assertTrue(waitFor { logs.has("APP暂无更新") })
            assertNull(ShadowDialog.getLatestDialog())

            // Version code 17 with the flag column set to 1 gives a dialog with no negative button
            // that cannot be cancelled. The missing apk makes the download fail, which closes the
            // dialog and shows a failure toast.
            releases.writeText("a\t1\t17\t1.0.17\t1\tmissing.apk\t\n")
            open(SetUrlActivity::class.java, url)
            assertTrue(waitFor { ShadowDialog.getLatestDialog()?.isShowing == true })
            assertEquals(View.GONE, view(R.id.update_negative).visibility)
            assertFalse(shadowOf(ShadowDialog.getLatestDialog()).isCancelable)
            assertEquals("修复一些已知问题", text(R.id.update_content))
            view(R.id.update_positive).performClick()
            assertTrue(waitFor { ShadowToast.getTextOfLatestToast() == "更新失败！" })
            assertFalse(ShadowDialog.getLatestDialog().isShowing)
        } finally {
            server.stop(0)
        }
    }
}
