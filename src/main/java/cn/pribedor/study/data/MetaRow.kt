package cn.pribedor.study.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/** One per-account setting or cached server answer, stored as text under its key. */
@Entity(tableName = "meta")
data class MetaRow(@PrimaryKey val key: String, val value: String)
