/*
 * Clips a view to a rounded rectangle by installing an outline provider and turning on
 * clipToOutline. The outline is recomputed from the view's current width and height, so the
 * rounding follows resizes. The single-argument form uses a radius of 20 pixels.
 */
package cn.cb.baselibrary.utils

import android.graphics.Outline
import android.view.View
import android.view.ViewOutlineProvider

object ViewUtils {

    /**
     * 创建一个裁切器，裁剪为圆角
     */
    @JvmStatic
    fun cropView(view: View){
        cropView(view,20)
    }

    /**
     * 创建一个裁切器，裁剪为圆角
     * @param radius：圆角弧度
     */
    @JvmStatic
    fun cropView(view: View, radius: Int) {
        val myOutline = MyOutline(radius)
        view.outlineProvider = myOutline
        view.clipToOutline = true
    }

    /**
     * Outline extend ViewOutlineProvider
     * @param r 圆角弧度
     */
    private class MyOutline(r: Int) : ViewOutlineProvider() {
        /**
         * Stored as Float because Outline.setRoundRect takes a float radius.
         */
        private val r:Float = r * 1f

        override fun getOutline(view: View?, outline: Outline?) {
            if (view == null || outline == null){
                return
            }
            outline.setRoundRect(
                0,
                0,
                view.width,
                view.height,
                r
            )

        }
    }
}
