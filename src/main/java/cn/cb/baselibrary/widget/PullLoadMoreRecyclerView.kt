package cn.cb.baselibrary.widget

import android.content.Context
import android.util.AttributeSet
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import cn.cb.baselibrary.listener.RecyclerViewOnScrollListener
import cn.cb.baselibrary.listener.SwipeRefreshLayoutOnRefreshListener

/**
 * 下拉刷新、上拉加载更多的列表
 *
 * 列表的 adapter 等通过 [recyclerView] 设置；刷新或加载完成后调用 [setPullLoadMoreCompleted]
 */
class PullLoadMoreRecyclerView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    SwipeRefreshLayout(context, attrs) {

    val recyclerView = RecyclerView(context)

    /**
     * 是否可以下拉刷新
     */
    var pullRefreshEnable = true
        set(value) {
            field = value
            setSwipeRefreshEnable(value)
        }

    /**
     * 是否可以上拉加载更多
     */
    var pushRefreshEnable = true

    var isRefresh = false
    var isLoadMore = false

    /**
     * 是否还有更多数据，没有时不再加载
     */
    var isHasMore = true

    var pullLoadMoreListener: PullLoadMoreListener? = null

    init {
        recyclerView.layoutManager = LinearLayoutManager(context)
        addView(recyclerView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        setOnRefreshListener(SwipeRefreshLayoutOnRefreshListener(this))
        recyclerView.addOnScrollListener(RecyclerViewOnScrollListener(this))
    }

    fun setSwipeRefreshEnable(enable: Boolean) {
        isEnabled = enable
    }

    fun refresh() {
        pullLoadMoreListener?.onRefresh()
    }

    fun loadMore() {
        pullLoadMoreListener?.onLoadMore()
    }

    /**
     * 刷新或加载完成
     */
    fun setPullLoadMoreCompleted() {
        isRefresh = false
        isLoadMore = false
        isRefreshing = false
    }

    interface PullLoadMoreListener {
        fun onRefresh()
        fun onLoadMore()
    }
}
