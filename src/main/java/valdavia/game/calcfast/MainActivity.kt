/*
 * Runs the main menu: its buttons open fragments that replace the whole content view on the back
 * stack, and it logs Firebase Analytics events and reports finished games to Google Play Games
 * achievements and leaderboards. Sign-in state is read from GoogleSignIn's cached last account.
 * onResume either attaches the games clients through onConnected or tries a silent sign-in. If
 * that fails, it can fall back to the interactive intent, whose outcome arrives in
 * onActivityResult. Score and play tallies made while signed out go to GooglePlaySaver and are
 * pushed when onConnected runs. A SoundPlayer lives from onStart to onStop, and navigation
 * exceptions are logged to Crashlytics instead of being thrown.
 */
package valdavia.game.calcfast

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageButton
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment

import com.crashlytics.android.Crashlytics
import com.google.android.gms.auth.api.Auth
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.games.AchievementsClient
import com.google.android.gms.games.Games
import com.google.android.gms.games.LeaderboardsClient
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.appindexing.Action
import com.google.firebase.appindexing.FirebaseUserActions
import com.google.firebase.appindexing.builders.Actions

import valdavia.game.calcfast.fragments.GameWindow
import valdavia.game.calcfast.fragments.Highscore
import valdavia.game.calcfast.fragments.RatingFragment
import valdavia.game.calcfast.fragments.Settings
import valdavia.game.calcfast.fragments.Stats
import valdavia.game.calcfast.gamelogic.Calculation
import valdavia.game.calcfast.storedata.FailDatabase
import valdavia.game.calcfast.storedata.FailRepository
import valdavia.game.calcfast.storedata.GooglePlaySaver
import valdavia.game.calcfast.storedata.HighscoreSaver
import valdavia.game.calcfast.storedata.ReviewSaver
import valdavia.game.calcfast.storedata.SettingsSaver

class MainActivity : AppCompatActivity() {

    /**
     * Created in onCreate; failRepository force-unwraps it, so failRepository must not be read
     * before onCreate has run.
     */
    private var mAppExecutors: AppExecutors? = null
    private var mFirebaseAnalytics: FirebaseAnalytics? = null
    private var soundPlayer: SoundPlayer? = null
    private var mGoogleSignInClient: GoogleSignInClient? = null
    private var mAchievementsClient: AchievementsClient? = null
    private var mLeaderboardsClient: LeaderboardsClient? = null
    /**
     * Set when the user asks for the leaderboard or achievements while signed out; onConnected
     * opens the requested screen after sign-in and clears the flag.
     */
    private var tryToOpenLeaderboard = false
    private var tryToOpenAchievments = false
    /**
     * True only from onCreate until the first onResume that tries a silent sign-in, so only that
     * first attempt may fall back to the interactive sign-in prompt.
     */
    private var askForSignin = false
    private var reviewSaver: ReviewSaver? = null
    private var googlePlaySaver: GooglePlaySaver? = null

    /**
     * Replaced by toHighscore(score, calculations) before the highscore fragment opens; it stays
     * an empty list until a game has finished in this activity instance.
     */
    var lastGameCalculations: List<Calculation> = listOf()
        private set

    /**
     * Looked up through getInstance on every access rather than being cached in a field.
     */
    private val database: FailDatabase
        get() = FailDatabase.getInstance(this)

    val failRepository: FailRepository
        get() {
            return FailRepository.getInstance(database, mAppExecutors!!)
        }

    /**
     * Read fresh on each access from the cached account, not from the client fields. It can be
     * true while mAchievementsClient or mLeaderboardsClient is still null, which is why the
     * clients are always called with ?.
     */
    private val isSignedIn: Boolean
        get() = GoogleSignIn.getLastSignedInAccount(this) != null

    /**
     * Builds a new Action on every read, so onStart and onStop each pass their own equal-valued
     * instance to FirebaseUserActions.
     */
    private val indexApiAction: Action
        get() = Actions.newView("Main", "http://app.example")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        initOnClickListeners()

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this)

        reviewSaver = ReviewSaver(this)
        googlePlaySaver = GooglePlaySaver(this)

        // Uses the games sign-in defaults unchanged; the resulting client is used for both silent
        // and interactive sign-in and for sign-out.
        val signInOptions = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN)
                .build()
        mGoogleSignInClient = GoogleSignIn.getClient(this, signInOptions)
        askForSignin = true

        mAppExecutors = AppExecutors()
    }

    override fun onStart() {
        super.onStart()

        initSoundPlayer()

        // Counted on every onStart, so coming back from another app also counts as an open.
        reviewSaver?.incrementNumberOfOpens()
        // The rating dialog cannot be dismissed by back or an outside tap. remindUserLater is
        // recorded as soon as it is shown, whatever the user then picks.
        if (reviewSaver!!.promptUserForReview()) {
            val ratingFragment = RatingFragment()
            ratingFragment.isCancelable = false
            ratingFragment.show(supportFragmentManager, "rating")

            reviewSaver?.remindUserLater()
        }

        FirebaseUserActions.getInstance().start(indexApiAction)
    }

    override fun onResume() {
        super.onResume()
        // Refreshes the clients for an account that is already cached. Only when there is none,
        // and automatic connecting is still wanted, is a silent sign-in tried.
        checkIfAlreadySignedIn()
        if (!isSignedIn && googlePlaySaver!!.wantToConnect) {
            signInSilently(askForSignin)
            askForSignin = false
        }
    }

    override fun onStop() {
        super.onStop()

        releaseSoundPlayer()

        FirebaseUserActions.getInstance().end(indexApiAction)
    }

    fun newGame() {
        openFragment(GameWindow())
        sendFirebaseEvent("user_begins_game")
    }

    /**
     * Pops an open fragment to return toward the menu; with an empty back stack the default
     * handling finishes the activity. Popping after state is saved can throw
     * IllegalStateException, which is logged instead of crashing.
     */
    override fun onBackPressed() {
        try {
            if (supportFragmentManager.backStackEntryCount != 0) {
                supportFragmentManager.popBackStack()
            } else {
                super.onBackPressed()
            }
        } catch (e: Exception) {
            Crashlytics.logException(e)
        }

    }

    fun back() {
        onBackPressed()
    }

    fun toSettings() {
        openFragment(Settings())
    }

    /**
     * Replaces android.R.id.content, so the fragment covers the whole menu layout. addToBackStack
     * lets back return to the menu. commitAllowingStateLoss permits committing after state is
     * saved, at the cost of the change being lost if the activity is restored.
     */
    private fun openFragment(fragment: Fragment) {
        try {
            supportFragmentManager.beginTransaction()
                .replace(android.R.id.content, fragment)
                .addToBackStack(null)
                .commitAllowingStateLoss()
        } catch (e: Exception) {
            Crashlytics.logException(e)
        }
    }

    fun toHighscore() {
        openFragment(Highscore())
        sendFirebaseEvent("user_view_highscore")
    }

    /**
     * Pops the game fragment first so that back from the highscore screen lands on the menu
     * instead of the finished game. The achievement helpers run even when signed out, because each
     * one stores an offline tally in that case.
     */
    fun toHighscore(score: Int, calculations: List<Calculation>) {
        try {
            lastGameCalculations = calculations

            if (supportFragmentManager.backStackEntryCount != 0) {
                supportFragmentManager.popBackStack()
            }

            openFragment(Highscore.newInstance(score))

            unlockScoreAchievments(score)
            incrementTotalScoreAchievment(score)
            incrementPlayedAchievment()

            sendScoreToGoogleServicesLeaderboard(score)

            sendScoreFirebase(score)

            reviewSaver?.incrementNumberOfPlays()
        } catch (e: Exception) {
            Crashlytics.logException(e)
        }

    }

    fun toStats() {
        openFragment(Stats())
        sendFirebaseEvent("user_views_statistics")
    }

    private fun initOnClickListeners() {
        findViewById<View>(R.id.newGame).setOnClickListener { newGame() }
        findViewById<View>(R.id.toHighscore).setOnClickListener { toHighscore() }
        findViewById<View>(R.id.toStats).setOnClickListener { toStats() }
        findViewById<View>(R.id.toSettings).setOnClickListener { toSettings() }
        findViewById<View>(R.id.gamesSignInOut).setOnClickListener { logInOrOff() }
        findViewById<View>(R.id.showAchievements).setOnClickListener { showAchievements() }
        findViewById<View>(R.id.showLeaderboard).setOnClickListener { showLeaderboard() }
    }

    /**
     * The score is sent as a long under the key score; nothing is logged if analytics was never
     * initialised.
     */
    fun sendScoreFirebase(score: Int) {
        val bundle = Bundle()
        bundle.putLong("score", score.toLong())
        if (mFirebaseAnalytics != null) {
            mFirebaseAnalytics!!.logEvent("post_score", bundle)
        }
    }

    fun usersShowsRunDetails() {
        val bundle = Bundle()
        bundle.putString("item_category", "Run details")
        if (mFirebaseAnalytics != null) {
            mFirebaseAnalytics!!.logEvent("view_item_list", bundle)
        }
    }

    /**
     * Creates a player only when the sound setting is on and none exists yet, so repeated onStart
     * calls reuse the same instance.
     */
    fun initSoundPlayer() {
        if (soundPlayer == null) {
            val settingsSaver = SettingsSaver(this)
            if (settingsSaver.sound) {
                soundPlayer = SoundPlayer(this)
            }
        }
    }

    /**
     * Clearing the field after release makes the next onStart or retrieveSoundPlayer build a new
     * player, which picks up any change to the sound setting.
     */
    fun releaseSoundPlayer() {
        if (soundPlayer != null) {
            soundPlayer!!.release()
        }
        soundPlayer = null
    }

    /**
     * Returns null whenever sound is turned off in settings, so callers must handle a missing
     * player.
     */
    fun retrieveSoundPlayer(): SoundPlayer? {
        if (soundPlayer == null) {
            val settingsSaver = SettingsSaver(this)
            if (settingsSaver.sound) {
                soundPlayer = SoundPlayer(this)
            }
        }

        return soundPlayer
    }

    private fun sendFirebaseEvent(event: String) {
        if (mFirebaseAnalytics != null) {
            mFirebaseAnalytics!!.logEvent(event, Bundle())
        }
    }

    fun userNeverWantsReviewPrompt() {
        if (reviewSaver != null) {
            reviewSaver!!.userNeverWantsReviewPrompt()
        }
    }

    ///////////////Google Games

    private fun checkIfAlreadySignedIn() {
        // Re-runs onConnected on each resume for a cached account, so the clients and the sign-in
        // button icon are rebuilt even when they are already set.
        if (isSignedIn) {
            onConnected(GoogleSignIn.getLastSignedInAccount(this)!!)
        }
    }

    /**
     * The listener is registered with this activity, so Play services drops it when the activity
     * stops. With interactiveSignOn false, a failed silent attempt just leaves the user signed
     * out.
     */
    private fun signInSilently(interactiveSignOn: Boolean) {
        if (mGoogleSignInClient != null) {
            val task = mGoogleSignInClient!!.silentSignIn()
            task?.addOnCompleteListener(this) { task ->
                if (task.isSuccessful) {
                    onConnected(task.result!!)
                } else if (interactiveSignOn) {
                    startSignInIntent()
                }
            }
        }
    }

    private fun startSignInIntent() {
        // The result returns through onActivityResult under RC_SIGN_IN.
        startActivityForResult(mGoogleSignInClient?.signInIntent, RC_SIGN_IN)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)

        if (requestCode == RC_SIGN_IN) {
            // Only a successful result turns automatic connecting back on and resets the error
            // counter. Any other non-cancel result goes to signInFailed and uses up one retry.
            if (resultCode == Activity.RESULT_OK) {
                val result = Auth.GoogleSignInApi.getSignInResultFromIntent(intent)
                if (result.isSuccess) {
                    onConnected(result.signInAccount!!)
                    googlePlaySaver?.wantToConnect = true
                    googlePlaySaver?.resetErrorConnections()
                    sendFirebaseEvent("user_signed_in")
                } else {
                    signInFailed()
                }
            } else if (resultCode == Activity.RESULT_CANCELED) {
                googlePlaySaver?.wantToConnect = false //If user regected sign on prompt, never ask again
                sendFirebaseEvent("user_denied_sign_in")
            } else {
                signInFailed()
            }
        } else if (requestCode == REQUEST_ACHIEVEMENTS || requestCode == REQUEST_LEADERBOARD) {
            if (resultCode == 10001) { //Result code from the games UI that leads to signing out
                signOut()
            }
        }
    }

    /**
     * decrementErrorConnect returns the retries still left. Once that is zero or below, automatic
     * connecting is switched off until an interactive sign-in succeeds.
     */
    private fun signInFailed() {
        Toast.makeText(this, getString(R.string.connectError), Toast.LENGTH_SHORT).show()
        val numberErrors = googlePlaySaver!!.decrementErrorConnect()
        if (numberErrors <= 0) {
            googlePlaySaver?.wantToConnect = false
        }
    }

    /**
     * onDisconnected runs only after the sign-out task succeeds; a failed task leaves the clients
     * and icon as they were.
     */
    private fun signOut() {
        if (!isSignedIn) {
            return
        }

        if (mGoogleSignInClient != null) {
            val task = mGoogleSignInClient!!.signOut()
            task?.addOnCompleteListener(this) { task ->
                if (task.isSuccessful) {
                    onDisconnected()
                }
            }
        }
    }

    /**
     * Both dialog buttons share one listener and only the positive one acts. Signed out, it passes
     * true, so a failed silent attempt opens the interactive prompt.
     */
    fun logInOrOff() {
        if (isSignedIn) {
            val dialogClickListener = { _: DialogInterface, which: Int ->
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    signOut()
                    googlePlaySaver?.wantToConnect = false //If user choose to sign out, don't want to sign in again later
                }
            }

            AlertDialog.Builder(this)
                .setMessage(getString(R.string.logOff))
                .setPositiveButton(getString(R.string.yes), dialogClickListener)
                .setNegativeButton(getString(R.string.no), dialogClickListener)
                    .show()
        } else {
            signInSilently(true)
        }
    }

    private fun onConnected(googleSignInAccount: GoogleSignInAccount) {
        // Anchors Play Games popups, such as achievement unlock banners, to the main layout of
        // this activity.
        Games.getGamesClient(this, googleSignInAccount).setViewForPopups(findViewById(R.id.mainLayout))
        mAchievementsClient = Games.getAchievementsClient(this, googleSignInAccount)
        mLeaderboardsClient = Games.getLeaderboardsClient(this, googleSignInAccount)

        // Runs after the clients are assigned, because it needs mAchievementsClient to push the
        // tallies made while signed out.
        checkAllreadyMadeAchievmentNotUnlocked()

        findViewById<ImageButton>(R.id.gamesSignInOut).setImageResource(R.drawable.games_controller)

        // Only one pending screen is opened; show* clears the other flag, so at most one is set in
        // practice.
        if (tryToOpenAchievments) {
            showAchievements()
            tryToOpenAchievments = false
        } else if (tryToOpenLeaderboard) {
            showLeaderboard()
            tryToOpenLeaderboard = false
        }
    }

    private fun onDisconnected() {
        mAchievementsClient = null
        mLeaderboardsClient = null
        findViewById<ImageButton>(R.id.gamesSignInOut).setImageResource(R.drawable.games_controller_signin)
    }

    /**
     * Unlocks grade achievements from the stored best score at index 0.
     * incrementTotalScoreAchievment(0) flushes the saved offline score without adding new points,
     * and the saved play count is sent and then reset.
     */
    private fun checkAllreadyMadeAchievmentNotUnlocked() {
        if (!isSignedIn || mAchievementsClient == null) {
            return
        }

        val scoreSaver = HighscoreSaver(this)
        val score = scoreSaver.highscore[0]
        unlockScoreAchievments(score)
        incrementTotalScoreAchievment(0)

        val increment = googlePlaySaver!!.incrementPlayed
        if (increment > 0) {
            mAchievementsClient?.increment(getString(R.string.achievement_addicted), increment)
        }
        googlePlaySaver?.resetPlayedSharedPref()
    }

    /**
     * The thresholds are cumulative: a score of 1600 unlocks grade B and grade C but not grade A.
     * Unlocks are sent again after every game.
     */
    fun unlockScoreAchievments(score: Int) {
        if (!isSignedIn) {
            return
        }

        if (score >= 2000) {
            mAchievementsClient?.unlock(getString(R.string.achievement_grade_a))
        }
        if (score >= 1500) {
            mAchievementsClient?.unlock(getString(R.string.achievement_grade_b))
        }
        if (score >= 1000) {
            mAchievementsClient?.unlock(getString(R.string.achievement_grade_c))
        }
    }

    /**
     * Example: 13 saved points plus add 50 gives 63. That is 63 / 20 = 3 steps sent to the
     * achievement, with 3 points left over saved for later. Signed out, only the new points are
     * handed to saveIncrementScore.
     */
    fun incrementTotalScoreAchievment(add: Int) {
        if (isSignedIn) {
            var score = googlePlaySaver!!.incrementScore
            score += add
            if (recalculateScoreToAchievment(score) > 0) {
                mAchievementsClient?.increment(getString(R.string.achievement_math_genius), recalculateScoreToAchievment(score))
            }
            googlePlaySaver?.resetTotalScoreSharedPref()
            googlePlaySaver?.saveIncrementScore(leftOverScoreToAchievment(score))
        } else {
            googlePlaySaver?.saveIncrementScore(add)
        }
    }

    /**
     * Signed in, one step is sent at once; otherwise the play is tallied locally and sent later by
     * checkAllreadyMadeAchievmentNotUnlocked.
     */
    fun incrementPlayedAchievment() {
        if (isSignedIn) {
            mAchievementsClient?.increment(getString(R.string.achievement_addicted), 1)
        } else {
            googlePlaySaver?.saveIncrementPlayed()
        }
    }

    /**
     * Integer division drops the remainder, which leftOverScoreToAchievment keeps; together they
     * split a score into whole achievement steps plus leftover points.
     */
    private fun recalculateScoreToAchievment(score: Int): Int {
        return score / SCORE_ACHIEVMENT_FACTOR
    }

    private fun leftOverScoreToAchievment(score: Int): Int {
        return score % SCORE_ACHIEVMENT_FACTOR
    }

    /**
     * Signed out, the request is remembered and sign-in is started with the interactive fallback,
     * so onConnected can open the achievements afterwards.
     */
    fun showAchievements() {
        if (isSignedIn) {
            val task = mAchievementsClient?.getAchievementsIntent()
            task?.addOnSuccessListener { intent -> startGooglePlayServicesIntent(intent, REQUEST_ACHIEVEMENTS) }?.addOnFailureListener {
                Crashlytics.logException(it)
            }
        } else {
            tryToOpenAchievments = true
            signInSilently(true)
            tryToOpenLeaderboard = false //only try one at a time
        }
    }

    /**
     * Scores are submitted only when signed in and are not stored for later, unlike the
     * achievement tallies.
     */
    private fun sendScoreToGoogleServicesLeaderboard(score: Int) {
        if (isSignedIn) {
            mLeaderboardsClient?.submitScore(getString(R.string.leaderboard_leaderboard), score.toLong())
            sendFirebaseEvent("score_to_leaderboard")
        }
    }

    fun showLeaderboard() {
        if (isSignedIn) {
            val task = mLeaderboardsClient?.getLeaderboardIntent(getString(R.string.leaderboard_leaderboard))
            task?.addOnSuccessListener { intent -> startGooglePlayServicesIntent(intent, REQUEST_LEADERBOARD) }?.addOnFailureListener {
                Crashlytics.logException(it)
            }
        } else {
            tryToOpenLeaderboard = true
            signInSilently(true)
            tryToOpenAchievments = false //only try one at a time
        }
    }

    /**
     * If the launch throws and Play services reports a user-resolvable problem, an error dialog is
     * shown using the same request code. Every other failure is only logged.
     */
    private fun startGooglePlayServicesIntent(intent: Intent, request: Int) {
        try {
            startActivityForResult(intent, request)
        } catch (e: Exception) {
            val apiAvailability = GoogleApiAvailability.getInstance()
            val errorCode = apiAvailability.isGooglePlayServicesAvailable(this)
            if (errorCode != ConnectionResult.SUCCESS && apiAvailability.isUserResolvableError(errorCode)) {
                apiAvailability.getErrorDialog(this, errorCode, request)?.show()
            } else {
                Crashlytics.logException(e)
            }
        }

    }

    companion object {

        /**
         * These request codes route results in onActivityResult, so they must stay distinct from
         * each other.
         */
        private const val RC_SIGN_IN = 9001
        private const val REQUEST_ACHIEVEMENTS = 8001
        private const val REQUEST_LEADERBOARD = 7001
        private const val SCORE_ACHIEVMENT_FACTOR = 20 //will give an achivment for every 20 score this number wil be added localy and added if signed i with google play
    }

}
