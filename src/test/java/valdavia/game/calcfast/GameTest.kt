/*
 * Drives the game screen under Robolectric with the animation clock paused, so each idle() call
 * moves time by an exact amount and the 3-second countdown, the 60-second round and each score
 * change can be checked at fixed moments. Each test starts from the main menu through startApp and
 * answers through the number pad helpers of TestSupport. It then reads the results back through
 * StatsSaver, the fail database or the view model.
 */
package valdavia.game.calcfast

import android.graphics.Color
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import valdavia.game.calcfast.fragments.GameWindow
import valdavia.game.calcfast.fragments.Highscore
import valdavia.game.calcfast.storedata.FailDatabase
import valdavia.game.calcfast.storedata.SettingsSaver
import valdavia.game.calcfast.storedata.StatsSaver
import valdavia.game.calcfast.viewmodel.GameViewModel
import java.util.concurrent.Executors

@RunWith(RobolectricTestRunner::class)
class GameTest {

    @Test
    fun playARound() {
        val activity = startApp().get()
        // Multiplication index 1 and division index 2 pick the * and : signs that the pattern
        // below allows besides + and -.
        SettingsSaver(activity).apply { multiplicationSignIndex = 1; divisionSignIndex = 2 }
        activity.startGame()
        assertEquals("3", activity.text(R.id.counttext))
        idle(3000)

        val calculation = activity.findViewById<TextView>(R.id.calculation)
        assertEquals(View.VISIBLE, calculation.visibility)
        assertTrue(calculation.text.toString(), calculation.text.matches(Regex("\\d+ [-+*:] \\d+ = ")))
        // Six digits are typed but only five stay, so the answer field holds at most five digits.
        activity.type("123456")
        assertTrue(calculation.text.endsWith("= 12345"))
        activity.click(R.id.delbutton)
        assertTrue(calculation.text.endsWith("= 1234"))
        // Four more deletes empty the field, so the first answer is typed from scratch.
        repeat(4) { activity.click(R.id.delbutton) }

        // A right answer adds 50.
        activity.answer(true)
        assertEquals("Score: 50", activity.text(R.id.score))
        assertEquals("+50", activity.text(R.id.scoreChange))
        assertEquals(Color.parseColor("#52f758"), activity.findViewById<TextView>(R.id.scoreChange).currentTextColor)
        // Submitting an empty field counts as a wrong answer: 50 - 15 = 35.
        activity.click(R.id.submitbutton)
        assertEquals("Score: 35", activity.text(R.id.score))
        assertEquals("-15", activity.text(R.id.scoreChange))
        assertEquals(Color.RED, activity.findViewById<TextView>(R.id.scoreChange).currentTextColor)

        // The round lasts 60 seconds: after 55 of them the timer shows 5, and after the last 5 the
        // calculation reads Finished! while the game screen stays up for one more second.
        idle(55000)
        assertEquals("Time: 5", activity.text(R.id.timer))
        idle(5000)
        assertEquals("Finished!", activity.text(R.id.calculation))
        assertTrue(activity.screen is GameWindow)
        idle(1000)

        assertTrue(activity.screen is Highscore)
        assertEquals("Your score: 35", activity.text(R.id.newScore))
        // Three calculations: the two answered and the one showing when time ran out.
        assertEquals(3, activity.lastGameCalculations.size)
        val stats = StatsSaver(activity)
        assertEquals(2, stats.getTotalAnsweres())
        assertEquals(1, stats.getCorrect())
        // The average over the one finished round is its score, 35.
        assertEquals(35, stats.getAverageScore())
        // Index 1 is the calculation submitted empty, the one counted wrong.
        val failed = activity.lastGameCalculations[1].calculation
        val dao = FailDatabase.getInstance(activity).failDao()
        // Room refuses queries on the main thread by default, so the lookup runs on its own
        // executor, and waitUntil repeats it until the background write has landed and the count
        // is 1.
        waitUntil { Executors.newSingleThreadExecutor().submit<Int?> { dao.getFail(failed)?.nrFails }.get() == 1 }
    }

    @Test
    fun aPauseWithoutAStopLeavesTheRoundRunning() {
        val controller = startApp()
        val activity = controller.get()
        activity.startGame()
        idle(3000)
        activity.answer(true)
        // pause() without stop() keeps the countdown going, so the round still ends 61 seconds
        // later with its one answer counted.
        controller.pause().resume()
        idle(61000)
        assertTrue(activity.screen is Highscore)
        assertEquals(1, StatsSaver(activity).getTotalAnsweres())
    }

    @Test
    fun flippedNumberPad() {
        val activity = startApp().get()
        SettingsSaver(activity).flippedNumPad = true
        activity.startGame()
        idle(3000)

        val topRow = activity.findViewById<View>(R.id.number1).parent as LinearLayout
        // With the pad flipped, the row holding number1 shows 7 8 9: the key ids keep their places
        // while their labels change.
        assertEquals(listOf("7", "8", "9"), (0..2).map { (topRow.getChildAt(it) as TextView).text.toString() })
        activity.click(R.id.number1)
        // So number1 types 7 and number9 types 3.
        assertTrue(activity.text(R.id.calculation).endsWith("= 7"))
        activity.click(R.id.number9)
        assertTrue(activity.text(R.id.calculation).endsWith("= 73"))
    }

    @Test
    fun soundsPlayAtTheirMoments() {
        val activity = startApp().get()
        // Sound is off by default, so there is no player until the switch is turned on.
        assertNull(activity.retrieveSoundPlayer())
        activity.click(R.id.toSettings)
        activity.click(R.id.soundSwitch)
        activity.click(R.id.settingsBack)
        val player = activity.retrieveSoundPlayer()
        assertNotNull(player)
        // The SoundPool is a private field of SoundPlayer and is read by reflection to reach its
        // Robolectric shadow.
        val pool = org.robolectric.Shadows.shadowOf(SoundPlayer::class.java.getDeclaredField("soundPool")
                .apply { isAccessible = true }.get(player) as android.media.SoundPool)
        val sounds = listOf(R.raw.beep, R.raw.beep_end, R.raw.correct_short, R.raw.error_short, R.raw.timer_5s)
        // Every sound is reported as loaded before the game plays any of them.
        sounds.forEach { pool.notifyResourceLoaded(it, true) }

        activity.startGame()
        // beep sounds as the 3-2-1 countdown starts and beep_end only once it is over.
        assertTrue(pool.wasResourcePlayed(R.raw.beep))
        assertFalse(pool.wasResourcePlayed(R.raw.beep_end))
        idle(3000)
        assertTrue(pool.wasResourcePlayed(R.raw.beep_end))
        activity.answer(true)
        assertTrue(pool.wasResourcePlayed(R.raw.correct_short))
        activity.answer(false)
        assertTrue(pool.wasResourcePlayed(R.raw.error_short))
        // timer_5s is due 55 seconds into the 60-second round: it has not played after 54000 ms
        // and has played after 1000 ms more.
        idle(54000)
        assertFalse(pool.wasResourcePlayed(R.raw.timer_5s))
        idle(1000)
        assertTrue(pool.wasResourcePlayed(R.raw.timer_5s))
    }

    @Test
    fun noCalculationRepeatsInARound() {
        val model = GameViewModel()
        model.initGame()
        // Each submit with nothing typed moves on to a new calculation, 300 times.
        repeat(300) { model.submitAnswer() }
        val done = model.doneCalculations
        // Each calculation is compared with all earlier ones, and any pair equal by compare fails
        // the test.
        assertTrue(done.indices.all { i -> (0 until i).none { done[it].compare(done[i]) } })
    }
}
