/*
 * Supplies a shared base for dialogs that use the MyDialog style and are not dismissed by touching
 * outside them. Subclasses give a layout id and two setup hooks. onCreate calls these in a fixed
 * order. show() wraps the real show in a brief not-focusable window state.
 */
package com.solsatro.core.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.Window
import android.view.WindowManager
import com.solsatro.core.R

abstract class BaseDialog(context: Context) : Dialog(context, R.style.MyDialog) {

    init {
        setCanceledOnTouchOutside(false)
    }

    abstract fun contentViewId(): Int

    abstract fun initView()

    abstract fun initData()


    /**
     * setContentView must run first so that initView can find views in the inflated layout;
     * initData then runs on top of the bound views.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(contentViewId())
        initView()
        initData()
    }

    /**
     * 使Diloag失去焦点，在Dialog show之前调用
     * @param window
     */
    private fun focusNotAle(window: Window) {
        window.setFlags(
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
        )
    }

    /**
     * 去除Dialog 失去焦点，在Dialog show之后调用
     * @param window
     */
    private fun clearFocusNotAle(window: Window) {
        window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)
    }

    /**
     * The window is made not focusable before showing and focusable again right after. If the
     * dialog is already showing, super.show is skipped but the flags are still toggled.
     */
    override fun show() {
        focusNotAle(window!!)
        if (!isShowing) super.show()
        clearFocusNotAle(window!!)
    }
}
