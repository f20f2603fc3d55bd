/*
 * Drives the loading dialog and the exit-confirmation dialog of the base activity and base
 * fragment, and reads each one back as the newest dialog Robolectric recorded. Timed steps advance
 * the main looper with idleFor, so the dialog timers fire without real waiting.
 */
package cn.cb.baselibrary.activity

import android.app.Dialog
import android.content.DialogInterface
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import cn.cb.baselibrary.R
import cn.cb.baselibrary.fragment.BaseFragment
import cn.cb.baselibrary.idleFor
import com.solsatro.bdhybrid.activity.SetUrlActivity
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class BaseActivityTest {
    /**
     * Each check reads whichever dialog was shown last, so after a new showLoading call these
     * helpers see the new dialog.
     */
    private fun loading(): Dialog = ShadowDialog.getLatestDialog()
    private fun title() = loading().findViewById<TextView>(R.id.cb_loading_title).text.toString()

    @Test
    fun activityLoadingClosesOnTimerOrDismiss() {
        val activity = Robolectric.buildActivity(SetUrlActivity::class.java).setup().get()
        // With a 3 s timer and a title, the dialog cannot be cancelled. It is still open at 2900
        // ms and closed by 3100 ms.
        activity.showLoading(3, "同步中")
        assertEquals("同步中", title())
        assertFalse(shadowOf(loading()).isCancelable)
        idleFor(2900)
        assertTrue(loading().isShowing)
        idleFor(200)
        assertFalse(loading().isShowing)

        // A timed call followed by showLoading(true) leaves a cancelable dialog with the default
        // title. That dialog is still open after 5 s, so the 1 s timer from the first call does
        // not close it, and only dismissLoading does.
        activity.showLoading(1)
        activity.showLoading(true)
        assertEquals("加载中…", title())
        assertTrue(shadowOf(loading()).isCancelable)
        idleFor(5000)
        assertTrue(loading().isShowing)
        activity.dismissLoading()
        assertFalse(loading().isShowing)
    }

    @Test
    fun fragmentLoading() {
        val host = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val fragment = BaseFragment()
        // commitNow attaches the fragment at once, so it has a host before showLoading is called.
        host.supportFragmentManager.beginTransaction().add(fragment, "f").commitNow()
        fragment.showLoading(1, "片段")
        assertEquals("片段", title())
        idleFor(1000)
        assertFalse(loading().isShowing)
        fragment.showLoading()
        assertTrue(loading().isShowing)
        fragment.dismissLoading()
        assertFalse(loading().isShowing)
    }

    @Test
    fun finishDialogCancelsOrFinishes() {
        val activity = Robolectric.buildActivity(SetUrlActivity::class.java).setup().get()
        // showFinishDialog is not public, so it is reached by reflection, and the same Method
        // object is invoked for both rounds.
        val show = BaseActivity::class.java.getDeclaredMethod("showFinishDialog").apply { isAccessible = true }
        show.invoke(activity)
        var dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("确定要退出软件吗？", dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        // The negative button closes the dialog and keeps the activity running. The positive
        // button makes the activity finish.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        idleFor(10)
        assertFalse(activity.isFinishing || dialog.isShowing)
        show.invoke(activity)
        dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idleFor(10)
        assertTrue(activity.isFinishing)
    }
}
