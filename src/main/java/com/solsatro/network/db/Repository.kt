/*
 * Suspend wrapper over UpdateDao for storing versions and looking up versions marked as ignored.
 */
package com.solsatro.network.db

import com.solsatro.network.data.Update

class Repository(private val updateDao: UpdateDao) {
    suspend fun addIgnoreVersion(update: Update) = updateDao.add(update)

    suspend fun getIgnoreVersion(versionCode: Int, versionName: String) =
        updateDao.getIgnoreVersion(versionCode, versionName)
}
