/*
 * Answers a WebView file input by looking at its first accept type. Image and video inputs first
 * wait for a location fix, then launch a watermark camera. The watermark is built from the
 * coordinates and the first address line. Other inputs open the system file chooser, and the
 * callback is kept in uploadFiles. The host must send camera results to activityResult and chooser
 * results to onActivityResultFileChooser, which deliver Uri arrays to the WebView callback. When
 * the accept types are missing, a warning image is written to the cache and returned in place of a
 * file.
 */
package com.solsatro.x5.provide

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.location.Address
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.annotation.RequiresApi
import cn.cb.watermarkcamera.activity.CameraActivity
import com.solsatro.core.location.LocationHelper
import com.solsatro.x5.R
import com.solsatro.x5.user.App
import com.solsatro.x5.utils.BDPUtils
import com.tencent.smtt.sdk.ValueCallback
import com.tencent.smtt.sdk.WebChromeClient
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream

/**
 * WebView 原生通用 input type=file Camera 选择
 * 解析
 */
@RequiresApi(Build.VERSION_CODES.LOLLIPOP)
class BDPValueCallback(
    private val context: Context,
    private var valueCallback: ValueCallback<Array<Uri>>?,
    private val launcher: ActivityResultLauncher<Intent>
) {

    /**
     * Set only by onShowFileChooser and cleared once a result is delivered, so a result that
     * arrives without a pending chooser returns early.
     */
    private var uploadFiles: ValueCallback<Array<Uri>>? = null
    private fun onShowFileChooser(
        filePathCallback: ValueCallback<Array<Uri>>?,
        fileChooserParams: WebChromeClient.FileChooserParams
    ): Boolean {
        uploadFiles = filePathCallback
        // Starts from the WebView's own intent but widens the type to any file and allows only one
        // selection. It tags the intent with CHOOSER_REQUEST under REQUEST_CODE.
        val intent = fileChooserParams.createIntent().apply {
            setType("*/*")
            addCategory(Intent.CATEGORY_OPENABLE)
            putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false)
            putExtra(REQUEST_CODE, CHOOSER_REQUEST)
        }
        launcher.launch(Intent.createChooser(intent, "File Chooser"))
        // Returning true tells the WebView that the callback will be answered later.
        return true
    }

    fun handler(params: WebChromeClient.FileChooserParams?) {
        try {
            val acceptTypes = params?.acceptTypes
            // Null params or an empty accept list go to the catch block, which returns the warning
            // image.
            if (acceptTypes.isNullOrEmpty()) {
                throw Exception("input 标签 accept 属性异常")
            }
            // Only the first accept type counts, compared without case. For example, "Image/png"
            // takes the photo path with request code 1.
            if (acceptTypes[0].startsWith("image", true)) {
                //启动摄像头
                getAddress(1)
            } else if (acceptTypes[0].startsWith("video", true)) {
                //启动录像
                getAddress(2)
            } else {
                //选择文件
                onShowFileChooser(valueCallback, params!!)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            // The PNG is named after the exception message, so a message "x" becomes "x.png" in
            // the external cache dir. Its Uri is handed back as if chosen.
            val bitmap = BitmapFactory.decodeResource(context.resources, R.mipmap.ic_warning)
            val imgFile = File(context.externalCacheDir, "${e.message}.png")
            val bos = BufferedOutputStream(FileOutputStream(imgFile))
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos)
            bos.flush()
            bos.close()
            val arr = arrayOf(Uri.fromFile(imgFile))
            valueCallback?.onReceiveValue(arr)
        }
    }

    companion object {
        /**
         * Put under REQUEST_CODE on chooser intents to tell them apart from camera launches.
         */
        const val CHOOSER_REQUEST = 51

        const val REQUEST_CODE = "requestCode"
    }

    // 拍照/录像前先取得当前定位地址
    private fun getAddress(requestCode: Int) {
        val helper = LocationHelper.getInstance()
        // Captured by the listener as a once-guard: after one fix yields a non-null address, later
        // fixes return early and the camera is not launched again.
        var address: Address? = null
        helper.create(context, where@ {
            if (address != null)
                return@where

            address = helper.getAddress(context = context)
            helper.run {
                //一秒后移除定位监听
                val handler = Handler(Looper.getMainLooper())
                // Removing the listener is delayed 1000 ms rather than done inside the callback.
                handler.postDelayed({
                    removeListener()
                }, 1000)
            }
            // The first address line becomes the watermark text; a null address is passed on as an
            // empty string.
            takeCamera(requestCode, it.latitude, it.longitude, address?.getAddressLine(0))
        })
        helper.requestLocation()
    }

    fun takeCamera(
        requestCode: Int,
        lat: Double,
        lng: Double,
        address: String?
    ) {
        try {
            // With a non-Activity context nothing is launched and the WebView callback is not
            // answered.
            if (context is Activity) {
                if (!BDPUtils.checkVideoPermission(context)) {
                    throw Exception("暂无 摄像头或录音 权限")
                }
                val intent = Intent(context, CameraActivity::class.java).apply {
                    putExtra(
                        "bitmap",
                        BDPUtils.getWatermarkView(
                            context = context,
                            lng = lng.toString(),
                            lat = lat.toString(),
                            address = address ?: ""
                        )
                    )
                    // Combines the flags so the watermark is placed at the bottom left.
                    putExtra("gravity", Gravity.BOTTOM or Gravity.LEFT)   //水印停留在 左下角
                    putExtra("outPath", App.galleryDir)
                    putExtra("resolution", 720)
                    putExtra(REQUEST_CODE, requestCode)
                    // Request code 1 (photo) or 2 (video) travels in the intent, but both launches
                    // are tagged with the takePhoto handler name.
                    putExtra(INTENT_HANDLER, JS_NAME_TAKE_PHOTO)
                }
                launcher.launch(intent)
            }
        } catch (e: Throwable) {
            // This runs in the location callback, where nothing catches it: the page is told that
            // no file was chosen.
            e.printStackTrace()
            cancel()
        }
    }

    fun activityResult(result: ActivityResult) {
        // FileOperate2Js receives the path first. A missing path becomes "" before it is wrapped
        // as a file Uri.
        FileOperate2Js.cameraFile(result.data?.getStringExtra("fileOutPath"), context)
        val extra = result.data?.getStringExtra("fileOutPath")?:""
        val array = arrayOf(Uri.fromFile(File(extra)))
        try {
            // 延时一秒后回传拍摄的文件
            Handler(Looper.getMainLooper()).postDelayed({
                valueCallback?.onReceiveValue(array)
            }, 1000)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun cancel() {
        try {
            // Passing null tells the WebView the selection was cancelled, which ends its pending
            // file request.
            valueCallback?.onReceiveValue(null)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun onActivityResultFileChooser(result: ActivityResult) {
        val callback = uploadFiles ?: return
        var results: Array<Uri> = arrayOf()
        val dataString = result.data?.dataString
        val clipData = result.data?.clipData
        // Multi-item results are read from clipData. If dataString is also set, it replaces them,
        // so two clip items plus a data string deliver one Uri. With neither, an empty array is
        // delivered.
        if (clipData != null) {
            val len = clipData.itemCount
            results = Array(len) { Uri.EMPTY }
            for (i in 0 until len) {
                results[i] = clipData.getItemAt(i).uri
            }
        }
        if (dataString != null)
            results = arrayOf(Uri.parse(dataString))
        callback.onReceiveValue(results)
        uploadFiles = null
    }
}
