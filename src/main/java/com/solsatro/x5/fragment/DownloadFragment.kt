/*
 * A fragment that shows a file's icon, name and size, and either downloads the file over HTTP into
 * the external cache or opens a file already in the cache or gallery directory. Download callbacks
 * only wrap their data in Messages for a main-looper Handler, which updates the views, so initView
 * must have bound the lateinit views before any download starts. On success, the path is written
 * into mActionData under "filePath", where openOther reads it, and is passed to the hosting
 * DownloadOpenActivity.
 */
package com.solsatro.x5.fragment

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import cn.cb.baselibrary.net.ktokhttp3.IOkCallback
import cn.cb.baselibrary.net.ktokhttp3.OkDownloadCallback
import cn.cb.baselibrary.net.ktokhttp3.OkHttpHelper
import cn.cb.baselibrary.utils.FileUtilsEx
import cn.cb.baselibrary.utils.LogHelper
import com.alibaba.fastjson.JSONObject
import com.solsatro.x5.R
import com.solsatro.x5.activity.DownloadOpenActivity
import com.solsatro.x5.user.App
import com.solsatro.x5.utils.FileType
import com.solsatro.x5.utils.OpenFileUtil
import com.google.android.material.button.MaterialButton
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.progressindicator.CircularProgressIndicator
import java.io.File

private const val ARG_ACTION_DATA = "actionData"
/**
 * The three values are Message.what codes that let the handler tell the callback kinds apart.
 */
private const val DOWNLOAD_FILE_INFO = 2
private const val DOWNLOAD_FINISH = 1
private const val DOWNLOAD_PROGRESS = 3

class DownloadFragment : Fragment() {
    private var mActionData: JSONObject? = null
    /**
     * All view updates from the download happen here on the main thread; returning true marks
     * every message as handled.
     */
    private val handler = Handler(Looper.getMainLooper()) { msg ->
        if (msg.what == DOWNLOAD_FINISH) {
            val response = msg.obj as IOkCallback.OkResponse
            if (response.isSuccessful) {
                downloadSuccess(response.response.toString())
            } else {
                downloadError(response.response.toString())
            }
        } else if (msg.what == DOWNLOAD_FILE_INFO) {
            // A message without an info map or without a fileName is dropped.
            val obj = msg.obj as? HashMap<String, Any?> ?: return@Handler true
            val fileName: String = obj["fileName"]?.toString() ?: return@Handler true
            // A contentLength of -1 means the length is unknown; toString().toLong() reads the
            // boxed number back.
            val contentLength: Long = obj.getOrDefault("contentLength", -1).toString().toLong()
            if (fileName.isNotBlank()) {
                fileNameTv.text = fileName
                icon.setImageResource(FileType.getResIdByFileName(fileName))
            }
            // For an unknown length the indicator is shown as an indeterminate spinner with max 0.
            // For a known length it is shown on a 0..100 percent scale, and it is hidden while its
            // mode changes.
            progress.hide()
            progress.isIndeterminate = contentLength < 0
            progress.max = if (contentLength < 0) 0 else 100
            progress.show()
            // Only a positive length replaces the label, so a length of 0 or -1 keeps the size
            // taken from actionData.
            if (contentLength > 0) setFileSize(contentLength) // 设置文件大小标签
        } else if (msg.what == DOWNLOAD_PROGRESS) {
            val process = msg.obj as HashMap<String, Any?>
            val downloaded: Long = process.getOrDefault("downloaded", 0).toString().toLong()
            val tip = String.format("正在接收文件 %s", FileUtilsEx.formatSize(downloaded))
            downloadMsg.text = tip
            // ratio is a fraction, so 0.375 becomes 37.5 and sets progress to 37.
            val ratio: Double = process.getOrDefault("ratio", 0.0).toString().toDouble() * 100
            if (ratio > 0) progress.setProgress(ratio.toInt(), true)
            if (ratio >= 100) {
                downloadMsg.text = "下载完成，等待文件加载。"
            }
        }
        true
    }
    private lateinit var progress: CircularProgressIndicator
    private lateinit var downloadMsg: TextView
    private lateinit var fileNameTv: TextView
    private lateinit var fileSizeTv: TextView
    private lateinit var otherOpen: MaterialButton
    private lateinit var icon: ImageView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The arguments come from newInstance, where the JSONObject was stored as a serializable
        // Map.
        if (arguments != null) {
            val actionData: Map<String, Any?> =
                requireArguments().getSerializable(ARG_ACTION_DATA) as Map<String, Any?>
            mActionData = JSONObject(actionData)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_download, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initView(view) // 初始化视图
        val actionType = mActionData?.getString("actionType")
        // openNetFile resolves fileName inside the external cache. An existing file asks the user
        // how to open it; otherwise the file is downloaded.
        if (actionType == "openNetFile") {
            val absolutePath: String = context?.externalCacheDir?.absolutePath + "/"
            val filePath = absolutePath + mActionData?.getString("fileName")
            val file = File(filePath)
            // This rejects names such as "../x.pdf" that resolve outside the cache directory.
            if (!isInsideDir(absolutePath, file)) {
                LogHelper.e("DownloadFragment", "fileName is outside of the cache directory")
                return
            }
            if (file.exists()) {
                downloadMsg.visibility = View.GONE
                progress.visibility = View.GONE
                showChoose(filePath)
            } else {
                downloadOpen(filePath)
            }
        } else if (actionType == "openLocalFile") {
            // openLocalFile only reports files that already exist in the gallery directory; a
            // missing file leaves the screen as initView set it.
            val localDir = App.galleryDir + "/"
            val filePath = localDir + mActionData?.getString("fileName")
            downloadMsg.visibility = View.GONE
            progress.visibility = View.GONE
            val file = File(filePath)
            if (!isInsideDir(localDir, file)) {
                LogHelper.e("DownloadFragment", "fileName is outside of the gallery directory")
                return
            }
            if (file.exists()) {
                downloadSuccess(filePath)
            }
        } else {
            LogHelper.e("DownloadFragment", "actionType is null or empty")
        }
    }

    private fun showChoose(filePath: String) {

        // The positive button deletes the cached copy and downloads again, and the negative one
        // opens the cached copy. setCancelable(false) forces one of the two choices.
        val builder = MaterialAlertDialogBuilder(requireContext())
        builder.setTitle("提示")
        builder.setMessage("发现本地有对应的缓存文件，请确认以何种方式打开？")
        builder.setPositiveButton("服务器下载") { dialog, which ->
            File(filePath).delete()
            downloadOpen(filePath)
        }
        builder.setNegativeButton("从缓存打开") { dialog, which ->
            downloadSuccess(filePath)
        }
        builder.show().setCancelable(false)
    }

    private fun downloadOpen(filePath: String) {
        // These views are made visible again because the cached-file path may have hidden them;
        // url and headers are read from actionData.
        downloadMsg.visibility = View.VISIBLE
        progress.visibility = View.VISIBLE
        if (mActionData != null) {
            val url = mActionData!!.getString("url")
            val headers = mActionData!!.getJSONObject("headers")
            downloadFile(url, headers, filePath)
        }
    }

    /**
     * Views are bound and otherOpen stays hidden until a success, and the name, icon and size are
     * preset from actionData, with a missing fileSize shown as 0.
     */
    private fun initView(view: View) {
        icon = view.findViewById(R.id.download_icon)
        fileNameTv = view.findViewById(R.id.download_file_name)
        fileSizeTv = view.findViewById(R.id.download_file_info)
        downloadMsg = view.findViewById(R.id.download_msg)
        progress = view.findViewById(R.id.download_progress)
        otherOpen = view.findViewById(R.id.download_other_open)
        otherOpen.visibility = View.GONE
        otherOpen.setOnClickListener { view -> openOther() }

        val fileName = mActionData?.getString("fileName") ?: ""
        icon.setImageResource(FileType.getResIdByFileName(fileName))
        fileNameTv.text = fileName
        val fileSize: Long = mActionData?.getLong("fileSize") ?: 0L
        setFileSize(fileSize)
    }

    private fun openOther() {
        // filePath exists only after downloadSuccess has stored it, so the button does nothing
        // before that.
        val filePath = mActionData?.getString("filePath")
        if (filePath != null) {
            context?.startActivity(OpenFileUtil.openFile(filePath, requireContext()))
        }
    }

    private fun setFileSize(fileSize: Long) {
        fileSizeTv.text = String.format("文件大小：%s", FileUtilsEx.formatSize(fileSize))
    }

    /**
     * Both downloaded and local files end here; the size label is reset from the real file length.
     */
    private fun downloadSuccess(filePath: String) {
        //下载完成状态显示
        progress.hide()
        downloadMsg.visibility = View.GONE
        otherOpen.visibility = View.VISIBLE
        setFileSize(File(filePath).length()) // 设置文件大小标签
        mActionData?.put("filePath", filePath)
        // The fragment is hosted by DownloadOpenActivity; once the screen is gone there is no
        // activity to tell.
        val activity = activity as? DownloadOpenActivity ?: return
        activity.downloadFinish(filePath)
    }

    /**
     * msg is the toString of the failed response body.
     */
    private fun downloadError(msg: String) {
        progress.hide()
        val tip = String.format("下载失败：%s", msg)
        downloadMsg.text = tip
    }


    private fun downloadFile(url: String, headersObject: JSONObject?, filePath: String) {
        // Header values are converted to strings before the request is made.
        val headMap: MutableMap<String, String> = getHeaderMap(headersObject)
        OkHttpHelper.downloadFileProgress(url, headMap, downloadCallback(filePath))
    }

    /**
     * Each of the three listeners forwards its data to the handler under its own code, and the
     * downloaded bytes go to filePath.
     */
    private fun downloadCallback(filePath: String) = OkDownloadCallback(
        filePath,
        object :
            IOkCallback {
            override fun onCallback(response: IOkCallback.OkResponse) {
                val message = handler.obtainMessage(DOWNLOAD_FINISH, response)
                handler.sendMessage(message)
            }
        },
        object : OkDownloadCallback.FileInfoCallback {
            override fun onFileInfo(contentLength: Long, fileName: String?) {
                // The values are boxed into a map whose keys the handler reads back.
                val info: HashMap<String, Any?> = HashMap()
                info["contentLength"] = contentLength
                info["fileName"] = fileName
                val message = handler.obtainMessage(DOWNLOAD_FILE_INFO, info)
                handler.sendMessage(message)
            }
        },
        object : OkDownloadCallback.ProgressCallback {
            override fun onProgress(downloaded: Long, ratio: Double) {
                val process: HashMap<String, Any?> = HashMap()
                process["downloaded"] = downloaded
                process["ratio"] = ratio
                val message = handler.obtainMessage(DOWNLOAD_PROGRESS, process)
                handler.sendMessage(message)
            }
        })


    companion object {
        @JvmStatic
        fun newInstance(actionData: JSONObject?): DownloadFragment {
            val fragment = DownloadFragment()
            val args = Bundle()
            args.putSerializable(ARG_ACTION_DATA, actionData)
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * Both paths are canonicalized, then the file's ancestors are walked upward looking for base.
     * For example, with base /cache, /cache/a/b.pdf reaches /cache and returns true, while
     * /cache/../x.pdf becomes /x.pdf and returns false. The file equal to base also returns false,
     * because the walk starts at its parent, and an IOException returns false too.
     */
    private fun isInsideDir(baseDir: String, file: File): Boolean {
        return try {
            val base = File(baseDir).canonicalFile
            var parent = file.canonicalFile.parentFile
            while (parent != null) {
                if (parent == base) return true
                parent = parent.parentFile
            }
            false
        } catch (e: java.io.IOException) {
            false
        }
    }

    private fun getHeaderMap(headersObject: JSONObject?): MutableMap<String, String> {
        // A null or empty headers object yields an empty map, and every value is stringified.
        val headers: MutableMap<String, String> = HashMap()
        if (!headersObject.isNullOrEmpty()) {
            for ((key, value) in headersObject) {
                headers.put(key, value.toString())
            }
        }
        return headers
    }
}
