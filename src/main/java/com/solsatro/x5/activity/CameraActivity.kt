/*
 * Shows a front camera preview on a SurfaceView and passes at most one preview frame per second,
 * as a Base64 JPEG string, to a listener held in the companion. The camera is opened in
 * surfaceCreated and released in surfaceDestroyed. onPreviewFrame runs for each frame while the
 * callback is set. A CurrentHandingBroadcast message ends the activity with RESULT_OK, and the
 * receiver is unregistered in onDestroy.
 */
package com.solsatro.x5.activity

import android.graphics.ImageFormat
import android.graphics.Rect
import android.graphics.YuvImage
import android.hardware.Camera
import android.os.Bundle
import android.util.Base64
import android.view.SurfaceHolder
import android.view.SurfaceView

import cn.cb.baselibrary.activity.BaseActivity

import com.alibaba.fastjson.JSONObject
import com.hjq.toast.ToastUtils
import com.solsatro.core.broadcast.CurrentHandingBroadcast
import com.solsatro.x5.R

import java.io.ByteArrayOutputStream

/**
 * desc：人脸识别界面 前置摄像头预览，预览帧每秒最多一帧以Base64 JPEG交给监听
 */
class CameraActivity : BaseActivity(), SurfaceHolder.Callback, Camera.PreviewCallback {

    private var mCamera: Camera? = null

    //上次交出预览帧的时间
    private var lastFrameTime: Long = 0

    interface OnFaceDataListener {
        fun onDataChanged(faceData: String)
    }

    companion object {
        /**
         * The listener is static, so it can be set before the activity starts; it stays referenced
         * until it is replaced or set to null.
         */
        private var onFaceDataListener: OnFaceDataListener? = null

        fun setOnFaceDataListener(listener: OnFaceDataListener?) {
            onFaceDataListener = listener
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        //页面发来人脸动作状态时结束此页面
        CurrentHandingBroadcast.register(this, object : CurrentHandingBroadcast.BRPostman() {
            override fun onMessage(jsonObject: JSONObject) {
                super.onMessage(jsonObject)
                // The launching intent is returned unchanged as the result data.
                setResult(RESULT_OK, intent)
                finish()
            }
        })
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_face_camera
    }

    override fun initView() {
        findViewById<SurfaceView>(R.id.face_surface_view).holder.addCallback(this)
    }

    override fun initData() {

    }

    override fun initListener() {

    }

    override fun surfaceCreated(holder: SurfaceHolder) {
        //打开前置摄像头
        val info = Camera.CameraInfo()
        // getCameraInfo refills info on each call, so after a match info describes the chosen
        // camera. If no camera faces front, camera 0 is opened while info still holds the last
        // camera scanned.
        val cameraId = (0 until Camera.getNumberOfCameras()).firstOrNull {
            Camera.getCameraInfo(it, info)
            info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT
        } ?: 0
        try {
            mCamera = Camera.open(cameraId).apply {
                //按竖屏校正前置摄像头的预览方向
                setDisplayOrientation((360 - info.orientation % 360) % 360)
                setPreviewDisplay(holder)
                // The callback and display are attached before startPreview, so frames reach
                // onPreviewFrame from the first one.
                setPreviewCallback(this@CameraActivity)
                startPreview()
            }
        } catch (e: Exception) {
            e.printStackTrace()
            ToastUtils.show("无法打开摄像头")
        }
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
    }

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        // The frame callback is removed first, so no frame is delivered while the camera stops and
        // releases.
        mCamera?.setPreviewCallback(null)
        mCamera?.stopPreview()
        mCamera?.release()
        mCamera = null
    }

    override fun onPreviewFrame(data: ByteArray, camera: Camera) {
        //每秒最多交出一帧
        if (System.currentTimeMillis() - lastFrameTime < 1000) return
        lastFrameTime = System.currentTimeMillis()
        // The preview data is taken as NV21, the default preview format, at the current preview
        // size. The whole frame is compressed at quality 80.
        val size = camera.parameters.previewSize
        val out = ByteArrayOutputStream()
        YuvImage(data, ImageFormat.NV21, size.width, size.height, null)
            .compressToJpeg(Rect(0, 0, size.width, size.height), 80, out)
        // NO_WRAP keeps the Base64 text on one line, without newlines.
        onFaceDataListener?.onDataChanged(Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP))
    }

    override fun onDestroy() {
        CurrentHandingBroadcast.unregister(this)
        super.onDestroy()
    }
}
