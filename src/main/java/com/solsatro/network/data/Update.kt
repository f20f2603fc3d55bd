package com.solsatro.network.data

import java.util.UUID

data class Update(
    val id: String = UUID.randomUUID().toString(),
    val appId: String,
    var isForce: Int? = null,
    val updateContent: String? = null,
    val versionCode: Int? = null,
    val versionName: String? = null,
    var ignoreUpdate: Int? = null
)
