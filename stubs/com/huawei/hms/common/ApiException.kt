// Stand-in for HMS com.huawei.hms.common.ApiException: a failed call with its status code.
package com.huawei.hms.common

class ApiException(val statusCode: Int, message: String) : Exception(message)
