package com.alnenor.reader

import android.content.Context

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore

import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.flow.first

/**
 * The delegate yields one shared DataStore for the "settings" file, whichever Context reads it.
 */
internal val Context.settings: DataStore<Preferences> by preferencesDataStore(name = "settings")

/** Reader prefs as raw JSON, read and written blocking. */
class SettingsStore(private val context: Context) {
    private val readerKey = stringPreferencesKey("reader")

    /**
     * Blocks the calling thread until DataStore returns; a missing key yields "{}".
     */
    fun reader(): String = runBlocking {
        context.settings.data.first()[readerKey] ?: "{}"
    }

    fun saveReader(json: String) {
        // Returns only after the edit has been written.
        runBlocking {
            context.settings.edit { it[readerKey] = json }
        }
    }
}
