/*
 * Gathers app, device and storage details and builds intents for settings pages, relaunching and
 * APK installation, using the Context in SystemInit.app or one passed in. The query methods keep
 * no state and do not depend on each other. Relaunching runs restartAPP → launchToAPP →
 * checkPackInfo, and the current process is killed only after the launch request has been handed
 * to the system. On failure, some methods print the stack trace and fall back to an empty string,
 * false or null, while others let package or activity manager exceptions reach the caller.
 */
package cn.cb.baselibrary.utils

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Environment
import android.os.Process
import android.provider.Settings
import android.text.format.Formatter
import androidx.core.content.FileProvider
import cn.cb.baselibrary.R
import cn.cb.baselibrary.provider.AppFileProvider
import com.hjq.toast.ToastUtils
import java.io.File

// 鸿蒙系统品牌名
const val HARMONY_OS = "harmony"

object AppUtils {

    /**
     * 获取app versionName
     * @return 版本号
     */
    fun getAppVersionName(): String {
        return try {
            SystemInit.app.packageManager.getPackageInfo(SystemInit.app.packageName, 0).versionName
        } catch (e: Exception) {
            e.printStackTrace()
            ""
        }
    }

    /**
     * 获取app versionCode
     * @return 版本号
     */
    fun getAppVersionCode(): Long {
        val packageInfo = SystemInit.app.packageManager.getPackageInfo(SystemInit.app.packageName, 0)
        // From API 28, longVersionCode carries the full 64-bit code; before that, the int
        // versionCode is widened, so 42 becomes 42L. Unlike getAppVersionName, no exception is
        // caught here.
        return if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
            packageInfo.longVersionCode
        } else {
            packageInfo.versionCode.toLong()
        }
    }

    /**
     * 获取包名
     */
    fun getPackageName(): String {
        return SystemInit.app.packageManager.getPackageInfo(SystemInit.app.packageName, 0).packageName
    }

    /**
     * 获取系统版本
     */
    fun getSysVer(): String {
        return RomUtils.getRomInfo().string()
    }

    /**
     * 获取系统版本号
     */
    fun getSysVerCode(): Int {
        return android.os.Build.VERSION.SDK_INT
    }

    /**
     * 获取系统名称
     */
    fun getSysOs(): String {
        return if (isHarmonyOS()) "HarmonyOS" else "Android"
    }

    /**
     * 获取设备型号
     */
    fun getDeviceModel(): String {
        return android.os.Build.MODEL
    }

    /**
     * 获取设备品牌
     */
    fun getDeviceBrand(): String {
        return android.os.Build.BRAND
    }

    /**
     * 是否是鸿蒙
     */
    private fun isHarmonyOS(): Boolean {
        // Loads a vendor build class by reflection and compares its getOsBrand() result with
        // HARMONY_OS. A missing class or method, or any other exception, is printed and reported
        // as false. The method is invoked on the Class object itself, which a static method
        // ignores.
        try {
            val build = Class.forName("com.huawei.system.BuildEx")
            val osBrand = build.getMethod("getOsBrand").invoke(build)
            return HARMONY_OS == osBrand
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return false
    }

    /**
     * 获取 RAM、ROM、SD 卡剩余空闲空间
     *
     * 使用 [android.text.format.Formatter.formatFileSize] 格式化
     *
     * @return 剩余空闲存储空间
     */
    fun getAvail(): String {
        val dataDirectory = Environment.getDataDirectory()
        val sdcardDir = Environment.getExternalStorageDirectory()
        // ROM here means free bytes on the data partition, and SD means free bytes in the external
        // storage directory. Formatter turns each count into a readable size.
        val romfreeSize = dataDirectory.freeSpace//ROM
        val sdfreeSize = sdcardDir.freeSpace //sd卡
        val tRom = Formatter.formatFileSize(SystemInit.app, romfreeSize)
        val tSD = Formatter.formatFileSize(SystemInit.app, sdfreeSize)

        //RAM
        val am = SystemInit.app.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager?
        val memoryInfo = ActivityManager.MemoryInfo()
        // The cast allows null, but !! throws if the activity manager is unavailable. The result
        // is tab-separated, as "RAM: x\tROM: y\tSD: z".
        am!!.getMemoryInfo(memoryInfo)
        val availMem: Long = memoryInfo.availMem // 可用内存
        val tRam = Formatter.formatFileSize(SystemInit.app, availMem)
        return ("RAM: $tRam\tROM: $tRom\tSD: $tSD")
    }

    /**
     * 获取 RAM、ROM、SD 卡总空间
     *
     * 使用 [android.text.format.Formatter.formatFileSize] 格式化
     *
     * @return 总共存储空间
     */
    fun getTotal(): String {
        val dataDirectory = Environment.getDataDirectory()
        val sdcardDir = Environment.getExternalStorageDirectory()
        val romtotalSize = dataDirectory.totalSpace
        val sdtotalSize = sdcardDir.totalSpace
        val tRom = Formatter.formatFileSize(SystemInit.app, romtotalSize)
        val tSD = Formatter.formatFileSize(SystemInit.app, sdtotalSize)

        //RAM
        val am = SystemInit.app.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager?
        val memoryInfo = ActivityManager.MemoryInfo()
        // Uses the same layout as getAvail but reports totals: totalMem for RAM and totalSpace for
        // both directories.
        am!!.getMemoryInfo(memoryInfo)
        val totalMem: Long = memoryInfo.totalMem
        val tRam = Formatter.formatFileSize(SystemInit.app, totalMem)
        return ("RAM: $tRam\tROM: $tRom\tSD: $tSD")
    }


    /**
     * 获取设置界面 Intent
     *
     * @return Intent
     */
    fun Context.appSettingIntent(): Intent {
        val localIntent = Intent()
        localIntent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
        // The "package:" URI names the receiver's own package, so the details page shown belongs
        // to that app.
        localIntent.data = Uri.parse("package:$packageName")
        return localIntent
    }

    fun locationSettingIntent(): Intent {
        return Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
    }

    @JvmStatic
    fun restartAPP(context: Context) {
        val packageName = context.packageName
        launchToAPP(context, packageName)
        // Killing the process right after startActivity is what makes this a restart, because the
        // CLEAR_TASK launch is already queued. The kill also runs when launchToAPP only showed the
        // not-installed toast.
        Process.killProcess(Process.myPid())
    }

    @JvmStatic
    fun launchToAPP(context: Context,packageName:String){
        val packageManager = context.packageManager
        if(checkPackInfo(context,packageName)){
            // checkPackInfo only proves that the package exists. The !! throws if the package has
            // no launchable activity. NEW_TASK allows starting from a non-activity context, and
            // CLEAR_TASK drops the existing task first.
            val launchIntentForPackage = packageManager.getLaunchIntentForPackage(packageName)!!
            launchIntentForPackage.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            context.startActivity(launchIntentForPackage)
        } else {
            ToastUtils.show(R.string.toast_not_installed)
        }
    }

    @JvmStatic
    fun checkPackInfo(context: Context, packName: String): Boolean {
        var packageInfo: PackageInfo?
        try {
            // Only NameNotFoundException becomes false; other exceptions propagate to the caller.
            packageInfo = context.packageManager.getPackageInfo(packName, 0)
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
            packageInfo = null
        }
        return packageInfo != null
    }

    @JvmStatic
    fun getAndroidId(context: Context): String {
        return Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
    }

    /**
     * 安装apk
     * @param filePath 安装包路径
     */
    fun installApk(context: Context, filePath: String) {
        val file = File(filePath)
        if (!file.exists()) {
            LogHelper.w("installApk", "file is not exists: $filePath")
            return
        }
        val intent = Intent(Intent.ACTION_VIEW).apply {
            // The read grant lets the installer open the content URI that FileProvider builds with
            // the AppFileProvider.provider authority.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION
            setDataAndType(
                FileProvider.getUriForFile(
                    context,
                    AppFileProvider.provider,
                    file
                ), "application/vnd.android.package-archive"
            )
        }
        context.startActivity(intent)
    }



    fun getProcess(context: Context): ActivityManager.RunningAppProcessInfo? {
        val pid = Process.myPid()
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
        // Returns the entry whose pid matches this process. Returns null when the manager or its
        // list is null, or when no entry matches.
        activityManager?.runningAppProcesses?.forEach {
            if (pid == it.pid) {
                return it
            }
        }
        return null
    }




}
