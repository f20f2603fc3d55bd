package cn.cb.baselibrary.provider

/**
 * <p class="detail">
 * 通用Constant类
 * </p>
 */

object ABConstant {
    /**
     * 应用更新发布文件后缀
     */
    const val APP_UPDATE_SUFFIX = "appUpdate/%1\$s/update.txt"

    /**
     * Json解析失败
     */
    const val HTTP_JSON_ERROR = -2

    /**
     * 无网络连接
     */
    const val HTTP_NETWORK_ERROR = -1

    /**
     * 未知异常
     */
    const val HTTP_OTHER_ERROR = -3

    /**
     * 连接超时
     */
    const val HTTP_TIMEOUT_ERROR = -4

    /**
     * 请求条码
     */
    const val REQUEST_CODE_SCAN = 1000

    /**
     * 请求权限
     */
    const val REQUEST_CODE_PERMISSION = 1001
}
