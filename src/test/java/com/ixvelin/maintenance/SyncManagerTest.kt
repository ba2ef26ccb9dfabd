/*
 * Drives SyncManager against a MockWebServer whose dispatcher records each request path. It
 * answers check-ins, photo uploads and token checks from fields that the tests change while they
 * run. The init block points the app's preferences at this server. syncAndWait blocks the test
 * thread on onSyncFinished, so assertions only see a finished sync. The tests cover where offline
 * logs go with and without a check-in token, what happens when the server invalidates the token,
 * and how check-in to another building wipes the last one's data. They also cover expiry after too
 * long without a sync and the retry limit for photo uploads.
 */
package com.ixvelin.maintenance

import com.ixvelin.maintenance.TestApp.context
import com.ixvelin.maintenance.TestApp.prefs
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RobolectricTestRunner::class)
class SyncManagerTest {
    /**
     * Holds every request path in arrival order. The dispatcher runs on the server's threads, so
     * it adds to the list under a lock on the list.
     */
    private val paths = mutableListOf<String>()
    /**
     * This is the reply to every .../photo upload. It starts as a failure, and
     * failedUploadsAreRetriedThenDropped switches it to success.
     */
    private var uploadAnswer = """{"success":false,"error":"disk full"}"""
    /**
     * Read by the token-status endpoint. tokenThatTheServerInvalidatedLocksAndWipes sets it to
     * false so the server reports the token as invalid.
     */
    private var tokenValid = true
    private val web = MockWebServer().apply {
        dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                // Query strings are cut off, so paths compare as plain endpoints.
                val path = request.path!!.substringBefore("?")
                synchronized(paths) { paths.add(path) }
                val body = when {
                    // The qr_code field of the check-in body decides which building is answered;
                    // see checkinAnswer.
                    path == "/api/v1/checkin" -> checkinAnswer(JSONObject(request.body.readUtf8()).getString("qr_code"))
                    path.endsWith("/photo") -> uploadAnswer
                    path == "/api/v1/sync/token-status" -> """{"valid":$tokenValid}"""
                    else -> """{"ok":true,"valid":true}"""
                }
                // The log push answers slowly, so a second sync starts while the first is still pushing
                return MockResponse().setBody(body).setHeadersDelay(if (path == "/api/nfc/offline-logs") 300L else 0L, TimeUnit.MILLISECONDS)
            }
        }
        // The server starts while this field is built, so web.port is set before init writes it
        // into server_url.
        start()
    }
    private val store = OfflineStore(context)
    private val sync = SyncManager(context)

    init {
        // Kotlin runs property initializers and init blocks in source order, so this runs after
        // web, store and sync exist. commit writes synchronously, so the values are in place
        // before any test syncs.
        prefs.edit().putString("server_url", "http://localhost:${web.port}").putString("api_key", "key").commit()
    }

    @After
    fun stop() = web.shutdown()

    /**
     * Builds the check-in reply. "LOC-10" gives location 10 with a data package: one asset with
     * NFC UID 04AA, plus template 1 with one check item (id 11). Any other code gives location 20
     * with no package. The token expiry lies far ahead, so only token-status can end it.
     */
    private fun checkinAnswer(qr: String): String {
        val location = if (qr == "LOC-10") 10 else 20
        val answer = JSONObject().put("sync_token", "tok-$location").put("token_expires_at", "2099-01-01T00:00:00")
            .put("ttl_seconds", 3600).put("location", JSONObject().put("id", location).put("name", "Haus $location"))
        if (location == 10) answer.put("data_package", JSONObject()
            .put("assets", JSONArray().put(JSONObject().put("id", 1).put("name", "Tür").put("building_id", 10).put("nfc_tag_uid", "04AA")))
            .put("templates", JSONArray().put(JSONObject().put("id", 1).put("name", "T")
                .put("check_items", JSONArray().put(JSONObject().put("id", 11).put("label", "Schließt"))))))
        return answer.toString()
    }

    /**
     * Sets the finish callback before starting, so a fast sync cannot finish unseen. The wait
     * lasts at most 10 s, and a timeout fails the test.
     */
    private fun syncAndWait() {
        val done = CountDownLatch(1)
        sync.onSyncFinished = { done.countDown() }
        sync.syncNow()
        assertTrue(done.await(10, TimeUnit.SECONDS))
    }

    @Test
    fun logsGoWithTheCheckinTokenElseToTheLegacyEndpoint() {
        store.saveMaintenanceLog(1, "04AA", 1, "maintenance", "[]", "ohne Check-in")
        // Two syncs start back to back while the slow log push of the first is still running. Both
        // must finish, and the one unsynced log must be sent only once.
        val both = CountDownLatch(2)
        sync.onSyncFinished = { both.countDown() }
        repeat(2) { sync.syncNow() }
        assertTrue(both.await(10, TimeUnit.SECONDS))
        assertEquals("each log is pushed once", 1, paths.count { it == "/api/nfc/offline-logs" })
        // Without a check-in token the log goes to /api/nfc/offline-logs and never to
        // /api/v1/sync.
        assertFalse(paths.contains("/api/v1/sync"))
        assertTrue(store.getUnsyncedLogs().isEmpty())

        // After check-in to location 10 a token exists, and the next log goes to /api/v1/sync
        // instead.
        assertTrue(sync.performCheckin("LOC-10"))
        store.saveMaintenanceLog(1, "04AA", 1, "maintenance", "[]", "mit Check-in")
        // Dropping the check-in request from the list leaves only the paths of the next sync.
        paths.clear()
        syncAndWait()
        assertTrue(paths.contains("/api/v1/sync"))
        assertFalse(paths.contains("/api/nfc/offline-logs"))
        assertTrue(store.getUnsyncedLogs().isEmpty())
    }

    @Test
    fun tokenThatTheServerInvalidatedLocksAndWipes() {
        val cm = context.getSystemService(ConnectivityManager::class.java)
        val online = ShadowNetworkCapabilities.newInstance()
        shadowOf(online).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        // The active network is given the INTERNET capability before any sync in this test runs.
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, online)
        assertTrue(sync.performCheckin("LOC-10"))
        var expired = false
        sync.onCheckinExpired = { expired = true }
        // While the server still reports the token as valid, a sync must not fire
        // onCheckinExpired.
        syncAndWait()
        assertFalse(expired)
        // After token-status answers valid:false, the next sync fires the callback, removes the
        // cached asset 04AA and ends the check-in session.
        tokenValid = false
        syncAndWait()
        assertTrue(expired)
        assertNull(store.getAssetByNfcUid("04AA"))
        assertFalse(store.isCheckinSessionActive())
    }

    @Test
    fun newBuildingWipesTheLastBuildingsData() {
        assertTrue(sync.performCheckin("LOC-10"))
        assertNotNull(store.getAssetByNfcUid("04AA"))
        assertEquals(1, store.getCheckItemsForTemplate(1).length())
        // Location 20's answer carries no data package. Once the check-in is replaced, asset 04AA
        // and template 1's check items are therefore gone, and the building name comes from the
        // new answer.
        assertTrue(sync.performCheckin("LOC-20"))
        assertNull(store.getAssetByNfcUid("04AA"))
        assertEquals(0, store.getCheckItemsForTemplate(1).length())
        assertEquals("Haus 20", sync.getCheckinBuilding())
    }

    @Test
    fun offlineExpiryWipesCacheAndSession() {
        assertTrue(sync.performCheckin("LOC-10"))
        var expired = false
        sync.onOfflineExpired = { expired = true }
        assertTrue(sync.checkDataValidity())
        // Right after check-in the data counts as valid. Setting the last sync to 2 h 1 min ago
        // makes checkDataValidity report it as expired, which also clears the cache and the active
        // session.
        prefs.edit().putLong("last_sync_time", System.currentTimeMillis() - 2 * 3600_000L - 60_000).commit()
        assertFalse(sync.checkDataValidity())
        assertTrue(expired)
        assertNull(store.getAssetByNfcUid("04AA"))
        assertNull(store.getActiveCheckinSession())
    }

    @Test
    fun failedUploadsAreRetriedThenDropped() {
        // A one-byte photo that exists; the second upload points at a file that was never written.
        val photo = File(context.filesDir, "p.jpg").apply { writeBytes(byteArrayOf(1)) }
        store.addPendingUpload("finding_photo", 900, photo.path)
        store.addPendingUpload("asset_photo", 100, File(context.filesDir, "missing.jpg").path)
        // After one failing sync a single pending upload is left, with its retry count at 1.
        syncAndWait()
        assertEquals(listOf(1), store.getPendingUploads().map { it.retries })
        // Three more failing syncs raise the count to 4. The sync after that drops the entry
        // without sending it, since no /photo request is seen.
        repeat(3) { syncAndWait() }
        assertEquals(listOf(4), store.getPendingUploads().map { it.retries })
        paths.clear()
        syncAndWait()
        assertTrue(store.getPendingUploads().isEmpty())
        assertFalse(paths.any { it.endsWith("/photo") })

        // Once the server answers success, a new upload of the same file goes to
        // /api/v1/findings/900/photo and leaves the queue, and the local file is deleted.
        uploadAnswer = """{"success":true}"""
        store.addPendingUpload("finding_photo", 900, photo.path)
        syncAndWait()
        assertTrue(paths.contains("/api/v1/findings/900/photo"))
        assertTrue(store.getPendingUploads().isEmpty())
        assertFalse(photo.exists())
    }
}
