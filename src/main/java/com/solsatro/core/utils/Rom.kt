/*
 * Tells whether the system sets the ro.build.version.emui property, reading it through reflection
 * on the hidden android.os.SystemProperties class.
 */
package com.solsatro.core.utils

/**
 * 判断手机系统（ROM）
 */
object Rom {

    /**
     * 华为 EMUI：系统属性 ro.build.version.emui 有值
     */
    fun isEmui(): Boolean = !getProp("ro.build.version.emui").isNullOrEmpty()

    /**
     * 读取系统属性，读不到时返回 null
     */
    private fun getProp(name: String): String? = try {
        // This calls the static get(String) through reflection. Any failure is printed and yields
        // null, which isEmui treats as false.
        Class.forName("android.os.SystemProperties")
            .getMethod("get", String::class.java)
            .invoke(null, name) as String?
    } catch (e: Exception) {
        e.printStackTrace()
        null
    }
}
