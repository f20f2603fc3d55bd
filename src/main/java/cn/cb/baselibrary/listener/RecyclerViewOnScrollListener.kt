/*
 * Scroll listener that drives a PullLoadMoreRecyclerView. On each scroll it finds the first and
 * last visible item positions for the current layout manager and enables swipe refresh only at the
 * top of the list. It starts loadMore when the last item is reached. The isLoadMore flag it sets
 * is shared with the view and blocks further loads until that flag is cleared.
 */
package cn.cb.baselibrary.listener

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import cn.cb.baselibrary.widget.PullLoadMoreRecyclerView

class RecyclerViewOnScrollListener(private val mPullLoadMoreRecyclerView: PullLoadMoreRecyclerView) : RecyclerView.OnScrollListener() {
    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        super.onScrolled(recyclerView, dx, dy)
        // Throws if no layout manager is attached.
        val layoutManager = recyclerView.layoutManager!!
        val totalItemCount = layoutManager.itemCount
        var firstVisibleItem = 0
        var lastVisibleItem = 0
        if (layoutManager is GridLayoutManager) {
            firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition()
            lastVisibleItem = layoutManager.findLastCompletelyVisibleItemPosition()
            // When no item is fully visible, for example a single item taller than the list, it
            // falls back to the partly visible last item so the end can still be detected.
            if (lastVisibleItem == RecyclerView.NO_POSITION) {
                lastVisibleItem = layoutManager.findLastVisibleItemPosition()
            }
        } else if (layoutManager is LinearLayoutManager) {
            firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition()
            lastVisibleItem = layoutManager.findLastCompletelyVisibleItemPosition()
            if (lastVisibleItem == RecyclerView.NO_POSITION) {
                lastVisibleItem = layoutManager.findLastVisibleItemPosition()
            }
        } else if (layoutManager is StaggeredGridLayoutManager) {
            //因为StaggeredGridLayoutManager的特殊性可能导致最后显示的item存在多个，所以这里取到的是一个数组
            //得到最后显示的item 的 postion，所以要传入一个int数组
            val into = IntArray(layoutManager.spanCount)
            layoutManager.findLastCompletelyVisibleItemPositions(into)
            //得到数组中最大的值就是最后显示的item的位置
            lastVisibleItem = findMax(into)
            // The same array is reused and overwritten here, and only the first span's entry is
            // kept.
            firstVisibleItem = layoutManager.findFirstVisibleItemPositions(into)[0]
        }

        // NO_POSITION means no position was found and 0 means the list is at its top. Other layout
        // managers keep 0, so refresh stays allowed.
        if (firstVisibleItem == RecyclerView.NO_POSITION || firstVisibleItem == 0) {
            if (mPullLoadMoreRecyclerView.pullRefreshEnable) {
                mPullLoadMoreRecyclerView.setSwipeRefreshEnable(true)
            }
        } else {
            mPullLoadMoreRecyclerView.setSwipeRefreshEnable(false)
        }

        // Example: with 20 items, a load starts only when lastVisibleItem is 19 and the scroll
        // moved down or right. An upward scroll that ends at the bottom does not trigger it.
        if (mPullLoadMoreRecyclerView.pushRefreshEnable && !mPullLoadMoreRecyclerView.isRefresh && mPullLoadMoreRecyclerView.isHasMore
                && lastVisibleItem == totalItemCount - 1 && !mPullLoadMoreRecyclerView.isLoadMore && (dx > 0 || dy > 0)) {
            // Set before loadMore, so scroll events raised during the call see a load already in
            // progress.
            mPullLoadMoreRecyclerView.isLoadMore = true
            mPullLoadMoreRecyclerView.loadMore()
        }
    }

    private fun findMax(lastPositions: IntArray): Int {
        var max = lastPositions[0]
        for (value in lastPositions) {
            if (value > max) {
                max = value
            }
        }
        return max
    }
}
