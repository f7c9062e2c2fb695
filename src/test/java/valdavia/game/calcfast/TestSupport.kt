package valdavia.game.calcfast

import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowChoreographer
import valdavia.game.calcfast.storedata.FailDatabase
import valdavia.game.calcfast.storedata.FailRepository
import java.time.Duration

/**
 * Starts the app as the launcher does, with a fresh fail database for this test. Animation frames
 * then run only as the clock moves, so idle() does not run the clock on through an animation.
 */
fun startApp(): ActivityController<MainActivity> {
    ShadowChoreographer.setPaused(true)
    for (singleton in listOf(FailDatabase::class.java, FailRepository::class.java)) {
        singleton.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
    }
    return Robolectric.buildActivity(MainActivity::class.java).setup().also { nextFrame() }
}

/** Runs the main looper, moving its clock on by millis. */
fun idle(millis: Long = 0) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
}

/**
 * Moves the clock on by one frame, so that what waits for it runs: fragment transactions, dialog
 * buttons, Task listeners.
 */
fun nextFrame() = idle(20)

/** Runs the main looper until condition holds, giving background threads (Room) time too. */
fun waitUntil(condition: () -> Boolean) {
    val end = System.nanoTime() + 10_000_000_000
    while (!condition()) {
        check(System.nanoTime() < end) { "timed out" }
        Thread.sleep(20)
        idle()
    }
}

/** Clicks a view and lets the next frame run. */
fun MainActivity.click(id: Int) {
    findViewById<View>(id).performClick()
    nextFrame()
}

/** Presses a button (DialogInterface.BUTTON_...) of the dialog shown last. */
fun answerDialog(which: Int) {
    ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick()
    nextFrame()
}

fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

val MainActivity.screen: Fragment?
    get() = supportFragmentManager.findFragmentById(android.R.id.content)

/** Presses the number keys that show these digits. */
fun MainActivity.type(digits: String) {
    val keys = listOf(R.id.number0, R.id.number1, R.id.number2, R.id.number3, R.id.number4,
            R.id.number5, R.id.number6, R.id.number7, R.id.number8, R.id.number9).map { findViewById<TextView>(it) }
    digits.forEach { digit -> keys.first { it.text == digit.toString() }.performClick() }
    idle()
}

/** Works out the shown calculation and submits its result, or the result plus one when wrong. */
fun MainActivity.answer(right: Boolean) {
    val (one, sign, two) = text(R.id.calculation).split(" ")
    val a = one.toInt()
    val b = two.toInt()
    val result = when (sign) {
        "+" -> a + b
        "-" -> a - b
        in resources.getStringArray(R.array.multiplication_signs) -> a * b
        else -> a / b
    }
    type((if (right) result else result + 1).toString())
    click(R.id.submitbutton)
}

/** New game from the main menu; the 3-2-1 countdown has begun. */
fun MainActivity.startGame() {
    click(R.id.newGame)
    idle(100)
}

/** Plays a whole round from the main menu; the Highscore screen is open afterwards. */
fun MainActivity.playRound(right: Int, wrong: Int = 0) {
    startGame()
    idle(3000)
    repeat(right) { answer(true) }
    repeat(wrong) { answer(false) }
    idle(61000)
}
