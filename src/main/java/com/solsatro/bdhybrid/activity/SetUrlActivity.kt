/*
 * Lets the user type a web address, checks it against Android's WEB_URL pattern while it is
 * edited, stores it in shared preferences under "url" and opens BrowserActivity with it. onCreate
 * first asks UpdateHelper for update info using the update-URL extra, or an empty string when that
 * extra is absent. It then fills the field from the stored value, so the next visit shows the last
 * saved address.
 */
package com.solsatro.bdhybrid.activity

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Patterns
import cn.cb.baselibrary.activity.BaseActivity
import cn.cb.baselibrary.update.UpdateHelper
import cn.cb.baselibrary.utils.SPUtils
import cn.cb.baselibrary.utils.SystemInit
import com.solsatro.bdhybrid.R
import com.solsatro.x5.BrowserActivity
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout

class SetUrlActivity : BaseActivity() {

    override fun getLayoutId(): Int = R.layout.activity_set_url

    override fun initView() {}

    override fun initData() {}

    override fun initListener() {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // 获取更新信息
        UpdateHelper.getUpdateInfo2(this.intent.getStringExtra(SystemInit.FIELD_UPDATE_URL) ?: "", null, this@SetUrlActivity)

        val input = findViewById<TextInputEditText>(R.id.input_text)
        val layout = findViewById<TextInputLayout>(R.id.input_text_layout)
        val btn = findViewById<MaterialButton>(R.id.btn_save)
        // Activated state only changes the button's look and does not block clicks, which is why
        // the click handler checks layout.error itself.
        btn.isActivated = false
        // The text is set before the watcher is attached, so the prefilled value raises no
        // validation and no error until the user edits it.
        input.setText(getUrlBySp())
        input.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(text: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(text: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // matches() must cover the whole text, so a valid address followed by a space is
                // rejected.
                if (Patterns.WEB_URL.matcher(s.toString()).matches()){
                    layout.error = null
                    btn.isActivated = true
                }else {
                    layout.error = "不合法的URL"
                    btn.isActivated = false
                }
            }

        })
        btn.setOnClickListener {
            // The error text is the only gate, and it is null for an untouched prefilled value, so
            // that value goes through without the pattern check.
            if (layout.error != null){
                return@setOnClickListener
            }
            val url = input.text.toString()
            save(url)
            // The address is saved before navigation, so getUrlBySp returns it on later visits.
            startBrowserActivity(url)
        }
    }

    private fun save(url: String){
        SPUtils.getInstance().put("url",url)
    }

    private fun getUrlBySp():String {
        // When nothing has been saved yet, a built-in default address is returned.
        return SPUtils.getInstance().getString("url", "https://203.0.113.10:8200")
    }

    private fun startBrowserActivity(url: String){
        val intent = Intent(this@SetUrlActivity, BrowserActivity::class.java)
        intent.putExtra(SystemInit.FIELD_PARAM_URL,url)
        startActivity(intent)
        // finish() removes this screen from the back stack, so pressing back in the browser does
        // not return here.
        finish()
    }
}
