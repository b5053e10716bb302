package cn.pribedor.study.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/** The device-wide settings (theme, clock installation id), shared by every account. */
val Context.preferences: DataStore<Preferences> by preferencesDataStore(name = "settings")
