/*
 * Checks the high score screen that follows a round: where a new score enters the five-place
 * table, and how its name is entered and saved. It also covers what the clear and back buttons do,
 * that recreating the screen keeps a single entry, and the run details popup. Each test seeds the
 * table through HighscoreSaver, plays a round with playRound, and compares the shown rows with the
 * stored scores. Scores follow the game's rule of +50 per right answer and -15 per wrong one.
 */
package valdavia.game.calcfast

import android.content.DialogInterface
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import valdavia.game.calcfast.storedata.HighscoreSaver
import valdavia.game.calcfast.storedata.SettingsSaver

@RunWith(RobolectricTestRunner::class)
class HighscoreTest {

    /**
     * Row view ids in table order, first place first.
     */
    private val places = listOf(R.id.firstPlace, R.id.secondPlace, R.id.thirdPlace, R.id.fourthPlace, R.id.fifthPlace)

    private fun MainActivity.rows() = places.map { text(it) }

    @Test
    fun newScoreGoesInAtItsPlaceAndClearEmptiesTheTable() {
        val activity = startApp().get()
        val saver = HighscoreSaver(activity)
        // Seeds a full table, ordered from the highest score down.
        saver.setHighscore(intArrayOf(500, 400, 300, 200, 100), arrayOf("Ann", "Bob", "Cid", "Dan", "Eve"))
        // The saved name is offered in the editor for the new entry.
        saver.prefName = "Zoe"

        // Seven right answers give 7 × 50 = 350, which lands between 400 and 300 in third place.
        activity.playRound(right = 7)

        // The third row shows only its number while the name is being entered, and 100 has fallen
        // off the end.
        assertEquals(listOf("1. Ann: 500", "2. Bob: 400", "3. ", "4. Cid: 300", "5. Dan: 200"), activity.rows())
        val row = activity.findViewById<LinearLayout>(R.id.linearLayoutThirdPlace)
        val name = row.getChildAt(1) as EditText
        assertEquals("Zoe", name.text.toString())
        assertEquals(": 350", (row.getChildAt(2) as TextView).text.toString())
        name.setText("Maximilian The Great")
        // The name field keeps at most ten characters.
        assertEquals("Maximilian", name.text.toString())
        // With the name set, child 3 of the row, its save button, is pressed.
        name.setText("Max")
        (row.getChildAt(3) as Button).performClick()
        assertEquals(listOf("1. Ann: 500", "2. Bob: 400", "3. Max: 350", "4. Cid: 300", "5. Dan: 200"), activity.rows())
        // After saving, the editor, score and button are removed and only the row text stays.
        assertEquals(1, row.childCount)
        // The typed name becomes the name offered next time.
        assertEquals("Max", saver.prefName)
        assertArrayEquals(intArrayOf(500, 400, 350, 300, 200), saver.highscore)

        activity.click(R.id.clear)
        // Declining the confirm dialog leaves the table as it was; only accepting empties it.
        answerDialog(DialogInterface.BUTTON_NEGATIVE)
        assertEquals("3. Max: 350", activity.text(R.id.thirdPlace))
        activity.click(R.id.clear)
        answerDialog(DialogInterface.BUTTON_POSITIVE)
        assertEquals(listOf("1. ", "2. ", "3. ", "4. ", "5. "), activity.rows())

        activity.click(R.id.back)
        // Back closes the screen, leaving no fragment in the content view.
        assertNull(activity.screen)
    }

    @Test
    fun scoresThatBeatNoPlaceStayOut() {
        val activity = startApp().get()
        HighscoreSaver(activity).setHighscore(intArrayOf(500, 400, 300, 200, 100), arrayOf("A", "B", "C", "D", "E"))
        // Two right answers give 100, equal to the fifth score, and it does not push that score
        // out: a tie does not enter.
        activity.playRound(right = 2)
        assertEquals("5. E: 100", activity.text(R.id.fifthPlace))
        // No name editor is added to the fifth row.
        assertEquals(1, activity.findViewById<LinearLayout>(R.id.linearLayoutFifthPlace).childCount)

        activity.click(R.id.back)
        // One wrong answer gives -15, which is shown but never stored.
        activity.playRound(right = 0, wrong = 1)
        assertEquals("Your score: -15", activity.text(R.id.newScore))
        assertArrayEquals(intArrayOf(500, 400, 300, 200, 100), HighscoreSaver(activity).highscore)
    }

    @Test
    fun aRecreatedScreenDoesNotPutTheScoreInAgain() {
        val controller = startApp()
        HighscoreSaver(controller.get()).setHighscore(intArrayOf(500, 400, 300, 200, 100), arrayOf("A", "B", "C", "D", "E"))
        controller.get().playRound(right = 7)
        // A recreated window draws its first frame only with the choreographer running
        ShadowChoreographer.setPaused(false)
        // The recreated screen shows the same score without inserting it again, so 350 appears
        // once and 200 stays in fifth place.
        val activity = controller.recreate().get()
        nextFrame()
        assertEquals("Your score: 350", activity.text(R.id.newScore))
        assertArrayEquals(intArrayOf(500, 400, 350, 300, 200), HighscoreSaver(activity).highscore)
    }

    @Test
    fun runDetailsListTheRoundWithTheChosenSigns() {
        val activity = startApp().get()
        // Multiplication index 2 and division index 1 pick the · and / signs checked in the lines
        // below.
        SettingsSaver(activity).apply { multiplicationSignIndex = 2; divisionSignIndex = 1 }
        activity.playRound(right = 1, wrong = 1)
        activity.click(R.id.runDetails)

        val popup = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow
        val list = popup.contentView.findViewById<LinearLayout>(R.id.resultList)
        val lines = (0 until list.childCount).map { list.getChildAt(it) as TextView }
        val calculations = activity.lastGameCalculations
        // Three lines: the right answer, the wrong one, and the unanswered calculation left when
        // time ran out.
        assertEquals(3, lines.size)
        fun shown(i: Int) = CommonStaticMethods.getCalculationCorrectSign(calculations[i].calculation, "·", "/")
        assertEquals("✓ ${shown(0)} = ${calculations[0].answer}", lines[0].text.toString())
        assertEquals(ContextCompat.getColor(activity, R.color.green), lines[0].currentTextColor)
        assertEquals("✗ ${shown(1)} = ${calculations[1].answer}", lines[1].text.toString())
        assertEquals(ContextCompat.getColor(activity, R.color.red), lines[1].currentTextColor)
        // The unanswered calculation has no mark and no answer after its equals sign.
        assertEquals("${shown(2)} =", lines[2].text.toString())

        popup.contentView.findViewById<Button>(R.id.exitPopup).performClick()
        assertFalse(popup.isShowing)
    }
}
