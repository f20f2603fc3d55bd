/*
 * Room entity for the TABLE_UPDATE table, holding one app's update details. The id defaults to a
 * random UUID string, so rows built without an explicit id get distinct primary keys.
 */
package com.solsatro.network.data

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import java.util.UUID

@Entity(tableName = TABLE_UPDATE)
data class Update(
    @PrimaryKey
    val id: String = UUID.randomUUID().toString(),
    @ColumnInfo(name = "app_id")
    val appId: String,
    @ColumnInfo(name = "is_force")
    var isForce: Int? = null,
    @ColumnInfo(name = "update_content")
    val updateContent: String? = null,
    @ColumnInfo(name = "version_code")
    val versionCode: Int? = null,
    @ColumnInfo(name = "version_name")
    val versionName: String? = null,
    @ColumnInfo(name = "ignore_update")
    var ignoreUpdate: Int? = null
)
