/*
 * Edits the URLs of the three modules. Each field gets a hint built from its module name, a
 * watcher that checks the text against the WEB_URL pattern, and its stored URL as starting text.
 * Saving writes all three URLs through Data.MultiModule.saveAllUrl and closes the screen, but only
 * when no field carries an error. The fields' error state is the only record of validity that the
 * save check reads.
 */
package com.solsatro.bdhybrid.activity

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Patterns
import cn.cb.baselibrary.activity.BaseActivity
import com.solsatro.bdhybrid.R
import com.solsatro.network.data.Data
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout

class SetMultiUrlActivity: BaseActivity() {
    private lateinit var firstTextLayout: TextInputLayout;
    private lateinit var firstInputText: TextInputEditText;

    private lateinit var secondTextLayout: TextInputLayout;
    private lateinit var secondInputText: TextInputEditText;

    private lateinit var lastTextLayout: TextInputLayout;
    private lateinit var lastInputText: TextInputEditText;

    /**
     * isActivated only changes the button's look; the click handler repeats the validity check
     * itself.
     */
    internal lateinit var saveBtn: MaterialButton;
    override fun getLayoutId(): Int {
        return R.layout.activity_set_multi_url
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        // The title extra is put in before super.onCreate, so it is already in the intent when the
        // base onCreate runs.
        intent.putExtra(Intent.EXTRA_TITLE, "设置访问地址")
        super.onCreate(savedInstanceState)
    }
    override fun initView() {
        firstInputText = findViewById(R.id.first_input_text)
        secondInputText = findViewById(R.id.second_input_text)
        lastInputText = findViewById(R.id.last_input_text)
        firstTextLayout = findViewById(R.id.first_text_layout)
        secondTextLayout = findViewById(R.id.second_text_layout)
        lastTextLayout = findViewById(R.id.last_text_layout)
        saveBtn = findViewById(R.id.btn_save)
        saveBtn.isActivated = false
    }

    override fun initData() {
        firstTextLayout.hint = String.format(getString(R.string.ip_address), Data.MultiModule.firstRealName)
        secondTextLayout.hint = String.format(getString(R.string.ip_address), Data.MultiModule.secondRealName)
        lastTextLayout.hint = String.format(getString(R.string.ip_address), Data.MultiModule.lastRealName)
        // Watchers are added before setText below, so loading the stored URLs runs validation and
        // sets each field's error and the button state.
        addTextChangedListener(firstInputText);
        addTextChangedListener(secondInputText);
        addTextChangedListener(lastInputText);
        firstInputText.setText(Data.MultiModule.getUrlBySp(Data.MultiModule.firstValue))
        secondInputText.setText(Data.MultiModule.getUrlBySp(Data.MultiModule.secondValue))
        lastInputText.setText(Data.MultiModule.getUrlBySp(Data.MultiModule.lastValue))
    }

    override fun initListener() {
        saveBtn.setOnClickListener {
            // Any field with an error blocks saving; the button's activated state is not consulted
            // here.
            if(!allUrlRight()) return@setOnClickListener
            val first = firstInputText.text.toString()
            val second = secondInputText.text.toString()
            val last = lastInputText.text.toString()
            Data.MultiModule.saveAllUrl(first,second,last)
            finish();
        }
    }
    private fun addTextChangedListener(text:TextInputEditText){
        text.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(charSequence: CharSequence?, start: Int, before: Int, count: Int) {

            }

            override fun afterTextChanged(s: Editable?) {
                // The whole text must match the pattern, so an empty field or text with a space
                // fails and gets an error.
                val matches = Patterns.WEB_URL.matcher(s.toString()).matches()
                if(matches){
                    text.error = null;
                    // Each watcher checks only its own field, so the button activates only when
                    // the other two fields are also error-free.
                    if(allUrlRight()){
                        saveBtn.isActivated = true
                    }
                }else{
                    text.error = "不合法的URL";
                    // One invalid field deactivates the button, whatever the state of the other
                    // fields.
                    saveBtn.isActivated = false
                }
            }
        })
    }
    /**
     * Reads the error that each watcher leaves behind. Since initData loads every field through
     * setText, each field has been checked before the first click.
     */
    private fun allUrlRight():Boolean{
        return firstInputText.error == null
                && secondInputText.error == null
                && lastInputText.error == null;
    }
}
