/*
 * DAO for table_update_version. It inserts Update rows, replacing a row whose key conflicts, and
 * looks up ignored rows by exact version code and name.
 */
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

    /**
     * Returns an empty list when no ignored row matches, so callers treat emptiness as "not
     * ignored".
     */
    @Query("SELECT * FROM table_update_version WHERE version_code = :versionCode AND version_name = :versionName AND ignore_update = 1 ORDER BY version_code DESC")
    suspend fun getIgnoreVersion(versionCode: Int, versionName: String): List<Update>
}
