/*
 * Room database over six tables, handed out as one shared instance per process; getInstance builds
 * it lazily and every DAO accessor works on that instance.
 */
package com.example.farmdairy.data

import android.content.Context

import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(
    entities = [Land::class, District::class, Field::class, Tractor::class, InventoryItem::class, Report::class],
    version = 9,
    exportSchema = false
)
abstract class AppDatabase : RoomDatabase() {
    abstract fun landDao(): LandDao
    abstract fun districtDao(): DistrictDao
    abstract fun fieldDao(): FieldDao
    abstract fun tractorDao(): TractorDao
    abstract fun inventoryDao(): InventoryDao
    abstract fun reportDao(): ReportDao

    companion object {
        @Volatile
        private var INSTANCE: AppDatabase? = null

        fun getInstance(context: Context): AppDatabase {
            return INSTANCE ?: synchronized(this) {
                // Rechecks inside the lock so that a thread which waited here does not build a
                // second database.
                INSTANCE?.let { return it }
                // No migrations are given, so a change of schema version drops and recreates all
                // tables, and the stored rows are lost.
                val instance = Room.databaseBuilder(
                    context.applicationContext,
                    AppDatabase::class.java,
                    "farm_diary.db"
                ).fallbackToDestructiveMigration()
                    .allowMainThreadQueries()
                    .build()
                INSTANCE = instance
                instance
            }
        }
    }
}
