/*
 * Builds an identity string from an installation UUID kept in preferences plus the system boot
 * count, so the result changes whenever the boot count does. On the first call the UUID is created
 * and stored inside the same edit transaction, and it is reused after that.
 */
package cn.pribedor.study.data

import android.content.Context
import android.provider.Settings
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import java.util.UUID

/**
 * Identifies the current clock epoch: a persisted installation id plus
 * `Settings.Global.BOOT_COUNT`, without privileged device identifiers.
 */
object DeviceClock {
    suspend fun identity(context: Context): String {
        val key = stringPreferencesKey("clock_installation_id")
        var installation = ""
        context.preferences.edit { preferences ->
            installation = preferences[key] ?: UUID.randomUUID().toString().also { preferences[key] = it }
        }
        val bootCount = Settings.Global.getInt(context.contentResolver, Settings.Global.BOOT_COUNT, 0)
        return "$installation:$bootCount"
    }
}
