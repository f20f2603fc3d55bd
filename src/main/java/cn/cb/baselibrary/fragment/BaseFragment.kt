/*
 * Base fragment that owns one CBLoading dialog, created in onCreate, and exposes showLoading
 * overloads and dismissLoading that forward to it. Each call goes through a null-safe reference,
 * so before onCreate, or when no context was available, the calls do nothing.
 */
package cn.cb.baselibrary.fragment

import android.os.Bundle
import androidx.fragment.app.Fragment
import cn.cb.baselibrary.widget.CBLoading

open class BaseFragment : Fragment() {

    private var mLoadingDialog: CBLoading? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (context != null)
            mLoadingDialog = CBLoading(context!!)
    }

    protected fun setStatusBarColor(colorId: Int) {
        // requireActivity throws if the fragment is not attached, and the null theme resolves
        // colorId from plain resources.
        requireActivity().window.statusBarColor = resources.getColor(colorId, null)
    }

    open fun showLoading() {
        mLoadingDialog?.showLoading()
    }

    open fun showLoading(countDownTimer: Int) {
        mLoadingDialog?.showLoading(countDownTimer)
    }

    open fun showLoading(countDownTimer: Int, title: String?) {
        // The argument order flips here, with title first in the CBLoading call.
        mLoadingDialog?.showLoading(title,countDownTimer)
    }

    open fun showLoading(title: String?) {
        mLoadingDialog?.showLoading(title)
    }

    open fun showLoading(cancelable: Boolean) {
        mLoadingDialog?.showLoading(cancelable)
    }

    open fun dismissLoading() {
        mLoadingDialog?.dismissLoading()
    }

    open fun showLoading(cancelable: Boolean, countDownTimer: Int) {
        mLoadingDialog?.showLoading(cancelable, countDownTimer)
    }
}
