package com.dalnetro.tamaandroid

import android.content.Context

/** Keeps the login in SharedPreferences, so it outlives the activity until a logout clears it. */
object LoginPrefs {
    private fun prefs(context: Context) = context.getSharedPreferences("login", Context.MODE_PRIVATE)

    /**
     * With nothing saved yet this reads as (false, ""), and a null stored username also becomes
     * "".
     */
    fun read(context: Context): Pair<Boolean, String> =
        prefs(context).run { Pair(getBoolean("isLoggedIn", false), getString("username", "") ?: "") }

    fun save(context: Context, isLoggedIn: Boolean, username: String) {
        prefs(context).edit().putBoolean("isLoggedIn", isLoggedIn).putString("username", username).apply()
    }
}
