/*
 * Swipe-to-refresh listener that starts a refresh only when none is running. It sets isRefresh
 * before calling refresh, so repeated gestures do not start a second one.
 */
package cn.cb.baselibrary.listener

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import cn.cb.baselibrary.widget.PullLoadMoreRecyclerView

class SwipeRefreshLayoutOnRefreshListener(private val mPullLoadMoreRecyclerView: PullLoadMoreRecyclerView) : SwipeRefreshLayout.OnRefreshListener {
    override fun onRefresh() {
        if (!mPullLoadMoreRecyclerView.isRefresh) {
            mPullLoadMoreRecyclerView.isRefresh = true
            mPullLoadMoreRecyclerView.refresh()
        }
    }
}
