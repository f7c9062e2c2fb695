/*
 * Checks the statistics screen: its empty state, the figures after a round, clearing them, and the
 * order and signs of the per-operation and most-failed lists. Counts and failures come either from
 * a played round or are written directly through StatsSaver and the fail repository. The
 * most-failed list is filled from the fail database off the main thread, so it is awaited with
 * waitUntil.
 */
package valdavia.game.calcfast

import android.content.DialogInterface
import android.widget.LinearLayout
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import valdavia.game.calcfast.gamelogic.Division
import valdavia.game.calcfast.gamelogic.Multiplication
import valdavia.game.calcfast.storedata.SettingsSaver
import valdavia.game.calcfast.storedata.StatsSaver

@RunWith(RobolectricTestRunner::class)
class StatsTest {

    /**
     * Texts of every child of a container, in order.
     */
    private fun MainActivity.lines(id: Int): List<String> {
        val box = findViewById<LinearLayout>(id)
        return (0 until box.childCount).map { (box.getChildAt(it) as TextView).text.toString() }
    }

    private fun MainActivity.showsNoData() {
        assertEquals("Correct answers: not enough data", text(R.id.correctAll))
        assertEquals("Average score: not enough data", text(R.id.averageScore))
        // With no data the operation list is empty, while most failed shows one placeholder line
        // that arrives later.
        assertEquals(listOf<String>(), lines(R.id.mathOperationPercent))
        waitUntil { lines(R.id.mostFailed) == listOf("not enough data") }
    }

    @Test
    fun statisticsOfARoundAndClear() {
        val activity = startApp().get()
        activity.click(R.id.toStats)
        activity.showsNoData()
        activity.click(R.id.statsBack)
        assertNull(activity.screen)

        // One right and two wrong answers give 1/3 = 33.3% correct and 50 - 30 = 20 points.
        activity.playRound(right = 1, wrong = 2)
        activity.click(R.id.back)
        activity.click(R.id.toStats)
        assertEquals("Correct answers: 33.3%", activity.text(R.id.correctAll))
        assertEquals("Average score: 20", activity.text(R.id.averageScore))
        val operations = activity.lines(R.id.mathOperationPercent)
        assertTrue(operations.toString(), operations.isNotEmpty() && operations.all {
            // With a single right answer among three, an operation's rate is 0 or 1/n for n up to
            // 3: 0, 33.3, 50 or 100.
            it.matches(Regex("(× multiplication|÷ division|\\+ plus|- minus): (0|33\\.3|50|100)%")) })
        // Calculations 1 and 2 were answered wrong, and they are written with the default signs to
        // match the list.
        val failed = activity.lastGameCalculations.subList(1, 3)
                .map { CommonStaticMethods.getCalculationCorrectSign(it.calculation, "×", "÷") }
        waitUntil { activity.lines(R.id.mostFailed).sorted() == failed.sorted() }

        activity.click(R.id.clearStats)
        // Clearing empties both the shown figures and the stored ones, as the reopened screen
        // shows.
        answerDialog(DialogInterface.BUTTON_POSITIVE)
        activity.showsNoData()
        activity.click(R.id.statsBack)
        activity.click(R.id.toStats)
        activity.showsNoData()
    }

    @Test
    fun operationsHighestFirstAndMostFailedWithTheChosenSigns() {
        val activity = startApp().get()
        // Index 1 of both pickers gives the * and / signs expected below.
        SettingsSaver(activity).apply { multiplicationSignIndex = 1; divisionSignIndex = 1 }
        StatsSaver(activity).apply {
            saveCorrectMultiplication(1); saveTotalAnsweresMultiplication(2)
            saveCorrectPlus(3); saveTotalAnsweresPlus(4)
            saveCorrectDivision(0); saveTotalAnsweresDivision(1)
            // Minus has no answers and is left out of the list.
            saveCorrectMinus(0); saveTotalAnsweresMinus(0)
            // 2 of 3 correct shows as 66.7%.
            saveCorrect(2); saveTotalAnsweres(3)
            // Rounds of 100 and 55 average to 77, with the half dropped.
            saveAverageScore(100); saveAverageScore(55)
        }
        val threeTimesFour = Multiplication().apply { one = 3; two = 4 }
        // This division shows as 12 / 3: its shown dividend is one × two.
        val twelveByThree = Division().apply { one = 4; two = 3 }
        // 3 * 4, failed twice, ranks above 12 / 3, failed once.
        repeat(2) { activity.failRepository.incrementFail(threeTimesFour) }
        activity.failRepository.incrementFail(twelveByThree)

        activity.click(R.id.toStats)
        assertEquals("Correct answers: 66.7%", activity.text(R.id.correctAll))
        // Operations are sorted by rate, highest first: 3/4 = 75%, 1/2 = 50%, 0/1 = 0%.
        assertEquals(listOf("+ plus: 75%", "* multiplication: 50%", "/ division: 0%"), activity.lines(R.id.mathOperationPercent))
        assertEquals("Average score: 77", activity.text(R.id.averageScore))
        waitUntil { activity.lines(R.id.mostFailed) == listOf("3 * 4", "12 / 3") }
    }
}
