/*
 * Wraps one SharedPreferences file with typed getters that never return null and setters that
 * write through apply. apply saves in the background without waiting for the disk. Each
 * getInstance call makes a new wrapper over the file the system keeps for that name.
 */
package com.pritanor.android.preferences

import android.content.Context
import android.content.SharedPreferences

/**
 * The SDK's settings, kept in SharedPreferences. A missing string reads as "".
 */
class PreferenceStore private constructor(private val preferences: SharedPreferences) {

    companion object {
        private const val defaultName = "smt_preferences"

        /**
         * @param name the preference file, or null for the SDK's own
         */
        fun getInstance(context: Context, name: String?): PreferenceStore {
            return PreferenceStore(context.applicationContext.getSharedPreferences(name ?: defaultName, Context.MODE_PRIVATE))
        }
    }

    /**
     * The ?: covers the nullable platform return, so callers always get a String.
     */
    fun getString(key: String): String = preferences.getString(key, "") ?: ""

    fun getStringOrDefault(key: String, defaultValue: String): String = preferences.getString(key, defaultValue) ?: defaultValue

    /**
     * getInt falls back to 0 when no default is given.
     */
    fun getInt(key: String, defaultValue: Int = 0): Int = preferences.getInt(key, defaultValue)

    fun getBoolean(key: String, defaultValue: Boolean): Boolean = preferences.getBoolean(key, defaultValue)

    /**
     * apply returns at once, and a read right after sees the new value because the in-memory copy
     * is updated first.
     */
    fun setString(key: String, value: String) = preferences.edit().putString(key, value).apply()

    fun setInt(key: String, value: Int) = preferences.edit().putInt(key, value).apply()

    fun setBoolean(key: String, value: Boolean) = preferences.edit().putBoolean(key, value).apply()
}
