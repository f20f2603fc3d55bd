package cn.cb.baselibrary.utils

import android.app.Activity
import android.content.Context
import android.util.DisplayMetrics

object NavigationUtils {

    /**
     * 是否显示了导航栏：屏幕实际尺寸比应用可用尺寸大
     */
    fun hasNavigationBar(activity: Activity): Boolean {
        val display = activity.windowManager.defaultDisplay
        val realMetrics = DisplayMetrics()
        display.getRealMetrics(realMetrics)
        val metrics = DisplayMetrics()
        display.getMetrics(metrics)
        return realMetrics.heightPixels > metrics.heightPixels || realMetrics.widthPixels > metrics.widthPixels
    }

    /**
     * 导航栏高度，px
     */
    fun getNavigationBarHeight(context: Context): Int {
        val resourceId = context.resources.getIdentifier("navigation_bar_height", "dimen", "android")
        return if (resourceId > 0) context.resources.getDimensionPixelSize(resourceId) else 0
    }
}
