/*
 * Tests PullLoadMoreRecyclerView's load-more and pull-to-refresh rules, MyDividerItemDecoration's
 * item offsets and drawn lines, and the rounded outline from ViewUtils.cropView. Items supplies
 * fixed 100 px rows. pull calls the swipe layout's refresh listener directly. Native graphics mode
 * lets the divider paint a real bitmap whose pixels are read back.
 */
package cn.cb.baselibrary.widget

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Outline
import android.graphics.Paint
import android.graphics.Rect
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import cn.cb.baselibrary.idleFor
import cn.cb.baselibrary.utils.ViewUtils
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PullLoadMoreRecyclerViewTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * n rows, each a full-width plain View 100 px tall, with nothing to bind.
     */
    private class Items(val n: Int) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun getItemCount() = n
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {}
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            object : RecyclerView.ViewHolder(View(parent.context).apply { layoutParams = RecyclerView.LayoutParams(-1, 100) }) {}
    }

    /** What a finished pull calls (the spinner animation never ends under Robolectric). */
    private fun pull(list: SwipeRefreshLayout) =
        (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }.get(list) as SwipeRefreshLayout.OnRefreshListener).onRefresh()

    @Test
    fun loadsMoreAtTheEndAndRefreshesOnPull() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val list = PullLoadMoreRecyclerView(activity)
        activity.setContentView(list)
        val calls = mutableListOf<String>()
        list.pullLoadMoreListener = object : PullLoadMoreRecyclerView.PullLoadMoreListener {
            override fun onRefresh() { calls += "refresh" }
            override fun onLoadMore() { calls += "more" }
        }
        list.recyclerView.adapter = Items(20)
        idleFor(100)
        val rv = list.recyclerView
        // Once scrolled away from the top, the swipe layout is disabled, so a pull can start only
        // at the top.
        rv.scrollBy(0, 100)
        assertFalse(list.isEnabled)
        // Reaching the end calls onLoadMore once. Reaching it again while that load is still
        // pending adds nothing.
        rv.scrollBy(0, 5000)
        assertEquals(listOf("more"), calls)
        rv.scrollBy(0, -10); rv.scrollBy(0, 10)
        assertEquals(listOf("more"), calls)
        // After completion with isHasMore false, reaching the end calls nothing.
        list.setPullLoadMoreCompleted()
        list.isHasMore = false
        rv.scrollBy(0, -10); rv.scrollBy(0, 10)
        assertEquals(listOf("more"), calls)
        // Back at the top, the layout is enabled again.
        rv.scrollBy(0, -5000)
        assertTrue(list.isEnabled)

        // The first pull refreshes. A second pull during that refresh is ignored until
        // setPullLoadMoreCompleted clears isRefresh.
        pull(list)
        assertEquals(listOf("more", "refresh"), calls)
        pull(list)
        assertEquals(2, calls.size)
        list.setPullLoadMoreCompleted()
        assertFalse(list.isRefresh)

        // With pullRefreshEnable false, returning to the top leaves the layout disabled.
        list.pullRefreshEnable = false
        rv.scrollBy(0, 100); rv.scrollBy(0, -100)
        assertFalse(list.isEnabled)
    }

    @Test
    fun dividerOffsetsAndLines() {
        // Seven items in three columns give rows of 3, 3 and 1 in a 600 px square.
        val rv = RecyclerView(app).apply { layoutManager = GridLayoutManager(app, 3); adapter = Items(7) }
        val divider = MyDividerItemDecoration().setLineWidth(4).setColorString("#FF0000")
        rv.addItemDecoration(divider)
        val size = View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY)
        fun lay() = rv.measure(size, size).also { rv.layout(0, 0, 600, 600) }
        lay()
        fun offsets(i: Int) = Rect().also { divider.getItemOffsets(it, rv.getChildAt(i), rv, RecyclerView.State()) }
        // Without an outer border, item 0 gets 4 px on its right and bottom. Item 2, in the last
        // column, gets only a bottom offset. Item 6, in the last row, gets only a right offset.
        assertEquals(listOf(Rect(0, 0, 4, 4), Rect(0, 0, 0, 4), Rect(0, 0, 4, 0)), listOf(offsets(0), offsets(2), offsets(6)))
        val bitmap = Bitmap.createBitmap(600, 600, Bitmap.Config.ARGB_8888)
        divider.onDraw(Canvas(bitmap), rv, RecyclerView.State())
        val first = rv.getChildAt(0)
        // A pixel just below the first item, inside the 4 px band, has the divider's red.
        assertEquals(Color.RED, bitmap.getPixel(first.left + 10, first.bottom + 1))

        divider.setDrawOuterBorder(true)
        // With an outer border, item 0 gets 4 px on all sides. Item 4, in the middle column, gets
        // right and bottom. Item 6, at the left of the last row, gets left, right and bottom.
        assertEquals(listOf(Rect(4, 4, 4, 4), Rect(0, 0, 4, 4), Rect(4, 0, 4, 4)), listOf(offsets(0), offsets(4), offsets(6)))
        rv.layoutManager = LinearLayoutManager(app)
        rv.adapter = Items(3)
        lay()
        divider.setDrawOuterBorder(false)
        // In a vertical list, every item but the last gets only a 4 px bottom offset.
        assertEquals(listOf(Rect(0, 0, 0, 4), Rect(0, 0, 0, 0)), listOf(offsets(0), offsets(2)))
    }

    /** With a title, and scrolled, each line is drawn where its item's offsets keep room for it. */
    @Test
    fun dividerLinesMatchOffsetsWithTitleAndScrolled() {
        val lw = 4
        val rv = RecyclerView(app).apply { layoutManager = LinearLayoutManager(app); adapter = Items(20) }
        val divider = MyDividerItemDecoration().setLineWidth(lw).setHasTitle(true)
        rv.addItemDecoration(divider)
        val size = View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY)
        // Records each rectangle onDraw paints through a Canvas subclass and compares them with
        // bands built from each child's offsets. Every side with a nonzero offset gets an lw-wide
        // band, and the top and bottom bands extend lw past both ends to cover the corners.
        fun check() {
            rv.measure(size, size); rv.layout(0, 0, 600, 600)
            val drawn = mutableListOf<String>()
            divider.onDraw(object : Canvas() {
                override fun drawRect(l: Float, t: Float, r: Float, b: Float, paint: Paint) { drawn += "${l.toInt()},${t.toInt()},${r.toInt()},${b.toInt()}" }
            }, rv, RecyclerView.State())
            val room = (0 until rv.childCount).flatMap { i ->
                val c = rv.getChildAt(i)
                val o = Rect().also { divider.getItemOffsets(it, c, rv, RecyclerView.State()) }
                listOfNotNull(
                    "${c.left - lw},${c.top - lw},${c.right + lw},${c.top}".takeIf { o.top > 0 },
                    "${c.left - lw},${c.bottom},${c.right + lw},${c.bottom + lw}".takeIf { o.bottom > 0 },
                    "${c.left - lw},${c.top},${c.left},${c.bottom}".takeIf { o.left > 0 },
                    "${c.right},${c.top},${c.right + lw},${c.bottom}".takeIf { o.right > 0 })
            }
            assertEquals(room.sorted(), drawn.sorted())
        }
        check()
        // Repeated after scrolling, then on a three-column grid with an outer border, so the drawn
        // lines must follow the children's current positions.
        rv.scrollBy(0, 1000)
        check()
        rv.scrollBy(0, 5000) // the last item: no line below it
        check()
        rv.layoutManager = GridLayoutManager(app, 3)
        divider.setDrawOuterBorder(true)
        check()
        rv.scrollBy(0, 200)
        check()
    }

    @Test
    fun cropViewRoundsTheOutline() {
        // cropView gives a rounded outline of radius 20 over the full view bounds and turns on
        // clipping to it.
        val view = View(app)
        ViewUtils.cropView(view)
        view.layout(0, 0, 50, 30)
        val outline = Outline()
        view.outlineProvider.getOutline(view, outline)
        val bounds = Rect().also { outline.getRect(it) }
        assertEquals(Rect(0, 0, 50, 30) to 20f, bounds to outline.radius)
        assertTrue(view.clipToOutline)
    }
}
