package cn.cb.watermarkcamera.utils

import android.content.Context

/**
 * desc：屏幕尺寸
 */
object DisplayUtils {

    /**
     * 屏幕宽度（像素）
     */
    fun getScreenWidth(context: Context): Int = context.resources.displayMetrics.widthPixels
}
