/*
 * Reads and writes the phone's theme, two on/off options and a volume level in one private
 * SharedPreferences file. Each getter falls back to a default when its key is absent. Writes use
 * apply(), so they reach disk in the background.
 */
package org.evrebex.sphone

import android.content.Context
import android.content.SharedPreferences

/**
 * Persistent phone choices: theme, auto flags, and volume.
 *
 * - theme(ctx): theme name, default "gold"
 * - autoOn / autoLink: on/off switches, default off
 * - volume: one of 50/100/150/200; anything else reads and stores as 100
 */
object PhonePrefs {

    private const val FILE = "sphone_prefs"

    /**
     * getString can still return null for a stored null, so the elvis operator keeps the "gold"
     * default.
     */
    fun theme(ctx: Context): String =
        prefs(ctx).getString("theme", "gold") ?: "gold"

    fun autoOn(ctx: Context): Boolean = prefs(ctx).getBoolean("auto_on", false)

    fun autoLink(ctx: Context): Boolean = prefs(ctx).getBoolean("auto_link", false)

    /**
     * Reads go through step too, so a stored 75 still reads as 100.
     */
    fun volume(ctx: Context): Int = step(prefs(ctx).getInt("volume", 100))

    fun setTheme(ctx: Context, name: String) =
        prefs(ctx).edit().putString("theme", name).apply()

    fun setAutoOn(ctx: Context, on: Boolean) =
        prefs(ctx).edit().putBoolean("auto_on", on).apply()

    fun setAutoLink(ctx: Context, on: Boolean) =
        prefs(ctx).edit().putBoolean("auto_link", on).apply()

    fun setVolume(ctx: Context, level: Int) =
        prefs(ctx).edit().putInt("volume", step(level)).apply()

    private fun prefs(ctx: Context): SharedPreferences =
        ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE)

    /**
     * Only 50, 150 and 200 pass unchanged; 100 and any other value, e.g. 0, 120 or -50, become
     * 100.
     */
    private fun step(level: Int): Int =
        if (level == 50 || level == 150 || level == 200) level else 100
}
