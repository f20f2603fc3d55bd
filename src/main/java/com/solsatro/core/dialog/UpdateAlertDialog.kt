/*
 * Builds an update prompt with a message, optional details, negative and positive buttons, and a
 * progress bar. The constructor calls create(), so the views are bound before show and the setters
 * can be used at once. showProgressBar hides the buttons and starts a Timer that moves the bar
 * forward on its own. setProgressValue takes values from the caller and stops that timer when a
 * value falls below the current progress. showBtn fills the bar and swaps the buttons back in
 * after a second.
 */
package com.solsatro.core.dialog

import android.animation.ObjectAnimator
import android.content.Context
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.ViewCompat
import com.solsatro.core.R
import com.google.android.material.button.MaterialButton
import com.google.android.material.textview.MaterialTextView
import java.util.Timer
import java.util.TimerTask

class UpdateAlertDialog(mContext: Context) : BaseDialog(mContext) {


    private lateinit var messageTv: MaterialTextView
    private lateinit var negativeBtn: MaterialButton
    private lateinit var positiveBtn: MaterialButton
    private lateinit var detailsLy: ConstraintLayout
    private lateinit var btnLy: ConstraintLayout
    private lateinit var detailsTv: TextView
    private lateinit var progressBar: ProgressBar
    private var timer: Timer? = null
    private var timerTask: TimerTask? = null
    /**
     * This is the tick budget for the auto-advance timer. It starts at 300, and the task stops
     * after the run where the counter is 0, so there are 301 ticks of 200 ms each, about 60
     * seconds after the first 1 second delay.
     */
    private var second = 5 * 60L

    init {
        // Forcing create() runs onCreate now; without it the lateinit views would be unset and
        // setMessage or setCancelable before show would throw.
        create()
    }

    override fun contentViewId(): Int = R.layout.dialog_update_alert

    override fun initView() {
        setCanceledOnTouchOutside(false)
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        window?.setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )

        messageTv = findViewById(R.id.dialog_message)
        negativeBtn = findViewById(R.id.dialog_negative_btn)
        positiveBtn = findViewById(R.id.dialog_positive_btn)
        detailsLy = findViewById(R.id.dialog_details_ly)
        btnLy = findViewById(R.id.dialog_btn_layout)
        detailsTv = findViewById(R.id.dialog_details_tv)
        progressBar = findViewById(R.id.dialog_progressbar)
    }

    override fun initData() {
        // Consume every key except delete
        setOnKeyListener { _, keyCode, _ ->
            when (keyCode) {
                // Returning false hands the delete key to default handling; every other key, back
                // included, is consumed, so back does not close the dialog.
                KeyEvent.KEYCODE_DEL -> {
                    return@setOnKeyListener false
                }
            }
            return@setOnKeyListener true
        }
    }

    fun setMessage(message: String) {
        messageTv.text = message
    }

    fun setDetails(message: String) {
        detailsLy.visibility = View.VISIBLE
        detailsTv.text = message
    }

    fun showProgressBar() {
        val msg = context.getString(R.string.updating)
        setMessage(msg)
        btnLy.visibility = View.GONE
        progressBar.visibility = View.VISIBLE
        progressBar.progress = 0
        ViewCompat.setElevation(progressBar, 10f)
        // Elevation is animated from 0 up to 10 over 5 seconds.
        val animator = ObjectAnimator.ofFloat(progressBar, "elevation", 0f, 10f)
        animator.duration = 5000
        animator.start()
        startTimer()
    }

    /**
     * 设置进度值
     */
    fun setProgressValue(progressValue: Int) {
        // If the bar is at 40 and 10 arrives, the timer stops; equal or higher values leave it
        // running. The timer's own calls always pass progress + 1, so they never stop it here.
        if (progressBar.progress > progressValue) {
            stopTimer()
        }
        progressBar.progress = progressValue
    }

    /**
     * 显示按钮
     */
    fun showBtn(msg: String) {
        setMessage(msg)
        progressBar.progress = 100
        // Posting with a 1000 ms delay keeps the full bar on screen briefly, and the swap runs on
        // the view's thread.
        btnLy.postDelayed({
            progressBar.visibility = View.GONE
            btnLy.visibility = View.VISIBLE
        }, 1000)
    }

    fun setPositiveButton(text: String? = null, listener: DialogInterface.OnClickListener) {
        // A null or empty text keeps the label from the layout. The click does not dismiss the
        // dialog by itself; the listener gets this dialog and BUTTON_POSITIVE.
        if (!text.isNullOrEmpty()) positiveBtn.text = text
        positiveBtn.setOnClickListener {
            listener.onClick(this, DialogInterface.BUTTON_POSITIVE)
        }
    }

    fun setNegativeButton(text: String? = null, listener: DialogInterface.OnClickListener) {
        if (!text.isNullOrEmpty()) negativeBtn.text = text
        negativeBtn.setOnClickListener {
            listener.onClick(this, DialogInterface.BUTTON_NEGATIVE)
        }
    }

    override fun setCancelable(flag: Boolean) {
        // A non-cancelable dialog hides its negative button, so only the positive action is left.
        negativeBtn.visibility = if (flag) View.VISIBLE else View.GONE
        super.setCancelable(flag)
    }


    private fun startTimer() {
        // This guard keeps a single timer, so calling showProgressBar again does not stack tick
        // tasks.
        if (timer != null) return
        timer = Timer()
        var times = second
        val task = object : TimerTask() {
            override fun run() {
                setProgressValue(progressBar.progress + 1)
                if (times < 1) {
                    stopTimer()
                }
                times--
            }
        }
        timerTask = task
        // The first tick comes after 1 second, then one every 200 ms.
        timer?.schedule(task, 1 * 1000L, 200L)
    }

    private fun stopTimer() {
        timerTask?.cancel()
        timer?.cancel()
        // Clearing both references lets a later startTimer pass its guard and schedule a new
        // timer.
        timerTask = null
        timer = null
    }


}
