/*
 * Covers the flows that talk to the local test server: manual server setup, login with and without
 * a PIN, and sync of queued logs and uploads. It also covers check-in lifetime and expiry,
 * check-out, the maintenance and findings tabs, settings per role, and a blocked device. Most
 * tests start from checkedInMain, which logs in, checks in to location 10 through SyncManager,
 * then opens MainActivity. The main screen's SyncManager is private, so syncManagerOf reads it by
 * reflection. That lets a test start a sync or a validity check on the same instance the screen
 * uses.
 */
package com.ixvelin.maintenance

import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.navigation.fragment.NavHostFragment
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.ixvelin.maintenance.TestApp.click
import com.ixvelin.maintenance.TestApp.confirmDialog
import com.ixvelin.maintenance.TestApp.context
import com.ixvelin.maintenance.TestApp.prefs
import com.ixvelin.maintenance.TestApp.screen
import com.ixvelin.maintenance.TestApp.text
import com.ixvelin.maintenance.TestApp.type
import com.ixvelin.maintenance.TestApp.waitUntil
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ServerJobsTest {
    private val server = TestApp.server()

    @After
    fun stop() = server.stop()

    private fun checkedInMain(user: String = "anna", password: String = "wartung1"): MainActivity {
        TestApp.login(server, user, password)
        // Checking in before the main screen opens means the screen starts with an active session.
        assertTrue(SyncManager(context).performCheckin("IXVELIN-LOC-10"))
        return TestApp.mainScreen(server, user, password)
    }

    private fun syncManagerOf(main: MainActivity) =
        MainActivity::class.java.getDeclaredField("syncManager").apply { isAccessible = true }.get(main) as SyncManager

    @Test
    fun connectToServerByHand() {
        val setup = Robolectric.buildActivity(SetupActivity::class.java).setup().get()
        click(setup, R.id.setupManualToggle)
        // Saving with an empty URL fails before any request is made.
        click(setup, R.id.setupManualSaveBtn)
        assertEquals("Server-URL erforderlich", text(setup, R.id.setupStatus))
        // A URL that answers, but not as the expected server, is refused and nothing is saved.
        type(setup, R.id.setupServerInput, "${server.url}/kein-ixvelin")
        click(setup, R.id.setupManualSaveBtn)
        // The status shows a connecting text while the request runs, so waiting for it to change
        // waits for the result.
        waitUntil { text(setup, R.id.setupStatus) != "Verbinde..." }
        assertEquals("Server antwortet nicht korrekt", text(setup, R.id.setupStatus))
        assertNull(prefs.getString("server_url", null))
        type(setup, R.id.setupServerInput, server.url)
        type(setup, R.id.setupApiKeyInput, "demo-key")
        click(setup, R.id.setupManualSaveBtn)
        waitUntil { text(setup, R.id.setupStatus) != "Verbinde..." }
        assertEquals("Verbunden: ${server.url}", text(setup, R.id.setupStatus))
        assertEquals(server.url, prefs.getString("server_url", null))
        // After connecting, the continue button leads to login.
        click(setup, R.id.setupContinueBtn)
        assertEquals(LoginActivity::class.java.name, shadowOf(setup).nextStartedActivity.component!!.className)
    }

    @Test
    fun logIn() {
        prefs.edit().putString("server_url", server.url).putString("api_key", "demo-key").commit()
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        click(login, R.id.loginBtn)
        assertEquals(context.getString(R.string.login_error_empty), text(login, R.id.loginError))
        // A wrong password makes the helper return null and leaves no active user.
        assertEquals(null, TestApp.login(server, "anna", "falsch"))
        assertNull(prefs.getString("active_user", null))

        // A first login by a user without a PIN leads to PIN setup. It stores tokens, tenant,
        // role, a device token prefixed device- and the user's display name.
        assertEquals(PinSetupActivity::class.java.name, TestApp.login(server, "anna@demo.example", "wartung1"))
        assertTrue(ApiClient.hasJwtTokens(prefs))
        assertEquals("demo", prefs.getString("tenant_slug", null))
        assertEquals("tenant_admin", prefs.getString("user_role", null))
        assertTrue(prefs.getString("device_token", "")!!.startsWith("device-"))
        assertEquals("Anna Admin", OfflineStore(context).getUserByUsername("anna@demo.example")!!.displayName)
        val again = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        // The login screen lists known users by display name, with the username in parentheses.
        assertTrue(screen(again).contains("Anna Admin (anna@demo.example)"))
        OfflineStore(context).setUserPin("anna@demo.example", OfflineStore(context).hashPin("2580"))
        // Once the user has a PIN, the login goes straight to the main screen.
        assertEquals(MainActivity::class.java.name, TestApp.login(server, "anna@demo.example", "wartung1"))
    }

    @Test
    fun syncPushesLogsAndUploadsAndStoresSettings() {
        val main = checkedInMain()
        val store = OfflineStore(context)
        // A local maintenance log and a queued photo give the sync something to push.
        store.saveMaintenanceLog(100, "04112233445566", 1, "maintenance", "[]", "offline")
        val photo = File(context.filesDir, "queued.jpg").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        store.addPendingUpload("asset_photo", 100, photo.path)
        // Removing the setting lets the test see the value 10 that sync stores from the server.
        prefs.edit().remove("edit_window_minutes").commit()
        syncManagerOf(main).syncNow()
        // The test waits on both conditions because the status text and the upload queue may
        // finish at different times.
        waitUntil { text(main, R.id.syncStatusText) == "Synchronisiert" && store.getPendingUploads().isEmpty() }
        assertEquals("offline", server.receivedLogs.getJSONObject(0).getString("notes"))
        assertTrue(store.getUnsyncedLogs().isEmpty())
        // The queued photo file is deleted after upload, and a document is cached as a PDF under
        // offline_docs.
        assertFalse(photo.exists())
        assertEquals(10, prefs.getInt("edit_window_minutes", 0))
        assertTrue(File(context.cacheDir, "offline_docs/doc_500.pdf").readText().startsWith("%PDF"))
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.syncStatusBar).visibility)
    }

    @Test
    fun checkinTimeToLiveAndExpiry() {
        val main = checkedInMain()
        waitUntil { text(main, R.id.checkinBuilding) == "Rathaus, Marktplatz 1" }
        assertEquals("Anna Admin", text(main, R.id.checkinUserInfo))
        // The time-to-live starts at eight hours; 7h 59min is also accepted in case a minute
        // boundary passes between check-in and display.
        assertTrue(text(main, R.id.checkinTtl) in listOf("8h 00min", "7h 59min"))

        // Backdating the session's creation makes it far older than its lifetime. The validity
        // check then fails, hides the check-in bar, shows the expired toast and removes cached
        // asset data.
        OfflineStore(context).writable.execSQL("UPDATE checkin_sessions SET created_at = '2000-01-01T00:00:00'")
        assertFalse(syncManagerOf(main).checkSessionValidity())
        waitUntil { main.findViewById<View>(R.id.checkinBar).visibility == View.GONE }
        assertEquals(context.getString(R.string.checkin_expired), ShadowToast.getTextOfLatestToast())
        assertNull(OfflineStore(context).getAssetByNfcUid("04112233445566"))
    }

    @Test
    fun offlineExpiryShowsDialog() {
        val main = checkedInMain()
        // The last sync is set 3 hours (10 800 000 ms) back. The check then fails, a dialog opens,
        // the offline indicator reports expired data and the session is removed.
        prefs.edit().putLong("last_sync_time", System.currentTimeMillis() - 3 * 3600_000L).commit()
        assertFalse(syncManagerOf(main).checkSessionValidity())
        waitUntil { TestApp.dialog().isShowing }
        assertTrue(text(main, R.id.offlineIndicator).startsWith("OFFLINE — Daten abgelaufen"))
        assertNull(OfflineStore(context).getActiveCheckinSession())
    }

    @Test
    fun checkOut() {
        val main = checkedInMain()
        // The sync token is read before check-out so the server can be asked about it afterwards.
        val token = OfflineStore(context).getActiveCheckinSession()!!.syncToken
        click(main, R.id.btnCheckout)
        confirmDialog()
        waitUntil { ShadowToast.getTextOfLatestToast() == "Erfolgreich ausgecheckt" }
        waitUntil { main.findViewById<View>(R.id.checkinBar).visibility == View.GONE }
        assertNull(OfflineStore(context).getActiveCheckinSession())
        // After check-out the server reports the token as no longer valid.
        assertFalse(ApiClient(server.url, "demo-key").checkTokenStatus(token).getBoolean("valid"))
    }

    @Test
    fun maintenanceAndFindingsTabs() {
        val main = checkedInMain()
        val nav = main.findViewById<BottomNavigationView>(R.id.bottomNav)
        nav.selectedItemId = R.id.nav_maintenance
        // The maintenance tab marks the overdue asset, and tapping its card shows that asset in
        // the scan tab's result card.
        waitUntil { screen(main).contains("⚠ Brandschutztür EG Ost — ÜBERFÄLLIG") }
        assertTrue(screen(main).contains("Fällig: 2026-12-02"))
        // A tap on a card shows its asset in the scan tab's result card
        fun tapCard(list: Int, index: Int, asset: String) {
            main.findViewById<ViewGroup>(list).getChildAt(index).performClick()
            waitUntil { TestApp.texts(main.findViewById(R.id.resultCard)).firstOrNull() == asset }
        }
        tapCard(R.id.maintenanceListContainer, 0, "Brandschutztür EG Ost")

        nav.selectedItemId = R.id.nav_findings
        waitUntil { screen(main).contains("🟠 Türschließer klemmt") }
        val host = main.supportFragmentManager.findFragmentById(R.id.navHostFragment) as NavHostFragment
        val buttons = TestApp.viewsOf<Button>(host.childFragmentManager.fragments.last().requireView())
        // The first button on the findings tab resolves a finding. Afterwards the server lists one
        // open finding for location 10.
        buttons.first().performClick()
        waitUntil { ShadowToast.getTextOfLatestToast() == "Mangel als behoben gemeldet" }
        val open = ApiClient(server.url, "demo-key").get("/api/v1/location/findings?location_id=10").getJSONArray("items")
        assertEquals(1, open.length())
        tapCard(R.id.findingsListContainer, 1, "Feuerlöscher 1. OG")

        // The findings list answers after the screen was left: the answer is dropped
        val left = Robolectric.buildActivity(MainActivity::class.java).setup()
        left.get().findViewById<BottomNavigationView>(R.id.bottomNav).selectedItemId = R.id.nav_findings
        left.get().supportFragmentManager.findFragmentById(R.id.navHostFragment)!!.childFragmentManager.executePendingTransactions()
        // Sleeping 500 ms lets the list request start before the activity is destroyed. Idling the
        // main looper afterwards runs any late callback against the destroyed screen.
        Thread.sleep(500)
        left.pause().stop().destroy()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        // Resolved, then the screen was left before the server's answer: the answer is still told
        val resolving = Robolectric.buildActivity(MainActivity::class.java).setup()
        resolving.get().findViewById<BottomNavigationView>(R.id.bottomNav).selectedItemId = R.id.nav_findings
        waitUntil { screen(resolving.get()).contains("🟡 Halterung locker") }
        TestApp.viewsOf<Button>(resolving.get().findViewById(R.id.findingsListContainer)).first().performClick()
        // The pause lets the resolve request get under way before the activity is destroyed.
        Thread.sleep(500)
        resolving.pause().stop().destroy()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals("Mangel als behoben gemeldet", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun settingsByRole() {
        // A technician sees the server locked and no provisioning button. Switching user clears
        // active_user and opens login.
        TestApp.login(server, "tom", "wartung2")
        val tech = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        assertEquals("Tom Techniker (Techniker)", text(tech, R.id.settingsUserName))
        assertEquals(View.VISIBLE, tech.findViewById<View>(R.id.settingsServerLocked).visibility)
        assertEquals(View.GONE, tech.findViewById<View>(R.id.settingsProvisionBtn).visibility)
        assertEquals(server.url, text(tech, R.id.settingsServerInfo))
        click(tech, R.id.switchUserBtn)
        assertNull(prefs.getString("active_user", null))
        assertEquals(LoginActivity::class.java.name, shadowOf(tech).nextStartedActivity.component!!.className)

        TestApp.login(server, "tom", "wartung2")
        val logout = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        // Logging out, once confirmed, removes the stored user and the JWT tokens.
        click(logout, R.id.logoutBtn)
        confirmDialog()
        assertNull(OfflineStore(context).getUserByUsername("tom"))
        assertFalse(ApiClient.hasJwtTokens(prefs))

        TestApp.login(server, "anna", "wartung1")
        val admin = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        // An admin sees the provisioning button. Resetting the server clears its URL and returns
        // to setup.
        assertEquals(View.VISIBLE, admin.findViewById<View>(R.id.settingsProvisionBtn).visibility)
        click(admin, R.id.settingsProvisionBtn)
        assertEquals(ProvisionActivity::class.java.name, shadowOf(admin).nextStartedActivity.component!!.className)
        click(admin, R.id.settingsServerResetBtn)
        confirmDialog()
        assertNull(prefs.getString("server_url", null))
        assertEquals(SetupActivity::class.java.name, shadowOf(admin).nextStartedActivity.component!!.className)
    }

    @Test
    fun blockedDeviceIsWiped() {
        // The server marks this user's device as blocked. Confirming the dialog wipes preferences
        // and the secure database, then opens setup.
        val main = TestApp.mainScreen(server, "max", "wartung3")
        waitUntil { TestApp.dialogTitle() == context.getString(R.string.device_blocked_title) }
        confirmDialog()
        assertTrue(prefs.all.isEmpty())
        assertFalse(context.getDatabasePath("ixvelin_secure.db").exists())
        assertEquals(SetupActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }
}
