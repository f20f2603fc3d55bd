package cn.cb.baselibrary.widget

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Handler
import android.os.Looper
import android.view.Window
import android.widget.TextView

import cn.cb.baselibrary.R

/**
 * 全屏加载对话框
 */
class CBLoading(context: Context) : Dialog(context) {

    private val titleTv: TextView
    private val handler = Handler(Looper.getMainLooper())

    /**
     * 倒计时结束后自动关闭
     */
    private val dismissRunnable = Runnable { dismissLoading() }

    init {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.dialog_cb_loading)
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        setCanceledOnTouchOutside(false)
        titleTv = findViewById(R.id.cb_loading_title)
    }

    fun showLoading() {
        showLoading(null, false, 0)
    }

    fun showLoading(countDownTimer: Int) {
        showLoading(null, false, countDownTimer)
    }

    fun showLoading(title: String?, countDownTimer: Int) {
        showLoading(title, false, countDownTimer)
    }

    fun showLoading(cancelable: Boolean, countDownTimer: Int) {
        showLoading(null, cancelable, countDownTimer)
    }

    fun showLoading(title: String?) {
        showLoading(title, false, 0)
    }

    fun showLoading(cancelable: Boolean) {
        showLoading(null, cancelable, 0)
    }

    /**
     * @param title 提示文字，null 时显示默认文字
     * @param cancelable 能否用返回键取消
     * @param countDownTimer 秒数，大于 0 时到时自动关闭
     */
    private fun showLoading(title: String?, cancelable: Boolean, countDownTimer: Int) {
        titleTv.text = title ?: context.getString(R.string.cb_loading)
        setCancelable(cancelable)
        handler.removeCallbacks(dismissRunnable)
        if (countDownTimer > 0) {
            handler.postDelayed(dismissRunnable, countDownTimer * 1000L)
        }
        if (!isShowing) {
            show()
        }
    }

    fun dismissLoading() {
        handler.removeCallbacks(dismissRunnable)
        if (isShowing) {
            dismiss()
        }
    }
}
