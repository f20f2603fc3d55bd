package com.solsatro.bdhybrid.activity

import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.widget.ImageView
import android.widget.TextView
import cn.cb.baselibrary.activity.BaseActivity
import cn.cb.baselibrary.utils.SPUtils
import com.solsatro.bdhybrid.BuildConfig
import com.solsatro.bdhybrid.R
import com.solsatro.network.data.Data
import com.solsatro.x5.BrowserActivity
import com.zackratos.ultimatebarx.ultimatebarx.UltimateBarX

class SplashActivity : BaseActivity() {

    override fun getLayoutId(): Int = R.layout.activity_splash


    override fun initView() {
        val barX = UltimateBarX.with(this@SplashActivity)
        barX.transparent()
        barX.light(false)
        barX.applyStatusBar()
        barX.applyNavigationBar()

        findViewById<ImageView>(R.id.splash_img).setImageResource(Data.LAUNCHER_IMG)
        findViewById<TextView>(R.id.splash_version).text = String.format("V%s", "1.0.16")
    }

    override fun initData() {
        requestPermissions()
        getUserInfo()
    }

    override fun initListener() {}

    override fun onPermission() {
        // Holds the splash on screen for 1.5 s before moving on.
        Handler(Looper.getMainLooper()).postDelayed({
            // Left with back meanwhile: nothing more opens.
            if (isFinishing) return@postDelayed
            val intent = Intent(this@SplashActivity, getCls())
            // getUserInfo does nothing, so ssoTicket, username and phoneNumber go out as empty
            // strings.
            intent.putExtra("isPlugin", BuildConfig.IS_PLUGIN)
                .putExtra("ssoTicket", ssoTicket)
                .putExtra("username", username)
                .putExtra("phoneNumber", phoneNumber)
                .putExtra("paramUrl", Data.MultiModule.currentParamUrl)
                .putExtra("updateUrl", Data.MultiModule.currentUpdateUrl)
            startActivity(intent)
            // Finished so that back does not return to the splash.
            finish()
        }, 1500L)
    }

    private fun getCls(): Class<*> {
        // The subject is a constant, so only the first branch runs and the else branch never does.
        return when("hlj_zfpt") {
            "hlj_zfpt"->{
                // With no module address stored yet, the user picks a module first.
                if (SPUtils.getInstance().getString("hlCurrentParamUrl", "").isEmpty()) {
                    SelectModuleActivity::class.java
                } else{
                    BrowserActivity::class.java
                }
            }
            else -> {
                if ("https://203.0.113.10:8200".isNotBlank()) {
                    BrowserActivity::class.java
                } else {
                    SetUrlActivity::class.java
                }
            }
        }
    }



    private fun getUserInfo() {}

    private var ssoTicket = ""
    private var username = ""
    private var phoneNumber = ""
}
