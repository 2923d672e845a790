/*
 * Defines the Room database at schema version 7 with only EventEntity's table, using DBConverters
 * for date and time columns.
 */
package com.telrinor.database

import androidx.room.Database
import androidx.room.RoomDatabase
import androidx.room.TypeConverters

@Database(entities = arrayOf(EventEntity::class), version = 7, exportSchema = true)
@TypeConverters(DBConverters::class)
abstract class AppDatabase: RoomDatabase() {
    /*Data access abjects*/
    abstract fun eventDAO(): EventDAO
}
