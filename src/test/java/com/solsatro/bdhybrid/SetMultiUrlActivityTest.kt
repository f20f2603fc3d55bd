/*
 * Checks the three-address editor. Fields load stored values or the defaults, and each field flags
 * an invalid or empty address as soon as it changes. Saving writes all three only when every field
 * is valid, then closes the screen.
 */
package com.solsatro.bdhybrid

import android.widget.EditText
import cn.cb.baselibrary.NO_SERVER
import cn.cb.baselibrary.utils.SPUtils
import com.google.android.material.textfield.TextInputLayout
import com.solsatro.bdhybrid.activity.SetMultiUrlActivity
import com.solsatro.network.data.Data
import com.solsatro.network.data.Data.MultiModule
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SetMultiUrlActivityTest {
    @Before
    fun setUp() = freshPrefs()

    private fun SetMultiUrlActivity.field(id: Int) = findViewById<EditText>(id)
    private fun SetMultiUrlActivity.save() = findViewById<android.view.View>(R.id.btn_save).performClick()
    /**
     * The fallback "none" tells a key that was never written apart from one holding a value.
     */
    private fun stored(key: String) = SPUtils.getInstance().getString(key, "none")

    @Test
    fun showsAddressesWithModuleNamesAndSavesGoodOnes() {
        val screen = open(SetMultiUrlActivity::class.java)
        val hints = listOf(R.id.first_text_layout, R.id.second_text_layout, R.id.last_text_layout)
            .map { screen.findViewById<TextInputLayout>(it).hint.toString() }
        assertEquals(listOf("行政执法地址", "执法监督地址", "检测更新地址"), hints)
        val first = screen.field(R.id.first_input_text)
        assertEquals(Data.DEFAULT_ONE_URL, first.text.toString())
        assertEquals(Data.DEFAULT_TWO_URL, screen.field(R.id.second_input_text).text.toString())
        // The update field shows the address freshPrefs stored, not a built-in default.
        assertEquals(NO_SERVER, screen.field(R.id.last_input_text).text.toString())
        assertNull(first.error)

        first.setText("http://127.0.0.1:8080/app")
        screen.save()
        assertTrue(screen.isFinishing)
        assertEquals("http://127.0.0.1:8080/app", stored(MultiModule.firstValue))
        // The untouched second field is still written, with the default it displayed.
        assertEquals(Data.DEFAULT_TWO_URL, stored(MultiModule.secondValue))
        assertEquals(NO_SERVER, stored(MultiModule.lastValue))
    }

    @Test
    fun marksBadAndEmptyAddressesAndKeepsThemUnsaved() {
        SPUtils.getInstance().put(MultiModule.firstValue, "not an address")
        val screen = open(SetMultiUrlActivity::class.java)
        val first = screen.field(R.id.first_input_text)
        val second = screen.field(R.id.second_input_text)
        // A bad stored value is flagged as soon as the screen loads, before any edit.
        assertEquals("不合法的URL", first.error?.toString())
        second.setText("")
        assertNotNull(second.error)
        first.setText("http://127.0.0.1:8080/")
        assertNull(first.error)
        screen.save()
        assertFalse(screen.isFinishing)
        // Save is all or nothing: the now valid first field is not written while the second is
        // empty.
        assertEquals("not an address", stored(MultiModule.firstValue))
        assertEquals("none", stored(MultiModule.secondValue))

        second.setText("http://127.0.0.1:8081/")
        screen.save()
        // Once the second field is valid, the same save stores it and closes the screen.
        assertTrue(screen.isFinishing)
        assertEquals("http://127.0.0.1:8081/", stored(MultiModule.secondValue))
    }
}
