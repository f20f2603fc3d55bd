package com.solsatro.network.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

import com.solsatro.network.data.Update

@Dao
interface UpdateDao {
    /**
     * @return 返回该记录在数据表的ROWID
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun add(update: Update): Long

    @Query("select * from updates where versionCode =:versionCode and versionName=:versionName")
    suspend fun getIgnoreVersion(versionCode: Int, versionName: String): List<Update>
}
