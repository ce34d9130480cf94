package com.alnenor.reader

import android.content.Context

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * The delegate yields one shared DataStore for the "settings" file, whichever Context reads it.
 */
internal val Context.settings: DataStore<Preferences> by preferencesDataStore(name = "settings")
