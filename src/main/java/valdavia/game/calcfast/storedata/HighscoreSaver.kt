/*
 * Stores a five-place high score table in the highscores preferences as paired score and name keys
 * per place, plus a separate name under prefName. The getters rebuild their arrays from those keys
 * on every read.
 */
package valdavia.game.calcfast.storedata

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences

class HighscoreSaver(activity: Activity) {
    private val pref: SharedPreferences = activity.getSharedPreferences("highscores", Context.MODE_PRIVATE)

    /**
     * Unset places read as -1, so an empty table is five entries of -1.
     */
    val highscore: IntArray
        get() = intArrayOf(pref.getInt("firstScore", -1),
                pref.getInt("secondScore", -1),
                pref.getInt("thirdScore", -1),
                pref.getInt("fourthScore", -1),
                pref.getInt("fifthScore", -1))

    /**
     * Unset names read as empty strings.
     */
    val highscoreNames: Array<String>
        get() {
            val names = Array(5) { "" }
            names[0] = pref.getString("firstName", "")
            names[1] = pref.getString("secondName", "")
            names[2] = pref.getString("thirdName", "")
            names[3] = pref.getString("fourthName", "")
            names[4] = pref.getString("fifthName", "")
            return names
        }

    /**
     * Both arrays need at least five entries or indexing throws; entry i of savedScore pairs with
     * entry i of savedNames, and all ten values are written in a single edit.
     */
    fun setHighscore(savedScore: IntArray, savedNames: Array<String>) {
        pref.edit().putInt("firstScore", savedScore[0])
                .putString("firstName", savedNames[0])
                .putInt("secondScore", savedScore[1])
                .putString("secondName", savedNames[1])
                .putInt("thirdScore", savedScore[2])
                .putString("thirdName", savedNames[2])
                .putInt("fourthScore", savedScore[3])
                .putString("fourthName", savedNames[3])
                .putInt("fifthScore", savedScore[4])
                .putString("fifthName", savedNames[4])
                .apply()
    }

    /**
     * Removes every key in this file, including prefName, so scores read back as -1 afterwards.
     */
    fun clearData(){
        pref.edit().clear().apply()
    }

    /**
     * Empty string when it has never been set.
     */
    var prefName: String
        get() = pref.getString("prefName", "")
        set(prefName){
            pref.edit().putString("prefName", prefName).apply()
        }

}
