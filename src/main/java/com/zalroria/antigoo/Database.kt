/*
 * Room database with the single NotifyData table at schema version 1, reached through
 * notifyDataDao.
 */
package com.zalroria.antigoo

import androidx.room.RoomDatabase

import com.zalroria.antigoo.Dao.NotifyData
import com.zalroria.antigoo.Dao.NotifyDataDao

@androidx.room.Database(entities = [NotifyData::class], version = 1, exportSchema = false)
abstract class Database : RoomDatabase() {
    abstract fun notifyDataDao(): NotifyDataDao
}
