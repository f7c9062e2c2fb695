/*
 * Checks that each control of the settings screen writes its value to SettingsSaver as it changes,
 * and that reopening the screen shows the saved values. The sound switch also creates and drops
 * the activity's sound player, which is read here by reflection.
 */
package valdavia.game.calcfast

import android.widget.NumberPicker
import android.widget.Switch
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import valdavia.game.calcfast.storedata.SettingsSaver

@RunWith(RobolectricTestRunner::class)
class SettingsTest {

    /**
     * soundPlayer is a private field of MainActivity, so it is read by reflection.
     */
    private val MainActivity.soundPlayer
        get() = MainActivity::class.java.getDeclaredField("soundPlayer").apply { isAccessible = true }.get(this)

    @Test
    fun settingsAreSavedAtOnceAndShownAgain() {
        val activity = startApp().get()
        val saver = SettingsSaver(activity)
        saver.divisionSignIndex = 2
        activity.click(R.id.toSettings)
        val multiplication = activity.findViewById<NumberPicker>(R.id.multiplicationPicker)
        // The multiplication picker offers the signs of the multiplication_signs array and starts
        // at index 0.
        assertArrayEquals(activity.resources.getStringArray(R.array.multiplication_signs), multiplication.displayedValues)
        assertEquals(0, multiplication.value)
        // The division value saved before opening is shown.
        assertEquals(2, activity.findViewById<NumberPicker>(R.id.divisionPicker).value)

        multiplication.value = 1
        // Setting value in code does not call the listener, so the change is delivered by hand as
        // a move from 0 to 1.
        shadowOf(multiplication).onValueChangeListener.onValueChange(multiplication, 0, 1)
        assertEquals(1, saver.multiplicationSignIndex)
        activity.click(R.id.numberFlipSwitch)
        assertTrue(saver.flippedNumPad)
        assertNull(activity.soundPlayer)
        // Turning sound on creates the player at once, and turning it off drops it again.
        activity.click(R.id.soundSwitch)
        assertTrue(saver.sound)
        assertNotNull(activity.soundPlayer)
        activity.click(R.id.soundSwitch)
        assertFalse(saver.sound)
        assertNull(activity.soundPlayer)

        // Back leaves the settings with no fragment shown, and reopening shows the saved values.
        activity.click(R.id.settingsBack)
        assertNull(activity.screen)
        activity.click(R.id.toSettings)
        assertEquals(1, activity.findViewById<NumberPicker>(R.id.multiplicationPicker).value)
        assertEquals(2, activity.findViewById<NumberPicker>(R.id.divisionPicker).value)
        assertTrue(activity.findViewById<Switch>(R.id.numberFlipSwitch).isChecked)
        assertFalse(activity.findViewById<Switch>(R.id.soundSwitch).isChecked)
    }
}
