/*
 * Runs a watermark camera screen that takes either a photo or a video, chosen by the launch
 * extras, and returns the resulting file path to the caller. For a photo, takePhoto delivers JPEG
 * data to pictureCallback, which rotates landscape images, draws the scaled watermark onto a copy
 * and keeps it in photoBitmap until confirm writes it to disk. For a video, clickRecord builds a
 * MediaEncodeManager around a VideoEncodeRender that shares the preview's texture and EGL context,
 * then starts encoding and AudioCapture. Once the muxer reports type 1, a PCM listener is
 * installed that feeds microphone buffers to the encoder. Pinch gestures and the seek bar both
 * drive camera zoom.
 */
package cn.cb.watermarkcamera.activity

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.hardware.Camera
import android.media.MediaFormat
import android.media.MediaMuxer
import android.opengl.GLSurfaceView
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Gravity
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import android.widget.SeekBar

import cn.cb.watermarkcamera.R
import cn.cb.watermarkcamera.codec.MediaEncodeManager
import cn.cb.watermarkcamera.codec.MediaMuxerChangeListener
import cn.cb.watermarkcamera.codec.VideoEncodeRender
import cn.cb.watermarkcamera.provide.MediaCodecConstant
import cn.cb.watermarkcamera.record.AudioCapture
import cn.cb.watermarkcamera.scale.ScaleGesture
import cn.cb.watermarkcamera.utils.AlphaAnimationUtils
import cn.cb.watermarkcamera.utils.ByteUtils
import cn.cb.watermarkcamera.utils.DisplayUtils
import cn.cb.watermarkcamera.utils.GravityUtils
import cn.cb.watermarkcamera.widget.Watermark

import com.hjq.toast.ToastUtils

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * desc：CameraActivity 拍照 录制界面
 */
class CameraActivity : CameraViewActivity(), MediaMuxerChangeListener, ScaleGesture.ScaleGestureListener {

    //分辨率
    private var resolution: Int = 0

    //水印位置
    private var gravity: Int = 0

    //拍照、录像文件夹
    private lateinit var folderOutPath: String

    //视频拍摄时的时长
    private var videoTime: Int = 0

    //拍照、录像文件路径
    private lateinit var fileOutPath: String

    /**
     * Created once in initCameraParameter and reused for every recording; clickRecord starts it
     * and stops it together with the encoder.
     */
    private var audioCapture: AudioCapture? = null

    //其他摄像头
    private var isSwitchCamera: Boolean = false

    //是否开启闪光灯
    private var isFlashOpen: Boolean = false

    //滤镜类型
    private var filterType: Int = 0

    //防抖动  短时间内不进行连续点击
    private var lastClickTime: Long = 0

    /**
     * Replaced by a new instance each time recording starts in initMediaCodec, so it stays null
     * until the first recording.
     */
    private var mediaEncodeManager: MediaEncodeManager? = null

    /**
     * Used only to post the delayed decibel log from the audio callback onto the main thread.
     */
    private val calcDecibel: Handler = Handler(Looper.getMainLooper())

    //是否触摸到了SeekBar上面
    private var isSeekBarOnTouch: Boolean = false

    //缩放手势
    private var scaleGestureDetector: ScaleGestureDetector? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        //初始化相关参数
        initIntentCameraParameter()
        // Must run after initIntentCameraParameter, because it reads the watermark, gravity and
        // resolution that the extras set there.
        initCameraParameter()
        //实例化缩放手势
        scaleGestureDetector = ScaleGestureDetector(this, ScaleGesture(this))
    }

    /**
     * 初始化页面数据
     */
    private fun initIntentCameraParameter() {
        //intent校验
        if (intent == null) {
            ToastUtils.show("无法获取参数！！！")
            finish()
            return
        }
        //录制还是拍照
        operateType = intent.getIntExtra("requestCode", 2)
        //水印位置
        gravity = intent.getIntExtra("gravity", Gravity.TOP or Gravity.LEFT)
        //文件夹
        folderOutPath = intent.getStringExtra("outPath").toString()
        //分辨率
        resolution = intent.getIntExtra("resolution", 720)
        //水印bitmap  不一定可以获取到值，看传递方式
        intent.getByteArrayExtra("bitmap")?.let {
            // The watermark is set only when the extra carries bytes; otherwise waterBitmap keeps
            // its previous value, which both the photo and the video paths read.
            waterBitmap = BitmapFactory.decodeByteArray(it, 0, it.size)
        }
        //显示水印
        setViewByOptType()
    }


    /**
     * 初始化参数
     */
    private fun initCameraParameter() {
        // Gives the preview the same watermark and gravity that are later composited into photos
        // and passed to the video renderer.
        cameraSurfaceView.setWatermark(waterBitmap, gravity)
        cameraSurfaceView.setResolution(resolution)
        audioCapture = AudioCapture()
    }

    /**
     * Clicks arriving within 1000 ms of the last accepted click are dropped. For example, with the
     * last accepted click at 5000, a click at 5600 gives 600 < 1000 and is ignored, while one at
     * 6000 is accepted and becomes the new reference.
     */
    override fun onClick(v: View?) {
        //如果短时间内快速连点按钮  不响应
        if (System.currentTimeMillis() - lastClickTime < 1000)
            return
        lastClickTime = System.currentTimeMillis()
        when (v?.id) {
            //视频录制 或拍照
            R.id.iv_record -> clickRecord()
            //打开关闭闪光灯
            R.id.iv_splash -> clickSplash()
            // 前后摄像头切换
            R.id.iv_switch -> clickSwitch()
            //滤镜切换
            R.id.iv_filter -> clickFilter()
            //重新录制或照片重拍
            R.id.camera_btn_remake -> clickRemake()
            //返回键
            R.id.camera_img_back_arrow -> finish()
            //确定保存
            R.id.camera_btn_confirm -> clickConfirm()
        }
    }

    /**
     * 重新拍摄或录制
     */
    private fun clickRemake() {
        //拍照
        if (operateType == 1) {
            //释放bitmap
            photoBitmap?.let {
                if (!it.isRecycled) {
                    it.recycle()
                    photoBitmap = null
                }
            }
        } else {
            //删除视频文件
            val file = File(fileOutPath)
            // fileOutPath was set by generateOutputFile when this recording started, so only the
            // most recent video is removed before the camera restarts.
            if (file.exists())
                file.delete()
        }
        //重新打开摄像头
        cameraSurfaceView.restartCamera()
        //页面还原
        resetView()
    }

    /**
     * 确认并关闭页面
     */
    private fun clickConfirm() {
        //拍照  则保存到本地
        if (operateType == 1) {
            // save writes photoBitmap to a new timestamped file and updates fileOutPath, so the
            // path returned below is the image; for video, fileOutPath already holds the
            // recording.
            save()
        }
        //返回结果
        intent.putExtra("fileOutPath", fileOutPath)
        intent.putExtra("videoTime", videoTime)
        // The launching intent is reused as the result data, so its original extras are returned
        // along with the two new ones.
        setResult(RESULT_OK, intent)
        finish()
    }

    /**
     * 滤镜
     */
    private fun clickFilter() {
        // Toggles between filter type 1 with the three weights, labelled black and white, and type
        // 0 with zero weights for no filter; setRenderAttr applies either choice to the preview.
        if (filterType == 0) {
            //黑白
            filterType = 1
            setRenderAttr(1, floatArrayOf(0.213f, 0.715f, 0.072f))
        } else {
            //无滤镜
            filterType = 0
            setRenderAttr(0, floatArrayOf(0.0f, 0.0f, 0.0f))
        }
    }

    /**
     * 前后摄像头切换
     */
    private fun clickSwitch() {
        //前置
        if (!isSwitchCamera) {
            // The flash button is hidden while the front camera is in use and shown again for the
            // back camera.
            ivSplash.visibility = View.GONE
            cameraSurfaceView.switchCamera(true)
            isSwitchCamera = true
        } else {
            //后置
            ivSplash.visibility = View.VISIBLE
            cameraSurfaceView.switchCamera(false)
            isSwitchCamera = false
        }
    }

    /**
     * 闪光灯  常亮、开启切换
     */
    private fun clickSplash() {
        // Alternates between torch mode, which keeps the light on continuously, and FLASH_MODE_ON,
        // which fires only during capture; the icon follows isFlashOpen.
        if (!isFlashOpen) {
            cameraSurfaceView.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH)
            isFlashOpen = true
            ivSplash.setImageResource(R.mipmap.ic_splash_on)
        } else {
            cameraSurfaceView.setFlashMode(Camera.Parameters.FLASH_MODE_ON)
            isFlashOpen = false
            ivSplash.setImageResource(R.mipmap.ic_splash_off)
        }
    }

    /**
     * 视频录制 或拍照
     */
    private fun clickRecord() {
        //拍照
        if (operateType == 1) {
            // The result arrives asynchronously in pictureCallback, which switches the view once
            // the photo is composed.
            cameraSurfaceView.takePhoto(pictureCallback)
        } else {
            //录制
            if (!isStartRecord) {
                //初始化编码器,开始编码
                initMediaCodec()
                // The encoder starts before audio capture, but PCM buffers only reach it after the
                // muxer reports start and setPcmRecordListener installs the listener.
                mediaEncodeManager!!.startEncode()
                //开始录音
                audioCapture!!.start()
                isStartRecord = true
            } else {
                // The flag is cleared before the encoder, audio and preview are stopped; the
                // preview stays stopped until clickRemake restarts the camera.
                isStartRecord = false
                //结束编码
                mediaEncodeManager!!.stopEncode()
                //停止录音
                audioCapture!!.stop()
                //停止预览
                cameraSurfaceView.stopPreview()
            }
            //切换类型
            setView2clickRecord()
        }
    }

    /**
     * 拍照并生成bitmap
     */
    private val pictureCallback: Camera.PictureCallback =
        Camera.PictureCallback { data, camera ->
            //无数据直接返回
            if (data == null) {
                return@PictureCallback
            }
            //options参数用于控制decode参数形式的文件，比如控制图片的输出大小等
            val options = BitmapFactory.Options()
            var bmp = BitmapFactory.decodeByteArray(data, 0, data.size, options)
            // Landscape data (width > height) is rotated 90 degrees into a new bitmap, so a
            // 4000x3000 image becomes 3000x4000; portrait data is decoded again without options.
            if (bmp.width > bmp.height) {
                //应该使用Matrix对图片进行处理，使用Matrix需要重新生产一个bitmap对象，这个bitmap就占一份内存
                //进行图片的裁剪、旋转、平移、缩放、错切等操作的时候，可以通过创建矩阵来实现，当然这需要一定的
                //矩阵的基础知识。其实所有图片操作的本质就是线性代数的矩阵乘法计算。
                val matrix = Matrix()
                val baos = ByteArrayOutputStream()
                bmp.compress(Bitmap.CompressFormat.JPEG, 100, baos)
                matrix.postRotate(90f)
                bmp = Bitmap.createBitmap(
                    bmp,
                    0,
                    0,
                    bmp.width,
                    bmp.height,
                    matrix,
                    true
                )
            } else {
                //BitmapFactory工厂类，可以从文件、流、字节数组等创建Bitmap对象
                bmp = BitmapFactory.decodeByteArray(data, 0, data.size)
            }
            //将修改后的图片赋值给成员图片
            photoBitmap = bmp
            if (photoBitmap == null) return@PictureCallback
            //合成水印
            val newBitmap = Bitmap.createBitmap(
                photoBitmap!!.width,
                photoBitmap!!.height,
                Bitmap.Config.ARGB_8888
            )
            val canvas = Canvas(newBitmap)
            //参数用于发生画图的时候画笔的设置
            val paint = Paint(Paint.ANTI_ALIAS_FLAG)
            //参数二三表示 绘制的位置
            canvas.drawBitmap(photoBitmap!!, 0f, 0f, paint)
            //缩放水印
            val scale =
                photoBitmap!!.width * 1f / DisplayUtils.getScreenWidth(this@CameraActivity)
            // The watermark scale is the photo width divided by the screen width. For example, a
            // 3000 px photo on a 1080 px screen gives about 2.78, so the watermark covers the same
            // share of the photo as it does of the preview.
            val targetWater = Watermark.bitmapScale(waterBitmap!!, scale)
            //更新位置坐标  需要targetWater对象，所以放在最后
            val locationOffsetF: FloatArray =
                GravityUtils.getPicWaterData(photoBitmap!!, targetWater, 0, gravity)
            // GravityUtils returns the x offset in index 0 and the y offset in index 1 for the
            // requested gravity.
            canvas.drawBitmap(
                targetWater, locationOffsetF[0], locationOffsetF[1], paint
            )
            //释放缩放后的水印
            targetWater.recycle()
            // From here on photoBitmap holds the composited copy, and save compresses this copy.
            photoBitmap = newBitmap
            //切换视图
            setView2clickRecord()
        }

    /**
     * 进度变化
     *
     * @param seekBar  SeekBar
     * @param progress 当前进度
     * @param fromUser 是否来自用户
     */
    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
        // Zoom follows the bar only while the user drags it, so progress set in zoomLarge and
        // zoomLittle does not feed back into setZoomValue. Dragging to 0 hides the bar.
        if (isSeekBarOnTouch) {
            cameraSurfaceView.setZoomValue(progress)
            if (progress == 0) {
                seekBar?.visibility = View.GONE
            }
        }
    }

    /**
     * 开始触摸
     *
     * @param seekBar SeekBar
     */
    override fun onStartTrackingTouch(seekBar: SeekBar?) {
        isSeekBarOnTouch = true
    }

    /**
     * 停止触摸
     *
     * @param seekBar SeekBar
     */
    override fun onStopTrackingTouch(seekBar: SeekBar?) {
        isSeekBarOnTouch = false
        // Fades the focus icon once the drag ends, with 2000 as the duration argument.
        AlphaAnimationUtils().setHideAnimation(ivFocus, 2000)
    }

    /**
     * 保存到本地
     */
    private fun save() {
        //进入方法前判断结果和状态均无法生产新的bitmap
        if (photoBitmap == null || photoBitmap!!.isRecycled)
            return
        try {
            // The file name comes from generateOutputFile, which also updates fileOutPath. The
            // JPEG is written at quality 80, and the bitmap is then recycled and cleared, so a
            // second call returns at the guard above.
            FileOutputStream(generateOutputFile()).use { fos ->
                photoBitmap?.compress(Bitmap.CompressFormat.JPEG, 80, fos)
                fos.flush()
                fos.close()
                //释放bitmap
                photoBitmap?.recycle()
                photoBitmap = null
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * 设置不同滤镜对应的属性
     */
    private fun setRenderAttr(type: Int, color: FloatArray) {
        cameraSurfaceView.setType(type)
        cameraSurfaceView.setColor(color)
        // Asks the surface to redraw so the new type and color show on the preview.
        cameraSurfaceView.requestRender()
    }

    /**
     * 生成拍摄视频的文件路径
     */
    private fun generateOutputFile(): String {
        val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.CHINA).format(Date())
        // operateType 1 produces IMG_<timestamp>.jpg; any other value produces
        // VID_<timestamp>.mp4. The timestamp has second resolution.
        val fileName = if (operateType == 1) {
            "IMG_$timeStamp.jpg"
        } else {
            "VID_$timeStamp.mp4"
        }
        // Besides returning the path, this updates the field that clickRemake deletes and
        // clickConfirm returns.
        fileOutPath = File(folderOutPath, fileName).absolutePath
        return fileOutPath
    }

    /**
     * 初始化编码器
     */
    private fun initMediaCodec() {
        //生成录像文件路径
        val path = generateOutputFile()
        //生成视频流 => 根据预览的尺寸设置宽高
        val width = cameraSurfaceView.getCameraPreviewHeight()
        // Width and height are the preview size swapped, so a 1280x720 preview records a 720-wide,
        // 1280-high video.
        val height = cameraSurfaceView.getCameraPreviewWidth()
        //创建渲染器
        val videoEncodeRender = VideoEncodeRender(
            this,
            cameraSurfaceView.getTextureId(),
            cameraSurfaceView.getType(), cameraSurfaceView.getColor(),
            waterBitmap, gravity
        )
        // The renderer takes the preview texture and the current filter type and color, so the
        // recording uses whatever filter is active when recording starts.
        mediaEncodeManager = MediaEncodeManager(videoEncodeRender)
        //初始化MediaCodec
        mediaEncodeManager!!.initMediaCodec(
            path,//文件路径
            MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4,
            MediaFormat.MIMETYPE_AUDIO_AAC,//音频类型
            AudioCapture.SAMPLE_RATE,//音频采样率
            2,//音频声道
            16,//采样位数
            MediaFormat.MIMETYPE_VIDEO_AVC, //视频类型
            width,//视频宽（相机预览的高度）
            height   //视频高（相机预览的宽度）
        )
        //初始化编码线程
        mediaEncodeManager!!.initThread(this, cameraSurfaceView.getEglContext(), GLSurfaceView.RENDERMODE_CONTINUOUSLY)
    }

    /**
     * PCM数据回调
     */
    private fun setPcmRecordListener() {
        //首先判断原来是否设置过（代码操作细节，可忽略）
        if (audioCapture!!.captureListener == null) {
            // Installed only once for the activity's AudioCapture. The lambda reads
            // mediaEncodeManager each time it is called, so later recordings feed their own new
            // encoder.
            audioCapture!!.setCaptureListener { buffer, size ->
                if (MediaCodecConstant.audioStop || MediaCodecConstant.videoStop) {
                    // Buffers are dropped once either the audio or the video side is flagged as
                    // stopped.
                    return@setCaptureListener
                }
                //传递到编码器
                mediaEncodeManager!!.setPcmSource(buffer, size)
                // Each buffer posts a decibel log 200 ms later on the main thread, computed by
                // ByteUtils from the same buffer and size.
                calcDecibel.postDelayed({
                    Log.d(
                        "CameraActivity.class",
                        "calcDecibelLevel: 分贝值 = " + ByteUtils.calcDecibelValue(buffer, size)
                    )
                }, 200)
            }
        }
    }

    /**
     * 录制视频回调
     */
    override fun onMediaMuxerChangeListener(type: Int) {
        // Only type 1 (recording started) is handled; it hooks up the audio feed.
        if (type == 1) {
            Log.d("CameraActivity.class", "onMediaMuxerChangeListener --- 视频录制开始了")
            setPcmRecordListener()
        }
    }

    /**
     * 视频录制时长
     */
    override fun onMediaInfoListener(time: Int) {
        Log.d("CameraActivity.class", "视频录制时长 --- $time")
        // Kept so that clickConfirm can return the duration as the videoTime extra.
        videoTime = time
    }

    /**
     * 放大
     */
    override fun zoomLarge() {
        // zoomLarge passes 1 and zoomLittle passes 2. A returned value above 100 leaves the bar
        // unchanged, and a hidden bar is shown before its progress is set.
        val value = cameraSurfaceView.getZoomValue(1)
        if (value > 100) return
        if (sbScale.visibility == View.GONE) {
            sbScale.visibility = View.VISIBLE
        }
        sbScale.progress = value
    }

    /**
     * 缩小
     */
    override fun zoomLittle() {
        val value = cameraSurfaceView.getZoomValue(2)
        // At 1 or below, the bar is hidden instead of being updated.
        if (value <= 1) {
            sbScale.visibility = View.GONE
            return
        }
        sbScale.progress = value
    }

    /**
     * 放大或缩小是否结束
     */
    override fun zoomEnd() {
        // The focus icon fades unless the SeekBar is being touched when the pinch ends.
        if (isSeekBarOnTouch) return
        // When a pinch ends while the bar is not being touched, the focus icon fades, just as it
        // does after a drag.
        AlphaAnimationUtils().setHideAnimation(ivFocus, 2000)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Two or more pointers go to the scale detector. A single touch only moves the focus icon
        // to the touch point, shows it and starts its fade.
        if (event.pointerCount >= 2) {
            scaleGestureDetector!!.onTouchEvent(event)
        } else {
            ivFocus.x = event.x
            ivFocus.y = event.y
            ivFocus.visibility = View.VISIBLE
            AlphaAnimationUtils().setHideAnimation(ivFocus, 2000)
        }
        return true
    }

    override fun onDestroy() {
        // Stops the encoder, audio and preview whether or not a recording is running; the safe
        // calls cover a recorder that was never created.
        isStartRecord = false
        mediaEncodeManager?.stopEncode()
        audioCapture?.stop()
        cameraSurfaceView.stopPreview()
        super.onDestroy()
    }

}
