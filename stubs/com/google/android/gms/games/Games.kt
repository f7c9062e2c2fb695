// Stand-in for Google Play Games (not served by any registry this project reaches; the games server
// is not rebuilt). The server's part is kept in this stand-in's own SharedPreferences, per
// achievement and leaderboard id; the achievements and leaderboard screens are the host's part.
package com.google.android.gms.games

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.view.View
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

object Games {
    private fun server(context: Context) = context.getSharedPreferences("play-games-stand-in", Context.MODE_PRIVATE)

    fun getGamesClient(activity: Activity, account: GoogleSignInAccount) = GamesClient()

    fun getAchievementsClient(activity: Activity, account: GoogleSignInAccount) = AchievementsClient(server(activity))

    fun getLeaderboardsClient(activity: Activity, account: GoogleSignInAccount) = LeaderboardsClient(server(activity))
}

class GamesClient {
    private var viewForPopups: View? = null

    fun setViewForPopups(view: View) {
        viewForPopups = view
    }
}

class AchievementsClient(private val server: SharedPreferences) {

    fun unlock(id: String) {
        server.edit().putBoolean("unlocked:$id", true).apply()
    }

    fun increment(id: String, steps: Int) {
        server.edit().putInt("steps:$id", server.getInt("steps:$id", 0) + steps).apply()
    }

    fun getAchievementsIntent(): Task<Intent> = Tasks.forResult(Intent("com.google.android.gms.games.SHOW_ACHIEVEMENTS"))
}

class LeaderboardsClient(private val server: SharedPreferences) {

    fun submitScore(id: String, score: Long) {
        if (score > server.getLong("best:$id", Long.MIN_VALUE)) {
            server.edit().putLong("best:$id", score).apply()
        }
    }

    fun getLeaderboardIntent(id: String): Task<Intent> =
            Tasks.forResult(Intent("com.google.android.gms.games.SHOW_LEADERBOARD").putExtra("leaderboardId", id))
}
