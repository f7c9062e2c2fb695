/*
 * Keeps running right and total answer tallies, overall and per operation, plus an average game
 * score, in the private "stats" SharedPreferences file. Every getter returns -1 for a key never
 * written. Each save method reads that getter first and treats -1 as an empty tally, so the first
 * write stores the increment alone. The average is built from a separate play count and score sum,
 * so saveAverageScore is meant to be called once per finished game.
 */
package valdavia.game.calcfast.storedata

import android.app.Activity
import android.content.SharedPreferences

class StatsSaver(activity: Activity) {

    private val pref: SharedPreferences = activity.getSharedPreferences("stats", Activity.MODE_PRIVATE)

    /**
     * The -1 default is the sentinel that the save methods read as "no tally yet".
     */
    fun getCorrect() = pref.getInt("correct", -1)
    fun getTotalAnsweres() = pref.getInt("totalAnsweres", -1)
    fun getCorrectMultiplication() = pref.getInt("correctMultiplication", -1)
    fun getTotalAnsweresMultiplication() = pref.getInt("totalAnsweresMultiplication", -1)
    fun getCorrectDivision() = pref.getInt("correctDivision", -1)
    fun getTotalAnsweresDivision() = pref.getInt("totalAnsweresDivision", -1)
    fun getCorrectPlus() = pref.getInt("correctPlus", -1)
    fun getTotalAnsweresPlus() = pref.getInt("totalAnsweresPlus", -1)
    fun getCorrectMinus() = pref.getInt("correctMinus", -1)
    fun getTotalAnsweresMinus() = pref.getInt("totalAnsweresMinus", -1)
    fun getAverageScore() = pref.getInt("averageScore", -1)

    fun saveCorrect(add: Int){
        // Example: with nothing stored, saveCorrect(3) stores 3; with 5 stored, it stores 8.
        val newScore = if (getCorrect() == -1) add else getCorrect() + add
        pref.edit().putInt("correct", newScore).apply()
    }
    fun saveTotalAnsweres(add: Int){
        val newScore = if (getTotalAnsweres() == -1) add else getTotalAnsweres() + add
        pref.edit().putInt("totalAnsweres", newScore).apply()
    }

    fun saveCorrectMultiplication(add: Int){
        val newScore = if (getCorrectMultiplication() == -1) add else getCorrectMultiplication() + add
        pref.edit().putInt("correctMultiplication", newScore).apply()
    }
    fun saveTotalAnsweresMultiplication(add: Int){
        val newScore = if (getTotalAnsweresMultiplication() == -1) add else getTotalAnsweresMultiplication() + add
        pref.edit().putInt("totalAnsweresMultiplication", newScore).apply()
    }

    fun saveCorrectDivision(add: Int){
        val newScore = if (getCorrectDivision() == -1) add else getCorrectDivision() + add
        pref.edit().putInt("correctDivision", newScore).apply()
    }
    fun saveTotalAnsweresDivision(add: Int){
        val newScore = if (getTotalAnsweresDivision() == -1) add else getTotalAnsweresDivision() + add
        pref.edit().putInt("totalAnsweresDivision", newScore).apply()
    }

    fun saveCorrectPlus(add: Int){
        val newScore = if (getCorrectPlus() == -1) add else getCorrectPlus() + add
        pref.edit().putInt("correctPlus", newScore).apply()
    }
    fun saveTotalAnsweresPlus(add: Int){
        val newScore = if (getTotalAnsweresPlus() == -1) add else getTotalAnsweresPlus() + add
        pref.edit().putInt("totalAnsweresPlus", newScore).apply()
    }

    fun saveCorrectMinus(add: Int){
        val newScore = if (getCorrectMinus() == -1) add else getCorrectMinus() + add
        pref.edit().putInt("correctMinus", newScore).apply()
    }
    fun saveTotalAnsweresMinus(add: Int){
        val newScore = if (getTotalAnsweresMinus() == -1) add else getTotalAnsweresMinus() + add
        pref.edit().putInt("totalAnsweresMinus", newScore).apply()
    }

    fun saveAverageScore(newScore: Int) {
        // Play count and score sum default to 0 rather than -1, so the first call gives times 1
        // and a sum equal to newScore.
        val times = pref.getInt("totalTimesPlayed", 0) + 1
        // The sum is kept as a Long, so it can hold totals beyond the Int range before being
        // divided.
        val totalScore = pref.getLong("totalScore", 0) + newScore
        // Integer division truncates: a sum of 25 over 2 games gives an average of 12.
        val averageScore = totalScore / times

        // All three keys go in one edit, so the count, sum and average are applied together.
        pref.edit().putInt("totalTimesPlayed", times).putLong("totalScore", totalScore)
                .putInt("averageScore", averageScore.toInt()).apply()
    }

    fun clearData() {
        // This also drops the play count and score sum, so the average restarts from the next game
        // saved.
        pref.edit().clear().apply()
    }
}
