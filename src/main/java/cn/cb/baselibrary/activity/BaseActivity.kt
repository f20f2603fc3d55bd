/*
 * Base screen that fixes the creation order for subclasses: the denied-permission dialog is built
 * first, then the layout from getLayoutId is set, the toolbar is wired, and initView, initData and
 * initListener run in that order before the loading dialog is made. Permission handling is a loop.
 * requestPermissions launches one multi-permission request, and a denied result shows the settings
 * dialog instead of calling onPermission. Choosing to authorize opens the app's system settings
 * page, and coming back from it requests again. onPermission is the hook subclasses override to
 * continue once the flow ends.
 */
package cn.cb.baselibrary.activity

import android.Manifest
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.res.ResourcesCompat

import cn.cb.baselibrary.R
import cn.cb.baselibrary.widget.CBLoading

import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.MaterialToolbar
import com.hjq.toast.ToastUtils

abstract class BaseActivity : AppCompatActivity() {

    /**
     * Built once in initDiaLog and reused each time a denied result comes back; the permission
     * callback shows it and the button handlers close it.
     */
    private var mDialog: AlertDialog? = null
    /**
     * Created only at the end of onCreate, so showLoading calls made from initView, initData or
     * initListener find null and do nothing.
     */
    private var mLoadingDialog: CBLoading? = null
    private var barLayout: AppBarLayout? = null
    var toolbar: MaterialToolbar? = null

    /**
     * Registered as a property initializer so it exists before the activity starts, which the
     * activity result API requires.
     */
    private val permissionLauncher: ActivityResultLauncher<Array<String>> =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { permissions ->
            permissions.forEach { permission ->
                Log.e(javaClass.simpleName, "permission : ${permission.key} , access : ${permission.value}")
                //如果用户拒绝过了某个权限，提示用户要启用此权限
                if (!permission.value) {
                    // A denied background-location grant stops the flow only on Android Q and
                    // later; below Q it is skipped and the loop checks the next permission.
                    if (permission.key == Manifest.permission.ACCESS_BACKGROUND_LOCATION) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            mDialog?.show()
                            return@registerForActivityResult
                        }
                    } else {
                        // Any other denial shows the dialog and leaves the lambda at once, so
                        // onPermission is not reached on this path.
                        mDialog?.show()
                        return@registerForActivityResult
                    }
                }
            }
            //权限已申请成功
            onPermission()
        }

    //返回结果码需要使用 ActivityResultContracts.StartActivityForResult()
    private val actionApplicationDetailsSettingsLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            //重新申请权限
            requestPermissions()
        }

    /**
     * ...其他权限
     */
    companion object {
        /**
         * Builds the fixed list of runtime permissions that requestPermissions asks for in a
         * single request.
         */
        fun permissions(): Array<String> {
            val array = arrayOf(
                android.Manifest.permission.CAMERA,//摄像头权限
                android.Manifest.permission.RECORD_AUDIO,//麦克风权限
                android.Manifest.permission.READ_PHONE_STATE,//电话与设备
                android.Manifest.permission.ACCESS_FINE_LOCATION,//精确位置
                android.Manifest.permission.READ_EXTERNAL_STORAGE,//文件读写
                android.Manifest.permission.ACCESS_COARSE_LOCATION,//模糊位置
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE,//文件写
            )
            //后台定位权限需要单独申请
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                array.plus(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
            }
            return array
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must come before any permission result can arrive, because the result callback shows
        // mDialog.
        initDiaLog()
        setContentView(getLayoutId())
        initBarView()
        initView()
        initData()
        initListener()
        mLoadingDialog = CBLoading(this)
    }

    /**
     * 初始化顶部工具栏
     *
     */
    open fun initBarView() {
        // The toolbar title comes from Intent.EXTRA_TITLE; with no extra the title is empty.
        val title = intent.getStringExtra(Intent.EXTRA_TITLE)

        // Both lookups give null when the layout lacks these ids, and every later toolbar use is
        // null-safe, so layouts without a toolbar still load.
        barLayout = findViewById(R.id.toolbar_view)

        toolbar = findViewById(R.id.toolbar)
        toolbar?.title = title ?: ""
        toolbar?.navigationIcon =
            ResourcesCompat.getDrawable(resources, R.drawable.ic_base_back, null)
        toolbar?.apply {
            setNavigationOnClickListener {
                finish()
            }
        }
    }

    /**
     * 实现“结束对话框”的功能。
     */
    protected fun showFinishDialog() {
        val dialog = androidx.appcompat.app.AlertDialog.Builder(this)
            .setTitle(R.string.dialog_prompt).setMessage(R.string.dialog_exit_software)
            .setPositiveButton(R.string.dialog_exit) { _, _ ->
                finish()
            }
            .setNegativeButton(R.string.dialog_cancel, null)
            .show()
        // Buttons are styled after show(), since AlertDialog returns its buttons only once the
        // dialog has been shown.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE)
            .setTextColor(getColor(R.color.textSelected))
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE)
            .setTextColor(getColor(R.color.textDefault))
    }

    /**
     * Called when no denial stops the result loop, and also from the denial dialog's cancel
     * button, so overrides cannot assume every permission was granted.
     */
    open fun onPermission() {
    }

    /**
     * 请求权限
     *
     */
    fun requestPermissions() {
        permissionLauncher.launch(permissions())
    }

    /**
     * 权限被拒绝时的提示对话框
     */
    private fun initDiaLog() {
        val builder: AlertDialog.Builder = AlertDialog.Builder(this)
        builder.setTitle("申请权限")
            .setMessage(getString(R.string.access_failed))
            .setPositiveButton(
                "去授权"
            ) { di, i ->
                mDialog?.run {
                    // Closes the dialog before leaving for settings, so it is not left open behind
                    // the settings page.
                    if (isShowing) {
                        mDialog?.dismiss()
                    }
                }
                //去授权
                val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                intent.data = Uri.fromParts("package", packageName, null)
                // The result arrives at actionApplicationDetailsSettingsLauncher, which requests
                // again whatever the user changed there.
                actionApplicationDetailsSettingsLauncher.launch(intent)
            }
            .setNegativeButton("取消", DialogInterface.OnClickListener { di, i ->
                ToastUtils.show(getString(R.string.access_failed))
                //取消
                onPermission()
            })

        mDialog = builder.create()
        // Together with the key listener, this keeps the dialog open until one of its buttons is
        // pressed.
        mDialog?.setCanceledOnTouchOutside(false)
        mDialog?.setOnKeyListener { di, i, event ->
            //取消权限申请
            ToastUtils.show(getString(R.string.access_failed))
            // Returning true consumes every key event, Back included, so a key press only shows
            // the toast and never closes the dialog.
            true
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Only the permission launcher is unregistered here; the settings launcher stays
        // registered.
        permissionLauncher.unregister()
    }

    /**
     * 全屏dialog
     */
    open fun showLoading() {
        // Each overload forwards to CBLoading and is a no-op while mLoadingDialog is still null.
        mLoadingDialog?.showLoading()
    }

    open fun showLoading(countDownTimer: Int) {
        mLoadingDialog?.showLoading(countDownTimer)
    }

    open fun showLoading(countDownTimer: Int, title: String?) {
        mLoadingDialog?.showLoading(title, countDownTimer)
    }

    open fun showLoading(cancelable: Boolean, countDownTimer: Int) {
        mLoadingDialog?.showLoading(cancelable, countDownTimer)
    }

    open fun showLoading(title: String?) {
        mLoadingDialog?.showLoading(title)
    }

    open fun showLoading(cancelable: Boolean) {
        mLoadingDialog?.showLoading(cancelable)
    }

    open fun dismissLoading() {
        mLoadingDialog?.dismissLoading()
    }


    /**
     * Passed to setContentView in onCreate before initBarView looks up the toolbar ids in that
     * layout.
     */
    abstract fun getLayoutId(): Int

    /**
     * 初始化视图
     */
    abstract fun initView()

    /**
     * 初始化数据
     */
    abstract fun initData()

    /**
     * 初始化监听
     */
    abstract fun initListener()

}
