/*
 * Keeps in the private googlePlay preferences file an accumulated score, a count of games played,
 * a countdown of connection errors and whether the user wants to connect. Each write goes through
 * apply(), so later reads see it at once while the disk write happens asynchronously.
 */
package valdavia.game.calcfast.storedata

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences

class GooglePlaySaver(activity: Activity) {
    private val pref: SharedPreferences = activity.getSharedPreferences("googlePlay", Context.MODE_PRIVATE)

    val incrementScore: Int
        get() = pref.getInt("incrementScore", 0)

    /**
     * Adds to the stored total, e.g. a stored 100 plus 50 saves 150.
     */
    fun saveIncrementScore(increment: Int) {
        pref.edit().putInt("incrementScore", incrementScore + increment).apply()
    }

    val incrementPlayed: Int
        get() = pref.getInt("incrementPlayed", 0)

    fun saveIncrementPlayed() {
        pref.edit().putInt("incrementPlayed", incrementPlayed + 1).apply()
    }

    fun resetPlayedSharedPref() {
        pref.edit().putInt("incrementPlayed", 0).apply()
    }

    fun resetTotalScoreSharedPref() {
        pref.edit().putInt("incrementScore", 0).apply()
    }

    /**
     * Counts down from ERRORS_BEFORE_NO_AUTO_CONNECT: on an unset key the first call returns 2,
     * then 1 and 0, and further calls go negative.
     */
    fun decrementErrorConnect(): Int {
        val errorConnect = pref.getInt("errorConnect", ERRORS_BEFORE_NO_AUTO_CONNECT) - 1
        pref.edit().putInt("errorConnect", errorConnect).apply()
        return errorConnect
    }

    /**
     * Restores the countdown to its starting value of 3.
     */
    fun resetErrorConnections() {
        pref.edit().putInt("errorConnect", ERRORS_BEFORE_NO_AUTO_CONNECT).apply()
    }

    /**
     * Defaults to true when it has never been set.
     */
    var wantToConnect: Boolean
        get() = pref.getBoolean("wantToConnect", true)
        set(newValue){
            pref.edit().putBoolean("wantToConnect", newValue).apply()
        }

    companion object {
        private const val ERRORS_BEFORE_NO_AUTO_CONNECT = 3
    }
}
