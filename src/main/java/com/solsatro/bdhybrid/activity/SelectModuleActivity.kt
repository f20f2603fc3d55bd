/*
 * Shows the module selection screen: two module tiles and a settings icon. Each one gets a click
 * handler that plays a short press-scale animation and then either opens the browser for that
 * module or opens the URL settings screen. On creation it asks UpdateHelper for update info, using
 * the update URL passed in the launch intent. Screens narrower than 420 dp get smaller texts.
 */
package com.solsatro.bdhybrid.activity

import android.animation.ObjectAnimator
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import cn.cb.baselibrary.activity.BaseActivity
import cn.cb.baselibrary.update.UpdateHelper
import cn.cb.baselibrary.utils.DensityUtil
import cn.cb.baselibrary.utils.SystemInit
import com.solsatro.bdhybrid.R
import com.solsatro.network.data.Data
import com.solsatro.x5.BrowserActivity

class SelectModuleActivity : BaseActivity() {
    private lateinit var firstImg: ImageView;
    private lateinit var secondImg: ImageView;
    private lateinit var setImg: ImageView;
    private lateinit var firstImgLayout: ConstraintLayout;
    private lateinit var secondImgLayout: ConstraintLayout;
    override fun initView() {
        firstImg = findViewById(R.id.first_img);
        secondImg = findViewById(R.id.second_img);
        setImg = findViewById(R.id.set_img);
        firstImgLayout = findViewById(R.id.first_img_layout);
        secondImgLayout = findViewById(R.id.second_img_layout);
        // Screens below 420 dp wide get 40sp titles and 18sp body texts. For example, a 360 dp
        // phone takes these sizes, while a 540 dp screen keeps the layout's own sizes.
        if (DensityUtil.getScreenWidthDp(this) < 420) {
            findViewById<TextView>(R.id.title1).textSize = 40f
            findViewById<TextView>(R.id.title2).textSize = 40f
            findViewById<TextView>(R.id.text1).textSize = 18f
            findViewById<TextView>(R.id.text2).textSize = 18f
            findViewById<TextView>(R.id.text3).textSize = 18f
            findViewById<TextView>(R.id.text4).textSize = 18f
        }
    }

    override fun initData() {
    }

    override fun initListener() {
        // Despite its name, animation only registers click listeners; the scale effect plays on
        // each click.
        animation(firstImgLayout);
        animation(secondImgLayout);
        animation(setImg);

    }

    private fun animation(img : View){
        img.setOnClickListener {
            //按钮图标缩放
            runOnUiThread {
                val scaleXAnimator = ObjectAnimator.ofFloat(
                        it,
                        "scaleX",
                        0.8f,
                        1f
                )
                val scaleYAnimator = ObjectAnimator.ofFloat(
                        it,
                        "scaleY",
                        0.8f,
                        1f
                )
                scaleXAnimator.duration = 100
                scaleXAnimator.interpolator = AccelerateDecelerateInterpolator()
                scaleYAnimator.duration = 100
                scaleYAnimator.interpolator = AccelerateDecelerateInterpolator()
                scaleXAnimator.start()
                scaleYAnimator.start()
            }
            // Navigation starts right after the animators start and does not wait for them to
            // finish.
            when (it.id) {
                R.id.first_img_layout -> {
                    // The tile's module value is passed to saveHljCurrentParamUrl before the
                    // browser opens. For the HEI_LONG_JIANG flavor, firstValue and secondValue are
                    // the MODULE_ENFORCE_LAW and MODULE_SUPERVISION values set at startup.
                    Data.MultiModule.saveHljCurrentParamUrl(Data.MultiModule.firstValue)
                    Data.MultiModule.goBrowserActivity(this, BrowserActivity::class.java)
                }

                R.id.second_img_layout -> {
                    Data.MultiModule.saveHljCurrentParamUrl(Data.MultiModule.secondValue)
                    Data.MultiModule.goBrowserActivity(this, BrowserActivity::class.java)
                }

                R.id.set_img -> {
                    // The settings icon opens SetMultiUrlActivity without saving any module value.
                    startActivity(Intent(this, SetMultiUrlActivity::class.java))
                }
            }
        }
    }
    override fun getLayoutId(): Int {
        return R.layout.activity_selet_module;
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing FIELD_UPDATE_URL extra falls back to an empty string, so getUpdateInfo2 always
        // receives a non-null URL.
        UpdateHelper.getUpdateInfo2(intent.getStringExtra(SystemInit.FIELD_UPDATE_URL) ?: "", null, this)
    }


}
