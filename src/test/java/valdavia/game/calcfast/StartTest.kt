/*
 * Checks that the main menu's new game button opens the game screen, building the activity
 * directly rather than through startApp, so the animation clock is left as it is and idle() lets
 * the fragment transaction run.
 */
package valdavia.game.calcfast

import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import valdavia.game.calcfast.fragments.GameWindow

@RunWith(RobolectricTestRunner::class)
class StartTest {

    @Test
    fun mainMenuOpensTheGame() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val newGame = activity.findViewById<View>(R.id.newGame)
        assertEquals(View.VISIBLE, newGame.visibility)

        newGame.performClick()
        idle()

        assertTrue(activity.supportFragmentManager.findFragmentById(android.R.id.content) is GameWindow)
    }
}
