/*
 * Counts plays and app opens in the review preferences and decides from them whether to ask for a
 * review, unless the user has opted out for good.
 */
package valdavia.game.calcfast.storedata

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences

class ReviewSaver(activity: Activity) {
    private val pref: SharedPreferences = activity.getSharedPreferences("review", Context.MODE_PRIVATE)

    private val numberOfPlays: Int
        get() = pref.getInt("numberOfPlays", 0)

    private val numberOfOpens: Int
        get() = pref.getInt("numberOfOpens", 0)

    private fun userHasSaidNever(): Boolean {
        return pref.getBoolean("neverAskForUserReview", false)
    }

    /**
     * True only if the user hasn't opted out and there are at least 10 plays and 3 opens; e.g. 12
     * plays and 2 opens give false.
     */
    fun promptUserForReview(): Boolean {
        return !userHasSaidNever() && numberOfPlays >= 10 && numberOfOpens >= 3
    }

    fun userNeverWantsReviewPrompt() {
        pref.edit().putBoolean("neverAskForUserReview", true).apply()
    }

    fun incrementNumberOfPlays() {
        pref.edit().putInt("numberOfPlays", numberOfPlays + 1).apply()
    }

    fun incrementNumberOfOpens() {
        pref.edit().putInt("numberOfOpens", numberOfOpens + 1).apply()
    }

    /**
     * Zeroes both counters, so the prompt returns only after another 10 plays and 3 opens; the
     * opt-out flag is left as it is.
     */
    fun remindUserLater() {
        pref.edit().putInt("numberOfPlays", 0)
                .putInt("numberOfOpens", 0)
                .apply()
    }
}
