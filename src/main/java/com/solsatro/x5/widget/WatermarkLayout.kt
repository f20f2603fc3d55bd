/*
 * Builds a watermark overlay as a view tree: an outer ConstraintLayout holding a translucent dark
 * panel with icon-and-text rows for the account's user name, user card and the address, then a
 * thin line image beside longitude and latitude text. Icon size, text size and the address width
 * cap are worked out once from display metrics when the object is built. get calls addImg and
 * addText in turn, and each call constrains its new view to the generated id of the view made just
 * before it. Because of this chaining, changing the call order rearranges the rows.
 */
package com.solsatro.x5.widget

import android.content.Context
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.solsatro.x5.R
import com.solsatro.x5.user.App

class WatermarkLayout(private val context: Context) {
    private var imgWH: Int // 图标 长/宽
    private var textSize: Float // 文字大小
    private var maxTextWidth: Int // 文字最大宽度

    init {
        val wh = context.resources.displayMetrics
        // 18 is scaled by scaledDensity, so a scaledDensity of 3 gives 54 px.
        imgWH = (18 * wh.scaledDensity).toInt()
        // With a scaledDensity of 3 this is 12, and TextView.textSize reads the value as sp.
        textSize = 4 * wh.scaledDensity
        // This width cap applies only to the address text.
        maxTextWidth = wh.widthPixels / 4
    }

    fun get(longitude: String, latitude: String, address: String): View {
        // 全栏
        val mainLayout = ConstraintLayout(context)

        // 标签
        val labelCL = ConstraintLayout(context)
        // The 0x66 alpha makes the black background partly transparent.
        labelCL.setBackgroundColor(Color.parseColor("#66000000"))
        labelCL.setPadding(50, 50, 50, 50)

        mainLayout.setPadding(50, 0, 0, 50)
        mainLayout.addView(labelCL)

        // The first icon gets a null anchor and so has no top constraint.
        val personIcon = addImg(null, labelCL, R.mipmap.ic_wm_person)
        addText(personIcon, labelCL, App.accountObject.getString("userName") ?: "")

        val codeIcon = addImg(personIcon, labelCL, R.mipmap.ic_wm_code)
        addText(codeIcon, labelCL, App.accountObject.getString("userCard") ?: "")

        val addressIcon = addImg(codeIcon, labelCL, R.mipmap.ic_wm_address)
        // Address text has no bottom constraint, so it can wrap taller than its icon, and the line
        // icon is placed below this text instead.
        val addressText = addText(addressIcon, labelCL, address, true)
        val lineIcon = addImg(addressText, labelCL, R.mipmap.ic_wm_line, true)

        val locTxt = "经度：%s\n纬度：%s".format(longitude, latitude)
        addText(lineIcon, labelCL, locTxt)

        return mainLayout
    }

    // 生成TextView
    private fun addText(topView: View, mainLayout: ViewGroup, value: String, isAddress: Boolean = false): TextView {
        val params = ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.MATCH_PARENT)

        // Other texts are also tied to the icon's bottom, which centres them vertically on it.
        params.leftToRight = topView.id
        params.topToTop = topView.id
        if (isAddress)
            params.matchConstraintMaxWidth = maxTextWidth
        else
            params.bottomToBottom = topView.id

        params.setMargins(25, 0, 0, 0)

        return TextView(context).also {
            it.layoutParams = params
            it.id = View.generateViewId()
            it.text = value
            it.textSize = textSize
            it.setTextColor(Color.WHITE)
            mainLayout.addView(it)
        }
    }

    // 生成图标
    private fun addImg(topView: View?, mainLayout: ViewGroup, res: Int, isLine: Boolean = false): ImageView {
        // The line image is 5 px wide and imgWH tall.
        val params = ConstraintLayout.LayoutParams(if (isLine) 5 else imgWH, imgWH)
        params.leftToLeft = ConstraintLayout.LayoutParams.UNSET
        if (topView != null)
            params.topToBottom = topView.id
        params.setMargins(0, 60, 0, 0)

        return ImageView(context).also {
            it.id = View.generateViewId()
            it.adjustViewBounds = true
            it.scaleType = ImageView.ScaleType.FIT_XY
            it.setImageResource(res)
            it.layoutParams = params
            mainLayout.addView(it)
        }
    }
}
