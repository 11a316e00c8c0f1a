/*
 * Stores one login session as four entries in a private preferences file. createLoginSession
 * writes the flag, email, hash and token together, isLoggedIn and userDetails read them back, and
 * logoutUser erases the whole file.
 */
package com.dralelix.old

import android.content.Context
import android.content.SharedPreferences

/**
 * Keeps the signed-in user in SharedPreferences.
 */
class SessionManager(context: Context) {
    private val preferences: SharedPreferences =
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)

    val isLoggedIn: Boolean
        get() = preferences.getBoolean(IS_LOGGED_IN, false)

    /**
     * email, password (the BCrypt hash, never the typed password) and token.
     */
    val userDetails: HashMap<String, String?>
        get() {
            val details = HashMap<String, String?>()
            // A missing entry is stored as a null value under its key, so the map always holds all
            // three keys, even before any login.
            details[KEY_EMAIL] = preferences.getString(KEY_EMAIL, null)
            details[KEY_PASSWORD] = preferences.getString(KEY_PASSWORD, null)
            details[KEY_TOKEN] = preferences.getString(KEY_TOKEN, null)
            return details
        }

    fun createLoginSession(email: String, passwordHash: String, token: String) {
        // All four puts share one editor and apply(), so they are committed together in memory at
        // once and written to disk in the background.
        preferences.edit()
            .putBoolean(IS_LOGGED_IN, true)
            .putString(KEY_EMAIL, email)
            .putString(KEY_PASSWORD, passwordHash)
            .putString(KEY_TOKEN, token)
            .apply()
    }

    /**
     * Forgets the user; isLoggedIn is false afterwards.
     */
    fun logoutUser() {
        preferences.edit().clear().apply()
    }

    companion object {
        private const val PREF_NAME = "session"
        private const val IS_LOGGED_IN = "isLoggedIn"
        const val KEY_EMAIL = "email"
        const val KEY_PASSWORD = "password"
        const val KEY_TOKEN = "token"
    }
}
