/*
 * Keeps a cached Room database holding Update rows. It is built from the application context with
 * write-ahead logging. Because of fallbackToDestructiveMigration, a version change without a
 * migration drops and recreates the tables, so stored rows are lost.
 */
package com.solsatro.network.db

import android.content.Context

import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

import com.solsatro.network.data.Update

const val DATABASE_VERSION = 1

@Database(entities = [Update::class], version = DATABASE_VERSION)
abstract class BdRoomDatabase : RoomDatabase() {
    abstract fun updateDao(): UpdateDao

    companion object {
        @Volatile
        private var INSTANCE: BdRoomDatabase? = null

        fun getDatabase(context: Context): BdRoomDatabase {
            // The application context is used so the cached database does not keep an Activity
            // alive.
            return INSTANCE ?: synchronized(this) {
                val database = Room.databaseBuilder(
                    context.applicationContext,
                    BdRoomDatabase::class.java,
                    "BdHybrid.db"
                )
                    .setJournalMode(RoomDatabase.JournalMode.WRITE_AHEAD_LOGGING)
                    .fallbackToDestructiveMigration()
                    .build()
                INSTANCE = database
                database
            }
        }
    }
}
