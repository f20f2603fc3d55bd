package cn.cb.baselibrary.utils

import android.content.Context
import android.content.res.Resources

object DensityUtil {

    /**
     * 屏幕宽度，dp
     *
     * 用系统的 density 换算，屏幕适配改过的 density 不影响结果
     */
    fun getScreenWidthDp(context: Context): Int {
        return (context.resources.displayMetrics.widthPixels / Resources.getSystem().displayMetrics.density).toInt()
    }

    /**
     * 屏幕高度，dp
     */
    fun getScreenHeightDp(context: Context): Int {
        return (context.resources.displayMetrics.heightPixels / Resources.getSystem().displayMetrics.density).toInt()
    }

    /**
     * dp 转 px
     */
    fun dpToPx(context: Context, dp: Int): Int {
        return (dp * context.resources.displayMetrics.density + 0.5f).toInt()
    }
}
