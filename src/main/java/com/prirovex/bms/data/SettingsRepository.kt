package com.prirovex.bms.data

import android.content.Context
import androidx.datastore.preferences.preferencesDataStore

/**
 * The delegate keeps one DataStore per process; two instances on one file fail.
 */
private val Context.settingsStore by preferencesDataStore(name = "settings")
