/*
 * Shared helpers for the screen tests: a cleared preference store, a drained main looper, screen
 * creation and reading the next started screen.
 */
package com.solsatro.bdhybrid

import android.app.Activity
import android.content.Intent
import android.os.Looper
import cn.cb.baselibrary.NO_SERVER
import cn.cb.baselibrary.utils.SPUtils
import com.solsatro.network.data.Data
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** A fresh store for this test's app (SPUtils caches the last app's), update address on this machine. */
fun freshPrefs() {
    (SPUtils::class.java.getDeclaredField("spMap").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    // Screens and tests read this update address, so it is set before any screen opens.
    SPUtils.getInstance().put(Data.MultiModule.lastValue, NO_SERVER)
}

fun idle() = shadowOf(Looper.getMainLooper()).idle()

fun <T : Activity> open(cls: Class<T>, intent: Intent = Intent()): T =
    Robolectric.buildActivity(cls, intent.putExtra("updateUrl", NO_SERVER)).setup().get().also { idle() }

/**
 * Robolectric removes the intent it returns, so each call yields a later start or fails.
 */
fun next(from: Activity): Intent = shadowOf(from).nextStartedActivity ?: error("nothing started")
