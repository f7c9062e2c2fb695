/*
 * Checks the app's sign-in to the games service and what it sends there. It covers the sign-in
 * screen on first start, how a cancel or repeated failures turn auto connect off, and sign-out
 * confirmation. It also checks achievement steps and the leaderboard after rounds, rounds kept
 * while signed out, and the analytics events and crash log. Results of the started screens are fed
 * back through Robolectric's activity shadow. What reached the service is read back from a shared
 * preferences file under steps:, unlocked: and best: keys, while GooglePlaySaver holds the flags
 * and pending counters carried between calls.
 */
package valdavia.game.calcfast

import android.accounts.AccountManager
import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.widget.ImageButton
import com.google.android.gms.auth.api.signin.GoogleSignIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivity.IntentForResult
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import valdavia.game.calcfast.storedata.GooglePlaySaver
import valdavia.game.calcfast.storedata.HighscoreSaver

@RunWith(RobolectricTestRunner::class)
class PlayGamesTest {

    /**
     * Takes the next activity started for a result and fails unless it carries the expected
     * request code.
     */
    private fun MainActivity.screenAsked(requestCode: Int): IntentForResult {
        val asked = shadowOf(this).nextStartedActivityForResult
        assertEquals(requestCode, asked.requestCode)
        return asked
    }

    /** Answers the sign-in screen as a person would: choosing an account, or none. */
    private fun MainActivity.answerSignIn(asked: IntentForResult, resultCode: Int, account: String? = null) {
        // nextFrame lets the listeners waiting on the sign-in result run before the caller checks
        // anything.
        shadowOf(this).receiveResult(asked.intent, resultCode, Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, account))
        nextFrame()
    }

    /**
     * A started app whose first sign-in screen has already been answered with an account.
     */
    private fun signedIn() = startApp().get().apply { answerSignIn(screenAsked(SIGN_IN), Activity.RESULT_OK, "player@example.com") }

    /**
     * The resource id the sign-in/out button's image was made from, which tells the signed-in icon
     * from the signed-out one.
     */
    private fun MainActivity.icon() = shadowOf(findViewById<ImageButton>(R.id.gamesSignInOut).drawable).createdFromResId

    private fun Context.server() = getSharedPreferences("play-games-stand-in", Context.MODE_PRIVATE)

    /**
     * Steps recorded for one achievement, 0 when none.
     */
    private fun Context.steps(id: Int) = server().getInt("steps:" + getString(id), 0)

    /**
     * Those of the three grade achievements recorded as unlocked, kept in the order A, B, C.
     */
    private fun Context.unlocked() = listOf(R.string.achievement_grade_a, R.string.achievement_grade_b, R.string.achievement_grade_c)
            .filter { server().getBoolean("unlocked:" + getString(it), false) }

    /**
     * Messages logged under the FirebaseAnalytics tag, in logging order; each is the event name, a
     * space and its parameters.
     */
    private fun events() = ShadowLog.getLogsForTag("FirebaseAnalytics").map { it.msg }

    @Test
    fun signInScreenOnFirstResume() {
        val activity = startApp().get()
        val asked = activity.screenAsked(SIGN_IN)
        // Until the sign-in completes, the button shows the signed-out icon.
        assertEquals(R.drawable.games_controller_signin, activity.icon())
        // One failure is counted before the sign-in succeeds.
        GooglePlaySaver(activity).decrementErrorConnect()

        activity.answerSignIn(asked, Activity.RESULT_OK, "player@example.com")
        assertEquals(R.drawable.games_controller, activity.icon())
        val saver = GooglePlaySaver(activity)
        assertTrue(saver.wantToConnect)
        // A successful sign-in resets the failure counter, so the next decrement returns 2
        // although one was made before.
        assertEquals(2, saver.decrementErrorConnect())
        assertTrue(events().contains("user_signed_in "))

        // A later start finds the account signed in and asks for no sign-in screen.
        val later = startApp().get()
        assertEquals(R.drawable.games_controller, later.icon())
        assertNull(shadowOf(later).nextStartedActivityForResult)
    }

    @Test
    fun cancelTurnsAutoConnectOff() {
        val activity = startApp().get()
        // Cancelling the sign-in screen turns wantToConnect off, so the next start asks for no
        // sign-in screen.
        activity.answerSignIn(activity.screenAsked(SIGN_IN), Activity.RESULT_CANCELED)
        assertFalse(GooglePlaySaver(activity).wantToConnect)
        assertTrue(events().contains("user_denied_sign_in "))
        assertNull(shadowOf(startApp().get()).nextStartedActivityForResult)
    }

    @Test
    fun thirdFailedSignInTurnsAutoConnectOff() {
        val activity = startApp().get()
        val asked = activity.screenAsked(SIGN_IN)
        // An OK result without an account name is a failed sign-in: the first two failures show
        // the connect error and keep auto connect on.
        repeat(2) {
            activity.answerSignIn(asked, Activity.RESULT_OK)
            assertEquals(activity.getString(R.string.connectError), ShadowToast.getTextOfLatestToast())
            assertTrue(GooglePlaySaver(activity).wantToConnect)
        }
        // The third failure, here with another result code, turns auto connect off and leaves the
        // signed-out icon.
        activity.answerSignIn(asked, Activity.RESULT_FIRST_USER)
        assertFalse(GooglePlaySaver(activity).wantToConnect)
        assertEquals(R.drawable.games_controller_signin, activity.icon())
    }

    @Test
    fun signOutAsksFirst() {
        val activity = signedIn()
        activity.click(R.id.gamesSignInOut)
        // Declining the confirm dialog keeps the player signed in.
        answerDialog(DialogInterface.BUTTON_NEGATIVE)
        assertEquals(R.drawable.games_controller, activity.icon())

        activity.click(R.id.gamesSignInOut)
        answerDialog(DialogInterface.BUTTON_POSITIVE)
        assertEquals(R.drawable.games_controller_signin, activity.icon())
        // Accepting signs out, leaves no last signed-in account and turns auto connect off, so
        // later starts do not sign in by themselves.
        assertNull(GoogleSignIn.getLastSignedInAccount(activity))
        assertFalse(GooglePlaySaver(activity).wantToConnect)
    }

    @Test
    fun achievementsAndLeaderboardAfterARound() {
        val activity = signedIn()
        // One right answer scores 50.
        activity.playRound(right = 1)
        // The addicted achievement gets one step per round played.
        assertEquals(1, activity.steps(R.string.achievement_addicted))
        // Math genius gets one step per 20 points and keeps the rest: 50 gives 2 steps and leaves
        // 10 in incrementScore.
        assertEquals(2, activity.steps(R.string.achievement_math_genius))
        assertEquals(10, GooglePlaySaver(activity).incrementScore)
        // The leaderboard holds the round's score of 50.
        assertEquals(50, activity.server().getLong("best:leaderboard_leaderboard", 0))
        assertTrue(events().containsAll(listOf("score_to_leaderboard ", "post_score score=50")))
    }

    @Test
    fun roundsWhileSignedOutAreSentOnSignIn() {
        val activity = startApp().get()
        val asked = activity.screenAsked(SIGN_IN)
        // A best score of 1600 sits at the top of the table before sign-in.
        HighscoreSaver(activity).setHighscore(intArrayOf(1600, 0, 0, 0, 0), Array(5) { "" })
        // While signed out nothing is sent; the round is kept as one pending play and 50 pending
        // points.
        activity.playRound(right = 1)
        assertEquals(0, activity.steps(R.string.achievement_addicted))
        assertEquals(1, GooglePlaySaver(activity).incrementPlayed)
        assertEquals(50, GooglePlaySaver(activity).incrementScore)

        activity.answerSignIn(asked, Activity.RESULT_OK, "player@example.com")
        // Signing in sends the pending work: grades from the 1600 best score (B and C, not A), one
        // addicted step, two math genius steps with 10 points kept, and no leaderboard post.
        assertEquals(listOf(R.string.achievement_grade_b, R.string.achievement_grade_c), activity.unlocked())
        assertEquals(1, activity.steps(R.string.achievement_addicted))
        assertEquals(2, activity.steps(R.string.achievement_math_genius))
        assertEquals(0, GooglePlaySaver(activity).incrementPlayed)
        assertEquals(10, GooglePlaySaver(activity).incrementScore)
        assertFalse(activity.server().contains("best:leaderboard_leaderboard"))
    }

    @Test
    fun gradesAndMathGeniusSteps() {
        val activity = signedIn()
        // Grade thresholds: 999 unlocks nothing, 1000 unlocks C, 1500 adds B and 2000 adds A.
        activity.unlockScoreAchievments(999)
        assertEquals(listOf<Int>(), activity.unlocked())
        activity.unlockScoreAchievments(1000)
        assertEquals(listOf(R.string.achievement_grade_c), activity.unlocked())
        activity.unlockScoreAchievments(1500)
        assertEquals(listOf(R.string.achievement_grade_b, R.string.achievement_grade_c), activity.unlocked())
        activity.unlockScoreAchievments(2000)
        assertEquals(3, activity.unlocked().size)

        // With 15 points pending, 47 more make 62: three steps of 20 and 2 left over; then 2 + 18
        // = 20 gives a fourth step and leaves 0.
        GooglePlaySaver(activity).saveIncrementScore(15)
        activity.incrementTotalScoreAchievment(47)
        assertEquals(3, activity.steps(R.string.achievement_math_genius))
        assertEquals(2, GooglePlaySaver(activity).incrementScore)
        activity.incrementTotalScoreAchievment(18)
        assertEquals(4, activity.steps(R.string.achievement_math_genius))
        assertEquals(0, GooglePlaySaver(activity).incrementScore)
    }

    @Test
    fun achievementsAndLeaderboardButtons() {
        val activity = signedIn()
        activity.click(R.id.showLeaderboard)
        // The leaderboard screen is started with the leaderboard id as an extra.
        assertEquals("leaderboard_leaderboard", activity.screenAsked(LEADERBOARD).intent.getStringExtra("leaderboardId"))
        activity.click(R.id.showAchievements)
        // Answering the achievements screen with result code 10001 leaves the button showing the
        // signed-out icon.
        shadowOf(activity).receiveResult(activity.screenAsked(ACHIEVEMENTS).intent, 10001, null)
        nextFrame()
        assertEquals(R.drawable.games_controller_signin, activity.icon())

        // While signed out, the leaderboard button first asks for sign-in and opens the
        // leaderboard once that succeeds.
        activity.click(R.id.showLeaderboard)
        activity.answerSignIn(activity.screenAsked(SIGN_IN), Activity.RESULT_OK, "player@example.com")
        activity.screenAsked(LEADERBOARD)
        assertEquals(R.drawable.games_controller, activity.icon())
    }

    @Test
    fun analyticsEventsAndCrashLogs() {
        val controller = startApp()
        val activity = controller.get()
        // Starting the app logs a start action under the FirebaseUserActions tag.
        assertTrue(ShadowLog.getLogsForTag("FirebaseUserActions").any { it.msg == "start Main http://app.example" })
        activity.playRound(right = 0)
        activity.click(R.id.runDetails)
        activity.click(R.id.back)
        activity.click(R.id.toHighscore)
        activity.click(R.id.back)
        activity.click(R.id.toStats)
        // A round with no right answers posts a score of 0; run details logs a view_item_list
        // event, and the high score and statistics screens each log their own event, in this
        // order.
        assertEquals(listOf("user_begins_game ", "post_score score=0", "view_item_list item_category=Run details",
                "user_view_highscore ", "user_views_statistics "), events())

        // Pressing back while the activity is stopped leads to exactly one IllegalStateException,
        // which is recorded under the Crashlytics tag.
        controller.pause().stop()
        activity.back()
        assertTrue(ShadowLog.getLogsForTag("Crashlytics").single().throwable is IllegalStateException)
    }

    companion object {
        /**
         * Request codes the activity uses for the sign-in, achievements and leaderboard screens,
         * checked by screenAsked.
         */
        private const val SIGN_IN = 9001
        private const val ACHIEVEMENTS = 8001
        private const val LEADERBOARD = 7001
    }
}
