package com.solsatro.x5.utils

import com.solsatro.x5.R

/**
 * 文件类型：后缀、MIME 类型及图标
 */
enum class FileType(val type: String, val mimeType: String, val resId: Int) {
    PDF("pdf", "application/pdf", R.mipmap.ic_file_pdf),
    DOC("doc", "application/msword", R.mipmap.ic_file_word),
    DOCX("docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document", R.mipmap.ic_file_word),
    XLS("xls", "application/vnd.ms-excel", R.mipmap.ic_file_excel),
    XLSX("xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", R.mipmap.ic_file_excel),
    PPT("ppt", "application/vnd.ms-powerpoint", R.mipmap.ic_file_ppt),
    PPTX("pptx", "application/vnd.openxmlformats-officedocument.presentationml.presentation", R.mipmap.ic_file_ppt),
    TXT("txt", "text/plain", R.mipmap.ic_file_txt),
    ZIP("zip", "application/zip", R.mipmap.ic_file_zip),
    RAR("rar", "application/x-rar-compressed", R.mipmap.ic_file_zip),
    JPG("jpg", "image/jpeg", R.mipmap.ic_file_image),
    JPEG("jpeg", "image/jpeg", R.mipmap.ic_file_image),
    PNG("png", "image/png", R.mipmap.ic_file_image),
    MP4("mp4", "video/mp4", R.mipmap.ic_file_video);

    companion object {
        fun getByFileName(fileName: String): FileType? {
            val suffix = fileName.substringAfterLast('.', "").lowercase()
            return entries.firstOrNull { it.type == suffix }
        }

        /**
         * 未知类型使用默认图标
         */
        fun getResIdByFileName(fileName: String) = getByFileName(fileName)?.resId ?: R.mipmap.ic_file_default
    }
}
