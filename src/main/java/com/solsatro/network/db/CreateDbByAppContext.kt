/*
 * Holds a process-wide instance that opens the database only when repository is first read,
 * wrapping the shared database's DAO. The context passed to the first create call is the one kept.
 */
package com.solsatro.network.db

import android.content.Context

/**
 * 通过 Context 实例化数据库
 */
class CreateDbByAppContext(context: Context) {

    private val database: BdRoomDatabase by lazy { BdRoomDatabase.getDatabase(context) }
    val repository: Repository by lazy { Repository(database.updateDao()) }

    companion object {

        @Volatile
        private var INSTANCE: CreateDbByAppContext? = null

        fun create(context: Context): CreateDbByAppContext = INSTANCE ?: synchronized(this) {
            // Checks again inside the lock, so two threads racing past the first check get the
            // same instance.
            INSTANCE ?: CreateDbByAppContext(context).also { INSTANCE = it }
        }
    }
}
