package cn.cb.baselibrary.update

/**
 * @Description: 版本更新信息，由 fastjson 解析（需要无参构造和 setter）
 */

class UpdateInfo {
    /**
     * 版本号，大于当前 versionCode 时提示更新
     */
    var versionCode: Long = 0

    var versionName: String? = null

    /**
     * 安装包大小，字节
     */
    var fileSize: Long = 0

    var updateLog: String? = null

    /**
     * 0：可取消，其他：强制更新
     */
    var forceUpdateFlag: Int = 0

    /**
     * 安装包地址，完整地址或相对域名的路径
     */
    var apkUrl: String? = null
}
