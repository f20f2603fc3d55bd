/*
 * Shows a local PDF file whose path comes from the action data passed in the fragment arguments.
 * newInstance stores the JSON under ARG_ACTION_DATA, and onCreate reads it back into mActionData.
 * onViewCreated binds the views, checks that the file exists and starts the PDF viewer. The load
 * and error callbacks hide the spinner, and error() shows the message. The error views must be
 * bound in onViewCreated before error() can run.
 */
package com.solsatro.x5.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.alibaba.fastjson.JSONObject
import com.solsatro.x5.R
import com.github.barteksc.pdfviewer.PDFView
import com.github.barteksc.pdfviewer.util.FitPolicy
import com.google.android.material.progressindicator.CircularProgressIndicator
import java.io.File

/**
 * Bundle key written by newInstance and read by onCreate, so both sides must use this same
 * constant.
 */
private const val ARG_ACTION_DATA = "actionData"
class PdfFragment : Fragment() {
    private var mActionData: JSONObject? = null
    private lateinit var errorImg: ImageView
    private lateinit var errorTv: TextView
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // A fastjson JSONObject implements Map, so the stored value is read back as a Map and
            // wrapped in a JSONObject again.
            val map = it.getSerializable(ARG_ACTION_DATA) as Map<String, *>
            mActionData = JSONObject(map)
        }
    }
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_pdf, container, false)
    }
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val pdfView = view.findViewById<PDFView>(R.id.pdf_preview)
        val progress = view.findViewById<CircularProgressIndicator>(R.id.pdf_progress)
        errorImg = view.findViewById(R.id.pdf_error_img)
        errorTv = view.findViewById(R.id.pdf_error_txt)
        errorImg.visibility = View.GONE
        errorTv.visibility = View.GONE
        // Null action data or an absent key falls back to an empty path instead of passing null to
        // File.
        val filePath = mActionData?.getString("filePath") ?: ""
        val localFile = File(filePath)
        // Checked before the viewer starts, so a missing file stops the spinner and shows a
        // message instead of reaching onError.
        if (!localFile.exists()){
            progress.visibility = View.GONE
            error("本地文件不存在")
            return
        }
        // Pages scroll vertically with 5 units between them, and each page is scaled to the view
        // width.
        pdfView.fromFile(localFile)
            .enableSwipe(true)
            .swipeHorizontal(false)
            .enableDoubletap(true)
            .spacing(5)
            .pageFitPolicy(FitPolicy.WIDTH)
            .enableAnnotationRendering(true)
            .onLoad {
                progress.visibility = View.GONE
            }.onError {
                // The spinner is hidden on failure as well as on load, so it never keeps spinning.
                progress.visibility = View.GONE
                error("PDF加载失败")
            }.load()


    }

    /**
     * Uses the lateinit fields bound in onViewCreated, so calling this before that point throws
     * UninitializedPropertyAccessException.
     */
    private fun error(msg: String) {
        errorImg.visibility = View.VISIBLE
        errorTv.visibility = View.VISIBLE
        errorTv.text = msg
    }

    companion object {
        @JvmStatic
        fun newInstance(actionData: JSONObject?) =
            PdfFragment().apply {
                arguments = Bundle().apply {
                    putSerializable(ARG_ACTION_DATA, actionData)
                }
            }
    }
}
