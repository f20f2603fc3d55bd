@file:JvmName("BdRoomDatabaseKt")

package com.solsatro.network.db

const val DATABASE_VERSION = 1
