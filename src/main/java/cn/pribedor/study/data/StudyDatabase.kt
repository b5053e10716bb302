package cn.pribedor.study.data

import androidx.room.Database
import androidx.room.RoomDatabase

/** One file per account; StudyRepository names it. */
@Database(entities = [EventRow::class, MetaRow::class], version = 1, exportSchema = false)
abstract class StudyDatabase : RoomDatabase() {
    abstract fun dao(): StudyDao
}
