/*
 * Shows the launch image and version name under a transparent status and navigation bar, then
 * requests permissions through the base class. When onPermission is called back, it waits 1.5
 * seconds before opening the next screen and finishing. getCls picks that screen from the build
 * flavor and from stored or built-in URL settings. The intent carries the plugin flag, the sign-on
 * fields, and the parameter and update URLs held in Data.MultiModule. SetUrlActivity reads that
 * update URL.
 */
package com.solsatro.bdhybrid.activity

import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.widget.ImageView
import android.widget.TextView
import cn.cb.baselibrary.activity.BaseActivity
import cn.cb.baselibrary.utils.SPUtils
import cn.cb.baselibrary.utils.SystemInit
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
        // For version name 1.2.0, this shows "V1.2.0".
        findViewById<TextView>(R.id.splash_version).text = String.format("V%s", BuildConfig.VERSION_NAME)
    }

    override fun initData() {
        // Permissions are requested first, and navigation happens only once the base class calls
        // onPermission.
        requestPermissions()
        getUserInfo()
    }

    override fun initListener() {}

    override fun onPermission() {
        // The task is posted to the main looper so startActivity runs on the UI thread, and the
        // 1500 ms delay keeps the splash visible.
        Handler(Looper.getMainLooper()).postDelayed({
            // Left with back meanwhile: nothing more opens.
            if (isFinishing) return@postDelayed
            val intent = Intent(this@SplashActivity, getCls())
            // getUserInfo does nothing, so ssoTicket, username and phoneNumber go out as empty
            // strings.
            intent.putExtra(SystemInit.FIELD_IS_PLUGIN, BuildConfig.IS_PLUGIN)
                .putExtra(SystemInit.FIELD_SSO_TICKET, ssoTicket)
                .putExtra(SystemInit.FIELD_USERNAME, username)
                .putExtra(SystemInit.FIELD_PHONE_NUMBER, phoneNumber)
                .putExtra(SystemInit.FIELD_PARAM_URL, Data.MultiModule.currentParamUrl)
                .putExtra(SystemInit.FIELD_UPDATE_URL, Data.MultiModule.currentUpdateUrl)
            // Starting the next screen and then finishing leaves no splash on the back stack.
            startActivity(intent)
            finish()
        }, 1500L)
    }

    private fun getCls(): Class<*> {
        // The flavor is a constant, so only the first branch runs and the else branch never does.
        return when(BuildConfig.FLAVOR) {
            Data.Flavor.HEI_LONG_JIANG->{
                // An empty or missing value stored under HLJ_CURRENT_PARAM_URL routes to
                // SelectModuleActivity, and any non-empty value goes straight to BrowserActivity.
                if (SPUtils.getInstance().getString(Data.MultiModule.HLJ_CURRENT_PARAM_URL, "").isEmpty()) {
                    SelectModuleActivity::class.java
                } else{
                    BrowserActivity::class.java
                }
            }
            else -> {
                // A non-blank FIXED_URL skips the address screen. A blank one, for example only
                // spaces, sends the user to SetUrlActivity.
                if (BuildConfig.FIXED_URL.isNotBlank()) {
                    BrowserActivity::class.java
                } else {
                    SetUrlActivity::class.java
                }
            }
        }
    }



    private fun getUserInfo() {}

    /**
     * These are initialized at construction even though they are declared after their use, so they
     * already hold empty strings when onPermission reads them.
     */
    private var ssoTicket = ""
    private var username = ""
    private var phoneNumber = ""
}
