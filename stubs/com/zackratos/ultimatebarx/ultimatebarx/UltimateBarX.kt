// Stand-in for UltimateBarX (com.zackratos.ultimatebarx): sets the window's status and navigation
// bars transparent and their icons light or dark.
package com.zackratos.ultimatebarx.ultimatebarx

import android.app.Activity
import android.graphics.Color

import androidx.core.view.WindowInsetsControllerCompat

class UltimateBarX private constructor(private val activity: Activity) {

    private var transparent = false

    private var light = false

    fun transparent() = apply { transparent = true }

    /**
     * true: 浅色栏，深色图标
     */
    fun light(light: Boolean) = apply { this.light = light }

    fun applyStatusBar() = apply {
        if (transparent) activity.window.statusBarColor = Color.TRANSPARENT
        controller().isAppearanceLightStatusBars = light
    }

    fun applyNavigationBar() = apply {
        if (transparent) activity.window.navigationBarColor = Color.TRANSPARENT
        controller().isAppearanceLightNavigationBars = light
    }

    private fun controller() = WindowInsetsControllerCompat(activity.window, activity.window.decorView)

    companion object {

        @JvmStatic
        fun with(activity: Activity) = UltimateBarX(activity)
    }
}
