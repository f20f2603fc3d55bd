/*
 * A base activity that reads a map from the launching Intent's EXTRA_TEXT into actionData before
 * the superclass onCreate runs. It then picks a status bar color from actionData or the theme, and
 * applies that color and the optional title to the window and toolbar.
 */
package com.solsatro.x5.activity.base

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.util.TypedValue
import cn.cb.baselibrary.activity.BaseActivity
import com.alibaba.fastjson.JSONObject
import com.solsatro.x5.R

abstract class X5BaseActivity : BaseActivity() {

    protected var actionData: JSONObject? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        // initIntent runs before super.onCreate, so actionData is already filled when the
        // superclass onCreate and initBar run.
        initIntent()
        super.onCreate(savedInstanceState)
        initBar()
    }

    private fun initIntent() {
        val map: Map<String, Any?> = (intent.getSerializableExtra(Intent.EXTRA_TEXT) as Map<String, Any?>)
        actionData = JSONObject(map)
    }

    protected fun initBar() {
        initBarView()
        var statusBarColor: Int
        val sColor: String? = actionData?.getString("statusBarColor")
        // A value needs at least two characters, so a lone "#" or "f" falls back to the theme
        // color.
        if (sColor != null && sColor.isNotBlank() && sColor.length > 1) {
            // A missing hash is added, so "ff0000" is parsed as "#ff0000".
            val colorStr = if (sColor.startsWith("#")) sColor else "#$sColor"
            statusBarColor = Color.parseColor(colorStr)
        } else {
            val typedValue = TypedValue()
            // Because references are resolved, typedValue.data holds the color int of the theme's
            // colorPrimary.
            theme.resolveAttribute(R.attr.colorPrimary, typedValue, true)
            statusBarColor = typedValue.data
        }

        // 设置状态栏颜色
        window.statusBarColor = statusBarColor
        val title = actionData?.getString("title")
        toolbar?.title = if (title == null) "" else title
        toolbar?.setBackgroundColor(statusBarColor)
    }
}
