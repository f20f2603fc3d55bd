package cn.cb.watermarkcamera.utils

import android.view.View
import android.view.animation.AlphaAnimation
import android.view.animation.Animation

/**
 * desc：透明度动画
 */
class AlphaAnimationUtils {

    /**
     * 渐隐：duration 毫秒内从不透明变为透明，结束后隐藏 view
     */
    fun setHideAnimation(view: View, duration: Long) {
        val animation = AlphaAnimation(1f, 0f)
        animation.duration = duration
        animation.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation?) {}

            override fun onAnimationEnd(animation: Animation?) {
                view.visibility = View.GONE
            }

            override fun onAnimationRepeat(animation: Animation?) {}
        })
        view.startAnimation(animation)
    }
}
