/*
 * Persists app preferences and the last connected device in a preferences DataStore and exposes
 * them as a Settings flow. Each setter writes its keys inside a single edit transaction, and the
 * new values come back through settings. Reading maps raw Preferences through toSettings,
 * substituting defaults for missing or invalid values. The secondary constructor binds to the
 * shared store named settings.
 */
package com.prirovex.bms.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.emptyPreferences
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.prirovex.bms.domain.BmsDevice
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.map
import java.io.IOException

/**
 * The delegate keeps one DataStore per file name for the process, so every repository built from a
 * Context shares that instance.
 */
private val Context.settingsStore by preferencesDataStore(name = "settings")

/**
 * App settings persisted with Jetpack DataStore. Every settings change — and every remembered
 * device change — flows through DataStore and surfaces back on [settings].
 */
class SettingsRepository(
    private val store: DataStore<Preferences>,
) {
    constructor(context: Context) : this(context.settingsStore)

    // I/O errors while reading fall back to empty Preferences, so the defaults apply.
    val settings: Flow<Settings> = store.data
        .catch { if (it is IOException) emit(emptyPreferences()) else throw it }
        .map { it.toSettings() }

    suspend fun setAutoConnect(on: Boolean) {
        store.edit { it[AUTO_CONNECT] = on }
    }

    suspend fun setRefreshSeconds(seconds: Int) {
        // Throws IllegalArgumentException for values outside REFRESH_CHOICES, such as 3; the read
        // side discards such values too, so a stored 3 reads back as 2.
        require(seconds in Settings.REFRESH_CHOICES)
        store.edit { it[REFRESH_SECONDS] = seconds }
    }

    suspend fun setTheme(theme: ThemeMode) {
        store.edit { it[THEME] = theme.name }
    }

    suspend fun setTempUnit(unit: TempUnit) {
        store.edit { it[TEMP_UNIT] = unit.name }
    }

    /** Remember the most recently connected device. */
    suspend fun rememberDevice(device: BmsDevice) {
        store.edit {
            it[LAST_DEVICE_NAME] = device.name
            it[LAST_DEVICE_ADDRESS] = device.address
            // A device without a brand clears any brand left by an earlier device, so name,
            // address and brand describe the same device.
            if (device.brandId != null) it[LAST_DEVICE_BRAND] = device.brandId
            else it.remove(LAST_DEVICE_BRAND)
        }
    }

    /** Forget the remembered device. */
    suspend fun forgetDevice() {
        // All three keys are removed in one edit, so readers never see a half-cleared device.
        store.edit {
            it.remove(LAST_DEVICE_NAME)
            it.remove(LAST_DEVICE_ADDRESS)
            it.remove(LAST_DEVICE_BRAND)
        }
    }

    private fun Preferences.toSettings(): Settings {
        val defaults = Settings()
        // A remembered device needs both name and address; the brand alone may be absent.
        val name = this[LAST_DEVICE_NAME]
        val address = this[LAST_DEVICE_ADDRESS]
        // Each field falls back on its own: a stored refresh of 3 gives 2, and an unknown theme
        // name gives DARK.
        return Settings(
            autoConnect = this[AUTO_CONNECT] ?: defaults.autoConnect,
            refreshSeconds = this[REFRESH_SECONDS]
                ?.takeIf { it in Settings.REFRESH_CHOICES } ?: defaults.refreshSeconds,
            theme = enumOrNull<ThemeMode>(this[THEME]) ?: defaults.theme,
            tempUnit = enumOrNull<TempUnit>(this[TEMP_UNIT]) ?: defaults.tempUnit,
            lastDevice = if (name != null && address != null) {
                BmsDevice(name, address, this[LAST_DEVICE_BRAND])
            } else {
                null
            },
        )
    }

    // Matches by exact constant name and returns null for null or unknown names instead of
    // throwing.
    private inline fun <reified E : Enum<E>> enumOrNull(name: String?): E? =
        enumValues<E>().firstOrNull { it.name == name }

    // These key names are what is stored on disk; renaming one makes saved values read back as
    // defaults.
    private companion object {
        val AUTO_CONNECT = booleanPreferencesKey("auto_connect")
        val REFRESH_SECONDS = intPreferencesKey("refresh_seconds")
        val THEME = stringPreferencesKey("theme")
        val TEMP_UNIT = stringPreferencesKey("temp_unit")
        val LAST_DEVICE_NAME = stringPreferencesKey("last_device_name")
        val LAST_DEVICE_ADDRESS = stringPreferencesKey("last_device_address")
        val LAST_DEVICE_BRAND = stringPreferencesKey("last_device_brand")
    }
}
