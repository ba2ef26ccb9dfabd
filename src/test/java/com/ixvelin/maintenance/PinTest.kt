/*
 * Drives the PIN screens under Robolectric against an OfflineStore that holds one user, entering
 * digits by clicking keypad buttons. The setup test passes through a refused weak PIN, a
 * mismatched confirmation and a save, then repeats the flow in change-PIN mode. The other tests
 * check three things: a stale last-activity time sends the main screen to the PIN lock, wrong PINs
 * count down, and the fifth wrong PIN wipes local data. The @Before step must run before any
 * activity is built, because the activities read the active user and server URL from preferences.
 */
package com.ixvelin.maintenance

import android.content.Intent
import android.view.View
import com.ixvelin.maintenance.TestApp.click
import com.ixvelin.maintenance.TestApp.context
import com.ixvelin.maintenance.TestApp.prefs
import com.ixvelin.maintenance.TestApp.text
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PinTest {
    private val store = OfflineStore(context)
    /**
     * Keypad button ids indexed by digit, so entry 0 is the key for '0'. The setup screen and the
     * lock screen have separate keypads.
     */
    private val setupDigits = listOf(R.id.pinSetup0, R.id.pinSetup1, R.id.pinSetup2, R.id.pinSetup3, R.id.pinSetup4,
        R.id.pinSetup5, R.id.pinSetup6, R.id.pinSetup7, R.id.pinSetup8, R.id.pinSetup9)
    private val digits = listOf(R.id.pin0, R.id.pin1, R.id.pin2, R.id.pin3, R.id.pin4,
        R.id.pin5, R.id.pin6, R.id.pin7, R.id.pin8, R.id.pin9)

    @Before
    fun user() {
        prefs.edit().putString("server_url", "http://localhost:1").putString("active_user", "tom").commit()
        store.saveUser(2, "tom", "Tom Techniker")
    }

    /**
     * Clicks one key per character: '7' - '0' gives index 7. A non-digit character gives an index
     * outside 0..9 and throws.
     */
    private fun enter(activity: android.app.Activity, keys: List<Int>, pin: String) =
        pin.forEach { click(activity, keys[it - '0']) }

    @Test
    fun setPinRefusesWeakAndMismatchedThenSaves() {
        val setup = Robolectric.buildActivity(PinSetupActivity::class.java).setup().get()
        assertEquals(context.getString(R.string.pin_setup_title), text(setup, R.id.pinSetupTitle))
        enter(setup, setupDigits, "1234")
        assertEquals(context.getString(R.string.pin_too_simple), text(setup, R.id.pinSetupError))
        // After the refusal the screen still waits for a first entry, so 2580 moves it on to the
        // confirm title.
        enter(setup, setupDigits, "2580")
        assertEquals(context.getString(R.string.pin_confirm_title), text(setup, R.id.pinSetupTitle))
        enter(setup, setupDigits, "2581")
        assertEquals(context.getString(R.string.pin_mismatch), text(setup, R.id.pinSetupError))
        // Nothing is saved until a confirmation matches.
        assertNull(store.getUserByUsername("tom")!!.pinHash)
        // After the mismatch the flow starts over, so the PIN is entered twice more: once as a new
        // first entry and once to confirm it.
        enter(setup, setupDigits, "2580")
        enter(setup, setupDigits, "2580")
        assertEquals(store.hashPin("2580"), store.getUserByUsername("tom")!!.pinHash)
        assertEquals(MainActivity::class.java.name, shadowOf(setup).nextStartedActivity.component!!.className)

        // With the change_pin extra the same activity shows the change title, but it saves the new
        // PIN the same way.
        val change = Robolectric.buildActivity(PinSetupActivity::class.java,
            Intent(context, PinSetupActivity::class.java).putExtra("change_pin", true)).setup().get()
        assertEquals(context.getString(R.string.pin_change), text(change, R.id.pinSetupTitle))
        enter(change, setupDigits, "3691")
        enter(change, setupDigits, "3691")
        assertEquals(store.hashPin("3691"), store.getUserByUsername("tom")!!.pinHash)
    }

    @Test
    fun unlockAfterTwoMinutesAndWrongPins() {
        store.setUserPin("tom", store.hashPin("2580"))
        // 121 000 ms is one second past two minutes of inactivity, so starting the main screen
        // must redirect to PinActivity.
        prefs.edit().putLong("last_active_time", System.currentTimeMillis() - 121_000).commit()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(PinActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)

        val pin = Robolectric.buildActivity(PinActivity::class.java).setup().get()
        assertEquals("Tom Techniker", text(pin, R.id.pinUserName))
        enter(pin, digits, "1111")
        // One wrong PIN leaves 4 tries, and the count is shown in parentheses after the message.
        assertEquals(context.getString(R.string.pin_wrong) + " (4)", text(pin, R.id.pinError))
        enter(pin, digits, "2580")
        assertEquals(MainActivity::class.java.name, shadowOf(pin).nextStartedActivity.component!!.className)

        // A fresh lock screen whose switch-user button leads to login.
        val switch = Robolectric.buildActivity(PinActivity::class.java).setup().get()
        switch.findViewById<View>(R.id.pinSwitchUser).performClick()
        assertEquals(LoginActivity::class.java.name, shadowOf(switch).nextStartedActivity.component!!.className)
    }

    @Test
    fun fiveWrongPinsWipeLocalData() {
        store.setUserPin("tom", store.hashPin("2580"))
        val pin = Robolectric.buildActivity(PinActivity::class.java).setup().get()
        // Four wrong PINs (4 × 4 digit clicks) leave the screen open.
        repeat(4) { enter(pin, digits, "1357") }
        assertFalse(pin.isFinishing)
        // The fifth wrong PIN goes into a new activity instance, so the failure count must survive
        // outside the activity. The screen then finishes and opens setup, leaving preferences
        // empty and the secure database deleted.
        val restarted = Robolectric.buildActivity(PinActivity::class.java).setup().get()
        enter(restarted, digits, "1357")
        assertTrue(restarted.isFinishing)
        assertEquals(SetupActivity::class.java.name, shadowOf(restarted).nextStartedActivity.component!!.className)
        assertTrue(prefs.all.isEmpty())
        assertFalse(context.getDatabasePath("ixvelin_secure.db").exists())
    }
}
