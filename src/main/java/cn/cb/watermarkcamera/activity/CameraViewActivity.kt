package cn.cb.watermarkcamera.activity

import android.graphics.Bitmap
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

import cn.cb.watermarkcamera.R
import cn.cb.watermarkcamera.widget.CameraSurfaceView

/**
 * desc：拍照、录制界面的视图部分：相机预览、控制按钮、缩放条、对焦框，以及拍摄前后的按钮切换。
 * 点击和缩放条的回调由子类实现。
 */
abstract class CameraViewActivity : AppCompatActivity(), View.OnClickListener,
    SeekBar.OnSeekBarChangeListener {

    lateinit var cameraSurfaceView: CameraSurfaceView

    //闪光灯
    lateinit var ivSplash: ImageView

    //缩放条 0-100
    lateinit var sbScale: SeekBar

    //对焦框
    lateinit var ivFocus: ImageView

    //拍照 1，录像 2
    var operateType: Int = 1

    //水印
    var waterBitmap: Bitmap? = null

    //拍到的照片（合成水印后）
    var photoBitmap: Bitmap? = null

    //是否正在录像
    var isStartRecord: Boolean = false

    private lateinit var ivRecord: ImageView
    private lateinit var tvRecord: TextView

    //闪光灯、切换、滤镜
    private lateinit var llTools: View

    //重拍、确定
    private lateinit var llConfirm: View

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_camera_view)
        cameraSurfaceView = findViewById(R.id.camera_surface_view)
        ivSplash = findViewById(R.id.iv_splash)
        sbScale = findViewById(R.id.sb_scale)
        ivFocus = findViewById(R.id.iv_focus)
        ivRecord = findViewById(R.id.iv_record)
        tvRecord = findViewById(R.id.tv_record)
        llTools = findViewById(R.id.ll_camera_tools)
        llConfirm = findViewById(R.id.ll_camera_confirm)
        intArrayOf(
            R.id.iv_record, R.id.iv_splash, R.id.iv_switch, R.id.iv_filter,
            R.id.camera_btn_remake, R.id.camera_img_back_arrow, R.id.camera_btn_confirm
        ).forEach { findViewById<View>(it).setOnClickListener(this) }
        sbScale.setOnSeekBarChangeListener(this)
    }

    override fun onResume() {
        super.onResume()
        cameraSurfaceView.onResume()
    }

    override fun onPause() {
        cameraSurfaceView.onPause()
        super.onPause()
    }

    /**
     * 按拍照 / 录像设置拍摄按钮
     */
    fun setViewByOptType() {
        if (operateType == 1) {
            ivRecord.setImageResource(R.mipmap.ic_camera_photo)
            tvRecord.setText(R.string.camera_photo)
        } else {
            ivRecord.setImageResource(R.mipmap.ic_camera_video)
            tvRecord.setText(R.string.camera_video)
        }
    }

    /**
     * 点击拍摄后：录像开始时按钮变为停止并隐藏工具；拍完照或录像结束时显示重拍、确定
     */
    fun setView2clickRecord() {
        llTools.visibility = View.GONE
        if (operateType == 2 && isStartRecord) {
            ivRecord.setImageResource(R.mipmap.ic_camera_stop)
            tvRecord.setText(R.string.camera_stop)
        } else {
            ivRecord.visibility = View.GONE
            tvRecord.visibility = View.GONE
            llConfirm.visibility = View.VISIBLE
        }
    }

    /**
     * 还原为拍摄前
     */
    fun resetView() {
        setViewByOptType()
        ivRecord.visibility = View.VISIBLE
        tvRecord.visibility = View.VISIBLE
        llTools.visibility = View.VISIBLE
        llConfirm.visibility = View.GONE
    }
}
