package cn.cb.watermarkcamera.scale

import android.view.ScaleGestureDetector

/**
 * desc：双指缩放手势，转成放大 / 缩小 / 结束回调
 */
class ScaleGesture(private val listener: ScaleGestureListener) :
    ScaleGestureDetector.SimpleOnScaleGestureListener() {

    override fun onScale(detector: ScaleGestureDetector): Boolean {
        if (detector.scaleFactor > 1f) {
            listener.zoomLarge()
        } else if (detector.scaleFactor < 1f) {
            listener.zoomLittle()
        }
        //返回 true：下次的 scaleFactor 相对本次计算
        return true
    }

    override fun onScaleEnd(detector: ScaleGestureDetector) {
        listener.zoomEnd()
    }

    interface ScaleGestureListener {
        //放大
        fun zoomLarge()

        //缩小
        fun zoomLittle()

        //缩放结束
        fun zoomEnd()
    }
}
