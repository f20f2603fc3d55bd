@file:JvmName("BDPJsBridgeKt")

package com.solsatro.x5.provide

/**
 * Intent extra key naming the JS handler a launched activity belongs to. activityResult reads it
 * from the result intent.
 */
const val INTENT_HANDLER = "jsHandler"
//系统原始 API 函数
/**
 * 打开相册
 */
const val JS_NAME_GALLERY = "openGallery"
/**
 * 拍摄照片
 */
const val JS_NAME_TAKE_PHOTO = "takePhoto"
/**
 * 拍摄视频
 */
const val JS_NAME_TAKE_VIDEO = "takeVideo"
/**
 * 扫描条码 or 二维码
 */
const val JS_NAME_TAKE_SCAN = "takeScan"

/**
 * 人脸 获取
 */
const val JS_NAME_GET_FACE_DATA = "faceData"
/**
 * 打开文档
 */
const val JS_NAME_OPEN_DOC = "openDoc"

//数据库 API 函数
const val JS_NAME_SAVE_HISTORY = "saveHistory"

const val JS_NAME_GET_HISTORY = "getHistory"

const val JS_NAME_EXEC_SQL = "execSQL"

const val JS_NAME_RAW_QUERY = "rawQuery"
