/*
 * Runs the main screen's scan tab against a local test server. QR results are injected as activity
 * results and NFC tags as new intents. Camera and drawing apps are played by answering the intents
 * started for a result. Each test first checks in to a building, then looks up assets, records
 * maintenance online and offline, or reports defects with photos. JUnit builds a fresh instance
 * per test, so each test gets a new server, activity and store.
 */
package com.ixvelin.maintenance

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.tech.TagTechnology
import android.os.Bundle
import android.provider.MediaStore
import android.widget.CheckBox
import android.widget.EditText
import androidx.navigation.fragment.NavHostFragment
import com.ixvelin.maintenance.TestApp.context
import com.ixvelin.maintenance.TestApp.prefs
import com.ixvelin.maintenance.TestApp.waitUntil
import com.ixvelin.maintenance.ui.ScanFragment
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ScanTest {
    private val server = TestApp.server()
    /**
     * The activity is built from the server, so this field must come after the server field.
     */
    private val controller = TestApp.mainController(server)
    private val main = controller.get()
    private val store = OfflineStore(context)

    @After
    fun stop() = server.stop()

    /**
     * The scan tab is the last ScanFragment among the nav host's child fragments.
     */
    private fun scanTab() = (main.supportFragmentManager.findFragmentById(R.id.navHostFragment) as NavHostFragment)
        .childFragmentManager.fragments.filterIsInstance<ScanFragment>().last()

    private fun toastIs(id: Int, vararg args: Any) {
        // Waits for the toast string formatted with args, then resets the toast shadow. Later
        // waits therefore cannot match an old toast.
        waitUntil { ShadowToast.getTextOfLatestToast() == context.getString(id, *args) }
        ShadowToast.reset()
    }

    private fun scanQr(code: String) {
        TestApp.click(main, R.id.btnScanQr)
        val started = shadowOf(main).nextStartedActivityForResult
        // Request code 200 marks the QR scan; 201, 202 and 203 below mark the asset photo, the
        // defect photo and the drawing.
        assertEquals(200, started.requestCode)
        assertEquals(QrScanActivity::class.java.name, started.intent.component!!.className)
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, Intent().putExtra("qr_result", code))
    }

    private fun holdTag(uid: String) {
        // This tag carries only NFC_A, so the lookup works from the UID alone.
        val tag = Tag.createMockTag(uid.hexToBytes(), intArrayOf(TagTechnology.NFC_A), arrayOf(Bundle()), 0)
        controller.newIntent(Intent(NfcAdapter.ACTION_TECH_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag))
    }

    private fun checkIn() {
        scanQr("IXVELIN-LOC-10")
        toastIs(R.string.checkin_success, "Rathaus, Marktplatz 1")
        waitUntil { TestApp.text(main, R.id.checkinBuilding) == "Rathaus, Marktplatz 1" }
    }

    private fun shown(name: String) = waitUntil { TestApp.texts(scanTab().requireView()).contains(name) }

    /** The camera app writes its picture where the capture intent says; returns the request code. */
    private fun takePicture(): Int {
        // The camera intent carries an EXTRA_OUTPUT URI. Bytes are written there and the result
        // comes back with null data, as from a camera app that stores to the given URI.
        val capture = shadowOf(main).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.action)
        val output = capture.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        context.contentResolver.openOutputStream(output)!!.use { it.write("JPEG".toByteArray()) }
        shadowOf(main).receiveResult(capture.intent, Activity.RESULT_OK, null)
        return capture.requestCode
    }

    @Test
    fun checkInByQrAndLookUpByTagAndCode() {
        // A tag before check-in is refused, and an unknown location code fails the check-in.
        holdTag("04112233445566")
        toastIs(R.string.checkin_required_message)
        scanQr("IXVELIN-LOC-99")
        toastIs(R.string.checkin_failed)
        checkIn()

        holdTag("04112233445566")
        shown("Brandschutztür EG Ost")
        assertTrue(TestApp.texts(scanTab().requireView()).contains("NFC"))
        // A known tag from another building and an unknown tag each give their own message.
        holdTag("04DDEEFF001122")
        toastIs(R.string.asset_wrong_building)
        holdTag("04000000000001")
        toastIs(R.string.asset_not_found)
        scanQr("AKS-10-002")
        shown("Feuerlöscher 1. OG")

        // Only the two successful lookups are logged, in order: the tag first, then the QR code.
        val log = JSONArray(prefs.getString("scan_log", "[]"))
        assertEquals(listOf("NFC", "QR"), (0 until log.length()).map { log.getJSONObject(it).getString("method") })
        TestApp.viewsOf<android.widget.Button>(scanTab().requireView())
            .first { it.text == context.getString(R.string.nav_log) }.performClick()
        val opened = shadowOf(main).nextStartedActivity
        assertEquals(LogActivity::class.java.name, opened.component!!.className)
        val logScreen = org.robolectric.Robolectric.buildActivity(LogActivity::class.java, opened).setup().get()
        // The log screen lists the newest scan first.
        assertEquals("Feuerlöscher 1. OG", TestApp.texts(logScreen.findViewById(R.id.logList)).first())
    }

    @Test
    fun maintenanceOnlineThenOfflineThenLocked() {
        checkIn()
        holdTag("04112233445566")
        shown("Brandschutztür EG Ost")
        TestApp.click(main, R.id.resultMaintenanceBtn)
        val checks = TestApp.viewsOf<CheckBox>(TestApp.dialog().window!!.decorView)
        // The checklist for this asset has two items. The first is ticked and must reach the
        // server as checked.
        assertEquals(2, checks.size)
        checks[0].isChecked = true
        TestApp.confirmDialog()
        toastIs(R.string.maintenance_saved)
        assertTrue(server.receivedLogs.getJSONObject(0).getString("checklist_json").contains("\"checked\":true"))

        // With the server stopped, the same action is stored locally along with its scan session
        // and edit deadline.
        server.stop()
        TestApp.click(main, R.id.resultMaintenanceBtn)
        TestApp.confirmDialog()
        toastIs(R.string.maintenance_saved_offline)
        val saved = store.getUnsyncedLogs().single()
        assertTrue(saved.has("scan_session_id") && saved.has("edit_window_expires"))

        // A zero-minute edit window closes as soon as it is opened by a fresh scan. Sleeping 1.1 s
        // lets the clock move past it, so maintenance is refused.
        prefs.edit().putInt("edit_window_minutes", 0).commit()
        scanQr("AKS-10-001")
        shown("Brandschutztür EG Ost")
        Thread.sleep(1100)
        TestApp.click(main, R.id.resultMaintenanceBtn)
        toastIs(R.string.maintenance_locked)
    }

    @Test
    fun defectWithAnnotatedPhotoAndAssetPhotos() {
        checkIn()
        scanQr("AKS-10-001")
        shown("Brandschutztür EG Ost")
        TestApp.click(main, R.id.resultDefectBtn)
        // The defect dialog has exactly one text field, for the description.
        TestApp.viewsOf<EditText>(TestApp.dialog().window!!.decorView).single().setText("Glas gesprungen")
        TestApp.confirmDialog()
        toastIs(R.string.defect_reported)
        // The second dialog leads to the camera. The photo then opens the drawing screen with the
        // finding id and the image URI. Returning that URI as edited_uri triggers the upload.
        TestApp.confirmDialog()
        assertEquals(202, takePicture())
        val drawing = shadowOf(main).nextStartedActivityForResult
        assertEquals(203, drawing.requestCode)
        val findingId = drawing.intent.getIntExtra("finding_id", 0)
        shadowOf(main).receiveResult(drawing.intent, Activity.RESULT_OK,
            Intent().putExtra("edited_uri", drawing.intent.getStringExtra("image_uri")))
        toastIs(R.string.photo_uploaded)
        // The server must list the new finding with its description and a photo.
        val findings = ApiClient(server.url, "demo-key").get("/api/v1/location/findings?location_id=10").getJSONArray("items")
        val reported = (0 until findings.length()).map { findings.getJSONObject(it) }.single { it.getInt("id") == findingId }
        assertEquals("Glas gesprungen", reported.getString("description"))
        assertTrue(reported.getBoolean("has_photo"))

        TestApp.click(main, R.id.resultPhotoBtn)
        assertEquals(201, takePicture())
        toastIs(R.string.photo_uploaded)
        // With the server down, an asset photo is queued as an asset_photo upload for asset 100.
        server.stop()
        TestApp.click(main, R.id.resultPhotoBtn)
        takePicture()
        toastIs(R.string.photo_offline_saved)
        assertEquals(listOf("asset_photo" to 100), store.getPendingUploads().map { it.type to it.entityId })
    }
}
