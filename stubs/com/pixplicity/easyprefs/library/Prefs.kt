// Stand-in for EasyPrefs (not served by any registry): the called members over SharedPreferences.
package com.pixplicity.easyprefs.library

import android.content.Context
import android.content.SharedPreferences

object Prefs {
    private lateinit var preferences: SharedPreferences

    class Builder {
        private lateinit var context: Context

        fun setContext(context: Context) = apply { this.context = context }

        fun build() {
            // The file name is fixed; EasyPrefs' builder lets callers choose the name and mode.
            preferences = context.getSharedPreferences(context.packageName + "_preferences", Context.MODE_PRIVATE)
        }
    }

    fun getString(key: String, defValue: String): String = preferences.getString(key, defValue) ?: defValue
    fun getLong(key: String, defValue: Long) = preferences.getLong(key, defValue)
    fun getInt(key: String, defValue: Int) = preferences.getInt(key, defValue)
    fun putString(key: String, value: String?) = preferences.edit().putString(key, value).apply()
    fun putLong(key: String, value: Long) = preferences.edit().putLong(key, value).apply()
    fun putInt(key: String, value: Int) = preferences.edit().putInt(key, value).apply()
}
