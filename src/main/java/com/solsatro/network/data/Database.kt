package com.solsatro.network.data

/**
 * 版本更新表名
 */
const val TABLE_UPDATE = "table_update_version"
