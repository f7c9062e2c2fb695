/*
 * Checks the rating prompt that appears at app start once enough rounds and opens have been
 * counted, and what each of its three buttons does. The saver's counters are raised directly, each
 * startApp call makes a new start, and the opened page is read from the intents the activity
 * started.
 */
package valdavia.game.calcfast

import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import androidx.appcompat.app.AppCompatActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import valdavia.game.calcfast.fragments.RatingFragment
import valdavia.game.calcfast.storedata.ReviewSaver

@RunWith(RobolectricTestRunner::class)
class ReviewTest {

    /**
     * Drains every intent the activity started and keeps their data Uris, in start order.
     */
    private fun MainActivity.openedPages() =
            generateSequence { shadowOf(this).nextStartedActivity }.mapNotNull { it.data }.toList()

    /**
     * The prompt is the fragment tagged rating, or null when it is not shown.
     */
    private fun AppCompatActivity.prompt() = supportFragmentManager.findFragmentByTag("rating") as RatingFragment?

    /** Ten finished rounds and, with this start's own, two opens: the next start is the third. */
    private fun MainActivity.makePromptDue() {
        val saver = ReviewSaver(this)
        repeat(10) { saver.incrementNumberOfPlays() }
        saver.incrementNumberOfOpens()
    }

    private fun MainActivity.answerPrompt(which: Int) {
        val prompt = prompt()!!
        // The prompt cannot be dismissed by back or an outside touch; only its buttons close it.
        assertEquals(false, prompt.isCancelable)
        answerDialog(which)
        nextFrame()
        assertNull(prompt())
    }

    @Test
    fun laterClosesAndNoStopsThePrompt() {
        val first = startApp().get()
        first.makePromptDue()
        // The start that raises the counts does not show the prompt itself; the next start does.
        assertNull(first.prompt())
        val second = startApp().get()
        second.answerPrompt(DialogInterface.BUTTON_NEUTRAL)
        // Later opens no page.
        assertEquals(listOf<Uri>(), second.openedPages())

        val third = startApp().get()
        // Right after Later, the next start shows no prompt until the counts are due again.
        assertNull(third.prompt())
        third.makePromptDue()
        startApp().get().answerPrompt(DialogInterface.BUTTON_NEGATIVE)

        startApp().get().makePromptDue()
        // After No, counts that are due no longer bring the prompt back.
        assertNull(startApp().get().prompt())
    }

    @Test
    fun rateOpensTheStorePageAndStopsThePrompt() {
        startApp().get().makePromptDue()
        val activity = startApp().get()
        activity.answerPrompt(DialogInterface.BUTTON_POSITIVE)
        // Rate opens the market link for this package, and due counts bring no further prompt.
        assertEquals(listOf(Uri.parse("market://details?id=valdavia.game.calcfast")), activity.openedPages())

        startApp().get().makePromptDue()
        assertNull(startApp().get().prompt())
    }

    @Test
    fun rateOpensTheWebPageWhereNoStoreAppTakesIt() {
        val web = Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=valdavia.game.calcfast"))
        startApp().get().makePromptDue()
        val activity = startApp().get()
        val application = RuntimeEnvironment.getApplication()
        // With activity checking on, only intents the package manager resolves can start; only the
        // web link is registered, so the market link fails and the web page is opened instead.
        shadowOf(application).checkActivities(true)
        shadowOf(application.packageManager).addResolveInfoForIntent(web,
                ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "browser"; name = "Browser" } })
        activity.answerPrompt(DialogInterface.BUTTON_POSITIVE)
        assertEquals(listOf(web.data), activity.openedPages())
    }
}
