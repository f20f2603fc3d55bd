/*
 * Maps file extensions to icon resources. Word, Excel, PowerPoint and image types each share one
 * icon, and zip and rar share another.
 */
package com.solsatro.x5.utils

import com.solsatro.x5.R

/**
 * 文件类型：后缀及图标
 */
enum class FileType(val type: String, val resId: Int) {
    PDF("pdf", R.mipmap.ic_file_pdf),
    DOC("doc", R.mipmap.ic_file_word),
    DOCX("docx", R.mipmap.ic_file_word),
    XLS("xls", R.mipmap.ic_file_excel),
    XLSX("xlsx", R.mipmap.ic_file_excel),
    PPT("ppt", R.mipmap.ic_file_ppt),
    PPTX("pptx", R.mipmap.ic_file_ppt),
    TXT("txt", R.mipmap.ic_file_txt),
    ZIP("zip", R.mipmap.ic_file_zip),
    RAR("rar", R.mipmap.ic_file_zip),
    JPG("jpg", R.mipmap.ic_file_image),
    JPEG("jpeg", R.mipmap.ic_file_image),
    PNG("png", R.mipmap.ic_file_image),
    MP4("mp4", R.mipmap.ic_file_video);

    companion object {
        /**
         * 按后缀取图标，未知类型使用默认图标
         */
        fun getResIdByFileName(fileName: String): Int {
            // The suffix is the text after the last dot, lowercased, so "Report.PDF" gives "pdf".
            // A name without a dot gives an empty suffix, which matches no entry and falls back to
            // the default icon.
            val suffix = fileName.substringAfterLast('.', "").lowercase()
            return entries.firstOrNull { it.type == suffix }?.resId ?: R.mipmap.ic_file_default
        }
    }
}
