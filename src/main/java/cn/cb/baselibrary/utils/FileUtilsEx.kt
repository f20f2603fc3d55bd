package cn.cb.baselibrary.utils

object FileUtilsEx {

    /**
     * 格式化文件大小，如 512 B、1.50 KB、2.00 MB、1.20 GB
     * @param size 字节数
     */
    fun formatSize(size: Long): String {
        val kb = 1024.0
        val mb = kb * 1024
        val gb = mb * 1024
        return when {
            size >= gb -> String.format("%.2f GB", size / gb)
            size >= mb -> String.format("%.2f MB", size / mb)
            size >= kb -> String.format("%.2f KB", size / kb)
            else -> "$size B"
        }
    }
}
