/*
 * Sets up process-wide state when the app starts. onCreate runs the inherited systemInit, sets the
 * AutoSize design size, initializes LogHelper, then fills the shared Data object from BuildConfig
 * values. It also picks a launcher image for each flavor and, for one flavor, names the three
 * modules that the selection and URL screens later read from Data.MultiModule.
 */
package com.solsatro.bdhybrid

import android.app.Application
import android.content.Context
import cn.cb.baselibrary.utils.DensityUtil
import cn.cb.baselibrary.utils.LogHelper
import com.solsatro.network.data.Data
import com.solsatro.x5.X5Application
import me.jessyan.autosize.AutoSizeConfig

class BdApplication:X5Application() {
    //设计时的屏幕宽高，dp
    private val designWidthInDp = 540
    private val designHeightInDp = 960

    override fun onCreate() {
        super.onCreate()
        systemInit(this,false,"")
        initAutoSize()
        LogHelper.init(this)
        initMultiModuleData()
        // Runs after LogHelper.init above and logs the device size in dp at error level.
        LogHelper.e("BdApplication", "deviceWidth = " + DensityUtil.getScreenWidthDp(this) + " \ndeviceHeight = " + DensityUtil.getScreenHeightDp(this))
    }

    private fun initMultiModuleData() {
        // Data.init receives the build-time URLs and flags before any Data field is assigned
        // below.
        Data.init(
                BuildConfig.DEFAULT_ONE_URL,
                BuildConfig.DEFAULT_TWO_URL,
                BuildConfig.FIXED_URL,
                BuildConfig.UPDATE_URL,
                BuildConfig.FLAVOR,
                BuildConfig.IS_PLUGIN,
                BuildConfig.LOAD_BY_WEB
        )
        // Only the HEI_LONG_JIANG flavor assigns the three module names and values. YUN_NAN and
        // every other flavor only choose a launcher image and leave MultiModule untouched here.
        if (BuildConfig.FLAVOR == Data.Flavor.HEI_LONG_JIANG) {
            //占位图片
            Data.LAUNCHER_IMG = R.mipmap.ic_hlj_launcher
            //三个模块
            Data.MultiModule.firstRealName = Data.SelectModule.MODULE_ENFORCE_LAW.realName
            Data.MultiModule.firstValue = Data.SelectModule.MODULE_ENFORCE_LAW.value
            Data.MultiModule.secondRealName = Data.SelectModule.MODULE_SUPERVISION.realName
            Data.MultiModule.secondValue = Data.SelectModule.MODULE_SUPERVISION.value
            Data.MultiModule.lastRealName = Data.SelectModule.MODULE_UPDATE.realName
            Data.MultiModule.lastValue = Data.SelectModule.MODULE_UPDATE.value
        } else if(BuildConfig.FLAVOR == Data.Flavor.YUN_NAN) {
            //占位图片
            Data.LAUNCHER_IMG = R.mipmap.ic_yn_launcher
        }else{
            Data.LAUNCHER_IMG = R.mipmap.ic_launcher
        }

    }

    private fun initAutoSize(){
        //以设计的屏幕宽高 初始化，并添加 Fragment 适配支持
        AutoSizeConfig.getInstance().setDesignWidthInDp(designWidthInDp).setDesignHeightInDp(designHeightInDp)
        AutoSizeConfig.getInstance().isCustomFragment = true
    }
}
