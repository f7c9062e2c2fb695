/*
 * Persists settings in the settings preferences: operator sign choices by index, sound, and numpad
 * orientation, each read fresh from the file.
 */
package valdavia.game.calcfast.storedata

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences

class SettingsSaver(activity: Activity) {
    private val pref: SharedPreferences = activity.getSharedPreferences("settings", Context.MODE_PRIVATE)

    /**
     * Defaults to 0 when unset; what each index means is up to the caller.
     */
    var multiplicationSignIndex: Int
        set(index) {
            pref.edit().putInt("multiplicationSignIndex", index).apply()
        }
        get() = pref.getInt("multiplicationSignIndex", 0)

    var divisionSignIndex: Int
        set(index) {
            pref.edit().putInt("divisionSignIndex", index).apply()
        }
        get() = pref.getInt("divisionSignIndex", 0)

    /**
     * Stored under the key soundOn, and off by default.
     */
    var sound: Boolean
        set(value) {
            pref.edit().putBoolean("soundOn", value).apply()
        }
        get() = pref.getBoolean("soundOn", false)

    /**
     * Off by default until it is set.
     */
    var flippedNumPad: Boolean
        set(value) {
            pref.edit().putBoolean("flippedNumPad", value).apply()
        }
        get() = pref.getBoolean("flippedNumPad", false)
}
