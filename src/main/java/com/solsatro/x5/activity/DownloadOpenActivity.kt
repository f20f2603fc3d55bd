/*
 * Downloads a network file and, when it is a PDF, shows it in place of the download screen. start
 * packs the request into a JSON object sent as the intent's EXTRA_TEXT. initView then shows a
 * DownloadFragment built from actionData, and downloadFinish swaps in a PdfFragment built from the
 * same actionData.
 */
package com.solsatro.x5.activity

import android.content.Context
import android.content.Intent

import androidx.fragment.app.Fragment

import cn.cb.baselibrary.utils.LogHelper

import com.alibaba.fastjson.JSONObject
import com.solsatro.x5.R
import com.solsatro.x5.activity.base.X5BaseActivity
import com.solsatro.x5.fragment.DownloadFragment
import com.solsatro.x5.fragment.PdfFragment
import com.solsatro.x5.utils.FileType

class DownloadOpenActivity : X5BaseActivity() {
    override fun getLayoutId(): Int {
        return R.layout.activity_download_open
    }

    override fun initData() {

    }

    override fun initView() {
        replaceFragment(DownloadFragment.newInstance(actionData))
    }

    override fun initListener() {

    }

    companion object {
        fun start(
            context: Context,
            barTitle: String,
            statusBarColor: String,
            url: String,
            headers: HashMap<String, String>?,
            fileName: String,
        ) {
            // headers may be null and is stored as given; actionType is always openNetFile.
            val map = JSONObject()
            map["url"] = url
            map["title"] = barTitle
            map["headers"] = headers
            map["fileName"] = fileName
            map["statusBarColor"] = statusBarColor
            //下载网络文件
            map["actionType"] = "openNetFile"
            LogHelper.w("DownloadOpenActivity", map.toString())

            val intent = Intent(context, DownloadOpenActivity::class.java)
            intent.putExtra(Intent.EXTRA_TEXT, map)
            context.startActivity(intent)
        }
    }


    fun downloadFinish(filePath: String) {
        // The suffix check ignores case, so a path ending in the PDF type in upper or lower case
        // matches; any other file type leaves the download fragment showing.
        if (filePath.endsWith(FileType.PDF.type, true)) {
            replaceFragment(PdfFragment.newInstance(actionData))
        }
    }

    private fun replaceFragment(fragment: Fragment) {
        val beginTransaction = supportFragmentManager.beginTransaction()
        beginTransaction.replace(R.id.download_frame, fragment)
        // commit schedules the replacement rather than running it at once.
        beginTransaction.commit()
    }

}
