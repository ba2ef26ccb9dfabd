/*
 * Checks under Robolectric which activity MainActivity starts as the setup state builds up. Each
 * routing step writes to shared preferences or to OfflineStore and then builds a fresh
 * MainActivity, so the expected order is Setup, Login, PinSetup and then no activity at all.
 * CrashRecordTest checks that a crash passed to the default uncaught-exception handler stays in
 * the "ixvelin" preferences until SetupActivity opens.
 */
package com.ixvelin.maintenance

import android.content.Context
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartRouteTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val prefs = context.getSharedPreferences("ixvelin", Context.MODE_PRIVATE)

    /**
     * Builds, creates, starts and resumes a new MainActivity, then gives the class name of the
     * activity it started, or null if it started none.
     */
    private fun routeOf(): String? {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        return shadowOf(activity).nextStartedActivity?.component?.className
    }

    @Test
    fun routesBySetupLoginAndPin() {
        assertEquals(SetupActivity::class.java.name, routeOf())
        prefs.edit().putString("server_url", "http://localhost:1").commit()
        assertEquals(LoginActivity::class.java.name, routeOf())
        // A remembered user name alone is not enough: until OfflineStore holds that user, the
        // route stays at login.
        prefs.edit().putString("active_user", "anna").commit()
        assertEquals(LoginActivity::class.java.name, routeOf())
        OfflineStore(context).saveUser(1, "anna", "Anna")
        assertEquals(PinSetupActivity::class.java.name, routeOf())
        OfflineStore(context).setUserPin("anna", OfflineStore(context).hashPin("2580"))
        // Once a PIN hash is stored for the user, MainActivity starts no other activity.
        assertEquals(null, routeOf())
    }
}

@RunWith(RobolectricTestRunner::class)
class CrashRecordTest {
    @Test
    fun crashIsKeptUntilSetupOpens() {
        // The handler is called directly on the test thread and the test goes on afterwards. The
        // stored text holds the exception's class and message, and a time is stored beside it.
        Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), IllegalStateException("Sensor kaputt"))
        val prefs = TestApp.prefs
        assertTrue(prefs.getString("last_crash", "")!!.contains("IllegalStateException: Sensor kaputt"))
        assertTrue(prefs.getLong("last_crash_time", 0) > 0)
        Robolectric.buildActivity(SetupActivity::class.java).setup()
        assertEquals(null, prefs.getString("last_crash", null))
    }
}
