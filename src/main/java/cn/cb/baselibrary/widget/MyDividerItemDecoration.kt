/*
 * Reserves space around each RecyclerView item and paints divider lines, lineWidth pixels thick,
 * in one fill colour inside that space. It handles grids and vertical or horizontal linear lists.
 * getItemOffsets and the draw pass both call the same four needDraw checks with the item's adapter
 * position and a column count. That count is the grid span count, 1 for a vertical list, or 0 for
 * a horizontal list, so the space left matches the lines painted. drawOuterBorder adds lines on
 * the list's outer edges, and hasTitle turns adapter item 0 into a header and shifts every other
 * position back by one. The paint is built by setColorInt, which both constructors reach, and each
 * setter returns the decoration so calls can be chained.
 */
package cn.cb.baselibrary.widget

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.util.Objects

/**
 * Column counts passed to the needDraw checks: 0 stands for a horizontal list, where no rows or
 * columns are computed, and 1 for a vertical list, treated as a grid of one column.
 */
const val NO_SPAN_COUNT = 0
const val ONE_SPAN_COUNT = 1
class MyDividerItemDecoration : RecyclerView.ItemDecoration {
    /**
     * 分割线的宽度
     */
    private var lineWidth = 2


    /**
     * Fill paint for every line. Each constructor sets it through setColorString, and each
     * setColorInt call replaces it with a new Paint. Drawing before it is set throws
     * UninitializedPropertyAccessException.
     */
    lateinit var mPaint: Paint

    /**
     * When true, lines and offsets are added on the outer edges too: the top of the first row, the
     * left of the first column, the bottom of the last row and the right of every item.
     */
    private var drawOuterBorder = false//  是否绘制外边框
    private val colorString = "#F1F1F1"
    /**
     * When true, adapter item 0 is a header, and all other positions are counted from the item
     * after it.
     */
    private var hasTitle = false

    /**
     * Uses the default width of 2 with no outer border and no header.
     */
    constructor() {
        setColorString(colorString)
    }

    /**
     * The colorString parameter shadows the property. Color.parseColor throws
     * IllegalArgumentException if it cannot parse the string.
     */
    constructor(
        lineWidth: Int,
        drawOuterBorder: Boolean,
        colorString: String,
        hasTitle: Boolean
    ) {
        this.lineWidth = lineWidth
        this.drawOuterBorder = drawOuterBorder
        this.hasTitle = hasTitle
        setColorString(colorString)
    }

    /**
     * Reserves lineWidth pixels on each side where the matching draw method will paint a line, so
     * the lines fall in the gaps between items and not over their content.
     */
    override fun getItemOffsets(
        outRect: Rect,
        view: View,
        parent: RecyclerView,
        state: RecyclerView.State
    ) {
        super.getItemOffsets(outRect, view, parent, state)
        // Throws NullPointerException when no adapter is set. With a title, adapter item 0 is the
        // header and the items count from the one after it, as when drawing.
        val itemCount = Objects.requireNonNull(parent.adapter).itemCount - if (hasTitle) 1 else 0
        val childAdapterPosition = parent.getChildAdapterPosition(view) - if (hasTitle) 1 else 0
        // After the shift, the header's position is -1, which is how it is recognised here.
        if (hasTitle && childAdapterPosition == -1) {
            // The header gets a bottom line, and its outer sides only as outer border.
            val outer = if (drawOuterBorder) lineWidth else 0
            outRect.set(outer, outer, outer, lineWidth)
            return
        }
        val layoutManager = parent.layoutManager
        // GridLayoutManager is tested first because it extends LinearLayoutManager. A horizontal
        // linear list, or any other manager, gets NO_SPAN_COUNT.
        val spanCount =
            if (layoutManager is GridLayoutManager) {
                layoutManager.spanCount
            } else if (layoutManager is LinearLayoutManager && layoutManager.orientation == RecyclerView.VERTICAL) {
                ONE_SPAN_COUNT
            } else {
                NO_SPAN_COUNT
            }
        //设置分割线
        val left = if (needDrawLeft(childAdapterPosition, spanCount)) lineWidth else 0
        val top = if (needDrawTop(childAdapterPosition, spanCount)) lineWidth else 0
        val right = if (needDrawRight(childAdapterPosition, spanCount)) lineWidth else 0
        val bottom =
            if (needDrawBottom(childAdapterPosition, spanCount, itemCount)) lineWidth else 0
        outRect.set(left, top, right, bottom)
    }

    /**
     * The lines are drawn beneath the item views. The grid test comes first for the same subclass
     * reason as in getItemOffsets, and other managers get no lines.
     */
    override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        super.onDraw(c, parent, state) // 绘制分割线

        val layoutManager = parent.layoutManager
        if (layoutManager is GridLayoutManager) {
            drawGrid(c, parent)
        } else if (layoutManager is LinearLayoutManager) {
            drawLinear(c, parent)
        }
    }

    /**
     * 线性LayoutManager绘制
     */
    private fun drawLinear(c: Canvas, parent: RecyclerView) {
        val layoutManager = parent.layoutManager as LinearLayoutManager?
        val orientation = layoutManager!!.orientation
        // childCount counts only attached children. The row and last-row checks below use each
        // child's adapter position and the adapter's item count.
        val childCount = layoutManager.childCount
        if (orientation == RecyclerView.VERTICAL) {
            drawLinearVertical(childCount, c, parent)
        } else {
            drawLinearHorizontal(childCount, c, parent)
        }
    }

    /**
     * 线性LayoutManager 水平方向绘制分割线
     */
    private fun drawLinearHorizontal(childCount: Int, c: Canvas, parent: RecyclerView) {
        // Item count without the header, passed to needDrawBottom, which ignores it when the count
        // is NO_SPAN_COUNT.
        val itemCount = parent.adapter!!.itemCount - if (hasTitle) 1 else 0
        for (i in 0 until childCount) {
            val itemView = parent.getChildAt(i)
            val layoutParams = itemView.layoutParams as RecyclerView.LayoutParams
            // With a title, adapter item 0 is a header: it always gets a bottom line, and its outer
            // sides only with drawOuterBorder. Later items are shifted back by one so the column
            // maths starts after it.
            if (hasTitle){
                if (parent.getChildAdapterPosition(itemView) == 0){
                    if (drawOuterBorder) {
                        drawTop(c, itemView, layoutParams)
                        drawLeft(c, itemView, layoutParams)
                        drawRight(c, itemView, layoutParams)
                    }
                    drawBottom(c, itemView, layoutParams)
                    continue
                }
            }
            val position = parent.getChildAdapterPosition(itemView) - if (hasTitle) 1 else 0

            // With NO_SPAN_COUNT, top and bottom lines appear only as outer border, and a left
            // line only before position 0 with outer border. Every item gets a right line, which
            // separates it from the next.
            if (needDrawTop(position, NO_SPAN_COUNT)) {
                drawTop(c, itemView, layoutParams)
            }
            if (needDrawBottom(position, NO_SPAN_COUNT, itemCount)) {
                drawBottom(c, itemView, layoutParams)
            }
            if (needDrawLeft(position, NO_SPAN_COUNT)) {
                drawLeft(c, itemView, layoutParams)
            }
            if (needDrawRight(position, NO_SPAN_COUNT)) {
                drawRight(c, itemView, layoutParams)
            }
        }
    }

    /**
     * 线性LayoutManager 垂直方向绘制分割线
     */
    private fun drawLinearVertical(childCount: Int, c: Canvas, parent: RecyclerView) {
        val itemCount = parent.adapter!!.itemCount - if (hasTitle) 1 else 0
        for (i in 0 until childCount) {
            val itemView = parent.getChildAt(i)
            val layoutParams = itemView.layoutParams as RecyclerView.LayoutParams

            if (hasTitle){
                if (parent.getChildAdapterPosition(itemView) == 0){
                    if (drawOuterBorder) {
                        drawTop(c, itemView, layoutParams)
                        drawLeft(c, itemView, layoutParams)
                        drawRight(c, itemView, layoutParams)
                    }
                    drawBottom(c, itemView, layoutParams)
                    // Skipping the checks below keeps the header's shifted position of -1 out of
                    // the row and column maths.
                    continue
                }
            }
            val position = parent.getChildAdapterPosition(itemView) - if (hasTitle) 1 else 0

            // As a one-column grid: a top line only on position 0 with outer border, and a bottom
            // line under every item but the last, which gets one only with outer border. Left and
            // right lines appear on every item, but only with outer border.
            if (needDrawTop(position, ONE_SPAN_COUNT)) {
                drawTop(c, itemView, layoutParams)
            }
            if (needDrawBottom(position, ONE_SPAN_COUNT, itemCount)) {
                drawBottom(c, itemView, layoutParams)
            }
            if (needDrawLeft(position, ONE_SPAN_COUNT)) {
                drawLeft(c, itemView, layoutParams)
            }
            if (needDrawRight(position, ONE_SPAN_COUNT)) {
                drawRight(c, itemView, layoutParams)
            }
        }
    }

    /**
     * 绘制grid布局
     */
    private fun drawGrid(c: Canvas, parent: RecyclerView) {
        val layoutManager = parent.layoutManager as GridLayoutManager
        val spanCount = layoutManager.spanCount
        val childCount = layoutManager.childCount
        val itemCount = parent.adapter!!.itemCount - if (hasTitle) 1 else 0
        for (i in 0 until childCount) {
            val itemView = parent.getChildAt(i)
            val layoutParams = itemView.layoutParams as RecyclerView.LayoutParams

            if (hasTitle){
                if (parent.getChildAdapterPosition(itemView) == 0){
                    if (drawOuterBorder) {
                        drawTop(c, itemView, layoutParams)
                        drawLeft(c, itemView, layoutParams)
                        drawRight(c, itemView, layoutParams)
                    }
                    drawBottom(c, itemView, layoutParams)
                    continue
                }
            }

            val position = parent.getChildAdapterPosition(itemView) - if (hasTitle) 1 else 0

            //不是第一排的不需要绘制top
            if (needDrawTop(position, spanCount)) {
                drawTop(c, itemView, layoutParams)
            }
            if (needDrawBottom(position, spanCount, itemCount)) {
                drawBottom(c, itemView, layoutParams)
            }
            if (needDrawLeft(position, spanCount)) {
                drawLeft(c, itemView, layoutParams)
            }
            if (needDrawRight(position, spanCount)) {
                drawRight(c, itemView, layoutParams)
            }
        }
    }

    /**
     * 判断是否需要绘制Top
     *
     * @param position  当前item的位置
     * @param spanCount 一共多少列
     */
    private fun needDrawTop(position: Int, spanCount: Int): Boolean {
        if (spanCount == NO_SPAN_COUNT) {
            return drawOuterBorder
        }
        // Row number counted from 1, (position + 1) / spanCount rounded up: in 3 columns, position
        // 2 gives row 1 and position 3 gives row 2. Later rows need no top line because the row
        // above draws its bottom line there.
        val lines = (position + 1) / spanCount + if ((position + 1) % spanCount > 0) 1 else 0
        return drawOuterBorder && lines == 1
    }

    /**
     * 绘制top分割线
     */
    private fun drawTop(c: Canvas, itemView: View, layoutParams: RecyclerView.LayoutParams) {
        // The top line extends lineWidth past the margins on both sides, so it also fills the
        // corners where it meets the left and right lines.
        val left = itemView.left - layoutParams.leftMargin - lineWidth
        val top = itemView.top - layoutParams.topMargin - lineWidth
        val right = itemView.right + layoutParams.rightMargin + lineWidth
        val bottom = top + lineWidth
        c.drawRect(
            left.toFloat(),
            top.toFloat(),
            right.toFloat(),
            bottom.toFloat(),
            mPaint!!
        )
    }

    /**
     * 判断是否需要绘制left
     */
    private fun needDrawLeft(position: Int, spanCount: Int): Boolean {
        if (spanCount == NO_SPAN_COUNT) {
            return drawOuterBorder && position == 0
        }
        // && binds tighter than ||, so this reads as outer border and (one column or first
        // column). One column needs its own test because (position + 1) % 1 is always 0. In 3
        // columns, positions 0, 3 and 6 give remainder 1.
        return drawOuterBorder && spanCount == ONE_SPAN_COUNT || drawOuterBorder && (position + 1) % spanCount == 1
    }

    /**
     * 绘制左边的分割线
     */
    private fun drawLeft(c: Canvas, itemView: View, layoutParams: RecyclerView.LayoutParams) {
        // The left line runs only along the item's height plus its margins, in the gap left of the
        // left margin. The top and bottom lines cover the corners.
        val top = itemView.top - layoutParams.topMargin
        val right = itemView.left - layoutParams.leftMargin
        val left = right - lineWidth
        val bottom = itemView.bottom + layoutParams.bottomMargin
        c.drawRect(
            left.toFloat(),
            top.toFloat(),
            right.toFloat(),
            bottom.toFloat(),
            mPaint!!
        )
    }

    /**
     * 判断是否需要绘制right
     *
     * @param position  当前item的位置
     * @param spanCount 一共多少列
     */
    private fun needDrawRight(position: Int, spanCount: Int): Boolean {
        // With outer border, every item gets a right line, including the outer edge of the last
        // column. Without it, only columns before the last get one, and every item does when
        // spanCount is 0. With one column, (position + 1) % 1 is 0, so a vertical list gets no
        // right line.
        if (drawOuterBorder) return true
        if (spanCount == NO_SPAN_COUNT) {
            return true
        }
        return (position + 1) % spanCount != 0
    }

    /**
     * 绘制右边分割线
     */
    private fun drawRight(c: Canvas, itemView: View, layoutParams: RecyclerView.LayoutParams) {
        val top = itemView.top - layoutParams.topMargin
        // The right line sits in the lineWidth gap just right of the right margin, spanning the
        // item's height plus its margins.
        val right = itemView.right + layoutParams.rightMargin + lineWidth
        val left = right - lineWidth
        val bottom = itemView.bottom + layoutParams.bottomMargin
        c.drawRect(
            left.toFloat(),
            top.toFloat(),
            right.toFloat(),
            bottom.toFloat(),
            mPaint!!
        )
    }

    /**
     * 判断是否需要绘制bottom分割线
     */
    private fun needDrawBottom(position: Int, spanCount: Int, itemCount: Int): Boolean {
        if (spanCount == NO_SPAN_COUNT) {
            return drawOuterBorder
        }
        val lines = (position + 1) / spanCount + if ((position + 1) % spanCount > 0) 1 else 0
        // Row count rounded up: 7 items in 3 columns gives 3. The last row gets a bottom line
        // only as outer border, and with a single row and no outer border no item gets one.
        val lastRow = itemCount / spanCount + if (itemCount % spanCount == 0) 0 else 1
        // This outer-border test must come before the check below, which would otherwise return
        // false for the last row and hide its border.
        if (lines == lastRow && drawOuterBorder) {
            return true
        }
        if (itemCount <= spanCount || lines == lastRow) {
            return false
        }
        return true
    }

    /**
     * 绘制底部分割线
     */
    private fun drawBottom(c: Canvas, itemView: View, layoutParams: RecyclerView.LayoutParams) {
        // The line lies in the lineWidth gap below the bottom margin and is widened like the top
        // line to cover the corners. bottom - lineWidth equals top.
        val top = itemView.bottom + layoutParams.bottomMargin
        val bottom = top + lineWidth
        val left = itemView.left - layoutParams.leftMargin - lineWidth
        val right = itemView.right + layoutParams.rightMargin + lineWidth
        c.drawRect(
            left.toFloat(),
            (bottom - lineWidth).toFloat(),
            right.toFloat(),
            bottom.toFloat(),
            mPaint!!
        )
    }

    fun setMargin():MyDividerItemDecoration{

        return this
    }

    /**
     * 分割线的宽度
     */
    fun setLineWidth(lineWidth: Int): MyDividerItemDecoration {
        // Offsets of items already laid out are recalculated only when the RecyclerView
        // invalidates its item decorations.
        this.lineWidth = lineWidth
        return this
    }

    /**
     * 是否绘制外部边框
     */
    fun setDrawOuterBorder(drawOuterBorder: Boolean): MyDividerItemDecoration {
        this.drawOuterBorder = drawOuterBorder
        return this
    }

    /**
     * Builds a new anti-aliased fill Paint on each call instead of changing the existing one.
     */
    fun setColorInt(color: Int): MyDividerItemDecoration {
        mPaint = Paint()
        mPaint!!.isAntiAlias = true
        mPaint!!.style = Paint.Style.FILL
        mPaint!!.color = color
        return this
    }

    /**
     * Color.parseColor accepts #RRGGBB, #AARRGGBB and some colour names, and throws
     * IllegalArgumentException for anything else.
     */
    fun setColorString(colorString: String): MyDividerItemDecoration {
        return setColorInt(Color.parseColor(colorString))
    }

    /**
     * Replaces the paint through setColorString with a fixed colour string, as setBlackColor does
     * below.
     */
    fun setWhiteColor(): MyDividerItemDecoration {
        setColorString("#1effffff")
        return this
    }

    fun setBlackColor(): MyDividerItemDecoration {
        setColorString("#1e000000")
        return this
    }

    /**
     * Changes how positions are counted in both the offsets and the drawing. The header is always
     * adapter item 0.
     */
    fun setHasTitle(hasTitle:Boolean): MyDividerItemDecoration {
        this.hasTitle = hasTitle
        return this
    }

}
