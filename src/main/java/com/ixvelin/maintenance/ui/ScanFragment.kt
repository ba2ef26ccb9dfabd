/*
 * Drives the scan tab. A QR result checks the device into a building through the sync manager.
 * Once a check-in is active, a QR result looks up an asset, and so does an NFC tag event from the
 * check-in view model. Lookups run on worker threads against the offline store, ask the server for
 * uncached NFC tags, open a scan session with an edit window and publish the asset through the
 * asset view model, whose event fills the result card. The card's buttons start a checklist
 * maintenance, a defect report or a photo, and failed server calls are kept offline for sync.
 * Camera and drawing results come back through the host activity into onPhotoResult, which relies
 * on photoFile and findingId having been set earlier by takePhoto and reportDefect.
 */
package com.ixvelin.maintenance.ui

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import com.ixvelin.maintenance.DrawingActivity
import com.ixvelin.maintenance.LogActivity
import com.ixvelin.maintenance.MainActivity
import com.ixvelin.maintenance.MainActivity.Companion.REQUEST_FINDING_PHOTO
import com.ixvelin.maintenance.MainActivity.Companion.REQUEST_FINDING_PHOTO_EDITED
import com.ixvelin.maintenance.MainActivity.Companion.REQUEST_PHOTO_CAPTURE
import com.ixvelin.maintenance.MainActivity.Companion.REQUEST_QR_SCAN
import com.ixvelin.maintenance.QrScanActivity
import com.ixvelin.maintenance.R
import com.ixvelin.maintenance.toHex
import com.ixvelin.maintenance.viewmodel.AssetViewModel
import com.ixvelin.maintenance.viewmodel.CheckinViewModel
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * Scan-Tab: Check-in per Gebäude-QR, Anlagen per NFC-Tag oder QR/AKS-Code nachschlagen,
 * dann Wartung, Mangel und Foto zur angezeigten Anlage.
 */
class ScanFragment : Fragment() {

    /**
     * Both view models are scoped to the host activity and built by MainActivity's factory. The
     * fragment therefore shares check-in and asset state with the activity, and the cast fails
     * under any other host.
     */
    private val checkinVm: CheckinViewModel by activityViewModels {
        (requireActivity() as MainActivity).viewModelFactory
    }
    private val assetVm: AssetViewModel by activityViewModels {
        (requireActivity() as MainActivity).viewModelFactory
    }

    /**
     * Assigned in onViewCreated and shown by showAsset, so no asset can be displayed before the
     * view exists.
     */
    private lateinit var resultCard: LinearLayout

    /** Photo file handed to the camera app, and the finding that a defect photo belongs to. */
    private var photoFile: File? = null
    /**
     * Id of the finding from the last successful defect report, 0 until then. onPhotoResult uses
     * it for the drawing step, the copied file name and the finding photo upload path.
     */
    private var findingId = 0

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_scan, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        resultCard = view.findViewById(R.id.resultCard)
        // The two panels are alternatives that the check-in observer switches: a check-in prompt,
        // or the ready panel with the scan button.
        val readyState = view.findViewById<LinearLayout>(R.id.scanReadyState)
        val requiredState = view.findViewById<LinearLayout>(R.id.checkinRequiredState)

        // Started on the activity rather than the fragment, so the scan result is delivered to the
        // activity's onActivityResult.
        view.findViewById<Button>(R.id.btnScanQr).setOnClickListener {
            @Suppress("DEPRECATION")
            requireActivity().startActivityForResult(Intent(requireContext(), QrScanActivity::class.java), REQUEST_QR_SCAN)
        }
        // The log button is added in code and appended after the ready panel's existing children.
        readyState.addView(Button(requireContext()).apply {
            text = getString(R.string.nav_log)
            setOnClickListener { startActivity(Intent(requireContext(), LogActivity::class.java)) }
        })

        checkinVm.isCheckedIn.observe(viewLifecycleOwner) { checked ->
            requiredState.visibility = if (checked) View.GONE else View.VISIBLE
            readyState.visibility = if (checked) View.VISIBLE else View.GONE
        }
        // Null values are ignored and the event is cleared before the lookup starts, so each tag
        // is handled once even if the LiveData delivers its value again.
        checkinVm.nfcTagEvent.observe(viewLifecycleOwner) { tag ->
            if (tag != null) {
                checkinVm.clearNfcEvent()
                // The tag id bytes become a hex string, the same key form as the cached
                // nfc_tag_uid values the store test uses, for example "04AA". A null aksTag makes
                // lookupAsset take the NFC branch.
                lookupAsset(tag.id.toHex(), null)
            }
        }
        // The pair carries the asset JSON and its lookup method. It is cleared after display so a
        // later redelivery does not fill the card again.
        assetVm.showAssetEvent.observe(viewLifecycleOwner) { event ->
            if (event != null) {
                showAsset(event.first, event.second)
                assetVm.clearShowEvent()
            }
        }

        // Hiding the card also clears the view model's asset, and the maintenance, defect and
        // photo handlers read that asset.
        view.findViewById<Button>(R.id.resultDismissBtn).setOnClickListener {
            resultCard.visibility = View.GONE
            assetVm.clearAsset()
        }
        view.findViewById<Button>(R.id.resultMaintenanceBtn).setOnClickListener { startMaintenance() }
        view.findViewById<Button>(R.id.resultDefectBtn).setOnClickListener { reportDefect() }
        // Asset photos use REQUEST_PHOTO_CAPTURE, while defect photos use REQUEST_FINDING_PHOTO
        // from reportDefect; onPhotoResult branches on that code.
        view.findViewById<Button>(R.id.resultPhotoBtn).setOnClickListener { takePhoto(REQUEST_PHOTO_CAPTURE) }
    }

    // ---- Check-in and lookup ----

    /** A QR code checks in while no check-in is active; afterwards it is an asset's QR / AKS code. */
    fun onQrScanResult(qr: String) {
        val syncManager = checkinVm.syncManager
        // With a check-in active, the code is treated as an asset's QR or AKS code and passed as
        // aksTag.
        if (syncManager.hasActiveCheckin()) {
            lookupAsset(null, qr)
            return
        }
        toast(getString(R.string.checkin_progress))
        // The check-in call runs on a worker thread. setCheckedIn is called from that thread, and
        // only the toast is posted to the UI thread.
        Thread {
            val ok = syncManager.performCheckin(qr)
            if (ok) checkinVm.setCheckedIn(syncManager.getCheckinBuilding(), syncManager.getCheckinTtlSeconds())
            onUi {
                // The building name is read back from the sync manager once the check-in has
                // succeeded.
                toast(if (ok) getString(R.string.checkin_success, syncManager.getCheckinBuilding())
                      else getString(R.string.checkin_failed))
            }
        }.start()
    }

    /**
     * Resolves an asset by NFC uid, which wins when both arguments are given, or else by QR/AKS
     * code. It works only inside an active check-in and accepts only assets of the checked-in
     * building.
     */
    fun lookupAsset(nfcUid: String?, aksTag: String?) {
        val store = checkinVm.offlineStore
        val session = store.getActiveCheckinSession()
        // A stored session past its time to live is rejected as well. The store test shows that a
        // session saved with TTL 0 is still returned by getActiveCheckinSession while
        // isCheckinSessionActive is false.
        if (session == null || !store.isCheckinSessionActive()) {
            toast(getString(R.string.checkin_required_message))
            return
        }
        toast(getString(R.string.nfc_checking))
        // The method label goes into the scan log and onto the result card.
        val method = if (nfcUid != null) "NFC" else "QR"
        Thread {
            try {
                // When both arguments are null, the QR lookup runs with an empty code.
                var asset = if (nfcUid != null) store.getAssetByNfcUid(nfcUid) else store.getAssetByQrCode(aksTag ?: "")
                // A cached asset is checked against the building by the store. A server asset is
                // checked by comparing its building_id with the session's locationId; a missing
                // building_id reads as -1.
                val inBuilding = if (asset != null) {
                    store.isAssetInCheckedInBuilding(asset.getInt("id"))
                } else {
                    // Not cached: the server knows tags of every building
                    asset = if (nfcUid != null) checkinVm.api.nfcScan(nfcUid).optJSONObject("asset") else null
                    asset != null && asset.optInt("building_id", -1) == session.locationId
                }
                when {
                    // This block runs on the worker thread, so each toast goes through onUi.
                    asset == null -> onUi { toast(getString(R.string.asset_not_found)) }
                    !inBuilding -> onUi { toast(getString(R.string.asset_wrong_building)) }
                    else -> {
                        // The scan session stores whichever identifier was actually scanned.
                        val scanUid = nfcUid ?: aksTag ?: ""
                        // The edit window length in minutes comes from the sync manager. The store
                        // test shows that a new scan of the same asset locks its earlier session,
                        // so only the latest scan stays editable.
                        val scan = store.createScanSession(asset.getInt("id"), scanUid, checkinVm.syncManager.getEditWindowMinutes())
                        // The _scan_ fields travel inside the asset JSON so that startMaintenance,
                        // completeMaintenance and reportDefect can find the session and uid later.
                        asset.put("_scan_session_id", scan.id)
                        asset.put("_scan_uid", scanUid)
                        addScanLogEntry(asset, method)
                        // Called from the worker thread. The card is filled later by the
                        // showAssetEvent observer.
                        assetVm.setAsset(asset, method)
                    }
                }
            } catch (e: Exception) {
                // Any failure, including a missing "id" in the JSON, ends as a not-found toast
                // with the exception message appended.
                onUi { toast(getString(R.string.asset_not_found) + ": ${e.message}") }
            }
        }.start()
    }

    private fun addScanLogEntry(asset: JSONObject, method: String) {
        val prefs = checkinVm.prefs
        // The log is a JSON array stored as a string under scan_log. An unreadable value starts a
        // new empty array instead of failing the lookup.
        val log = try { JSONArray(prefs.getString("scan_log", "[]")) } catch (_: Exception) { JSONArray() }
        log.put(JSONObject().apply {
            put("name", asset.optString("name", ""))
            put("aks_tag", asset.optString("aks_tag", ""))
            // Local wall-clock time without a zone offset, to the second.
            put("timestamp", SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault()).format(Date()))
            put("method", method)
        })
        // The whole array is rewritten on each scan, and apply() writes it asynchronously.
        prefs.edit().putString("scan_log", log.toString()).apply()
    }

    private fun showAsset(asset: JSONObject, method: String) {
        // Returns without effect when the fragment has no view.
        val view = view ?: return
        fun text(id: Int, value: String) { view.findViewById<TextView>(id).text = value }
        text(R.id.resultName, asset.optString("name", "?"))
        // Falls back to asset_number when aks_tag is absent, and to an empty string when both are
        // absent.
        text(R.id.resultAssetNumber, asset.optString("aks_tag", asset.optString("asset_number", "")))
        text(R.id.resultCategory, getString(R.string.asset_type, asset.optString("asset_type", "")))
        text(R.id.resultLocation, getString(R.string.asset_location, asset.optString("location", "")))
        text(R.id.resultStatus, getString(R.string.maintenance_status, asset.optString("status", "")))
        // Both dates are shown as stored, and a missing date shows a dash.
        text(R.id.resultMaintenance, getString(R.string.last_maintenance, asset.optString("last_maintenance", "–")) +
            "\n" + getString(R.string.next_due, asset.optString("next_due", "–")))
        // The auth line shows only the lookup method, NFC or QR.
        text(R.id.resultAuth, method)
        resultCard.visibility = View.VISIBLE
    }

    // ---- Maintenance ----

    private fun startMaintenance() {
        val asset = assetVm.currentAsset.value ?: return
        val store = checkinVm.offlineStore
        // An asset without _scan_session_id yields -1, and the store then decides about that id
        // like any other.
        val sessionId = asset.optLong("_scan_session_id", -1)
        // Blocked once the scan's edit window has closed or a newer scan has replaced the session.
        if (!store.isScanSessionActive(sessionId)) {
            toast(getString(R.string.maintenance_locked))
            return
        }
        // An asset without template_id asks for template 0. A locked store returns no items, per
        // the store test.
        val items = store.getCheckItemsForTemplate(asset.optInt("template_id", 0))
        val list = LinearLayout(requireContext()).apply { orientation = LinearLayout.VERTICAL; setPadding(32, 8, 32, 8) }
        // One inflated row per check item, in item order, so that row i matches item i when the
        // results are collected.
        val rows = (0 until items.length()).map { i ->
            layoutInflater.inflate(R.layout.item_checklist, list, false).also { row ->
                row.findViewById<TextView>(R.id.checkLabel).text = items.getJSONObject(i).optString("label")
                list.addView(row)
            }
        }
        AlertDialog.Builder(requireContext())
            .setTitle(getString(R.string.checklist_title))
            .setView(list)
            .setPositiveButton(getString(R.string.btn_complete_maintenance)) { _, _ ->
                val results = JSONArray()
                // Each result holds the item id (0 if missing), the checkbox state and the note
                // text.
                rows.forEachIndexed { i, row ->
                    results.put(JSONObject().apply {
                        put("check_item_id", items.getJSONObject(i).optInt("id"))
                        put("checked", row.findViewById<CheckBox>(R.id.checkboxItem).isChecked)
                        put("note", row.findViewById<EditText>(R.id.checkNote).text.toString())
                    })
                }
                completeMaintenance(asset, sessionId, results)
            }
            .setNegativeButton(getString(R.string.cancel), null)
            .show()
    }

    /** Completed on the server; when that fails, saved offline inside the edit window for the next sync. */
    private fun completeMaintenance(asset: JSONObject, sessionId: Long, results: JSONArray) {
        val store = checkinVm.offlineStore
        val assetId = asset.getInt("id")
        // Prefers the scanned uid, then the asset's stored NFC uid, then an empty string.
        val uid = asset.optString("_scan_uid", asset.optString("nfc_tag_uid", ""))
        val templateId = asset.optInt("template_id", 0)
        Thread {
            val message = try {
                // The server needs two calls: start returns the maintenance_id that complete
                // requires.
                val start = checkinVm.api.maintenanceStart(assetId, uid, templateId)
                val done = checkinVm.api.maintenanceComplete(start.getInt("maintenance_id"), results)
                // A reply without success true becomes an exception, so it takes the same offline
                // path as a network error.
                if (!done.optBoolean("success", false)) throw IOException(done.optString("error"))
                R.string.maintenance_saved
            } catch (e: Exception) {
                // Saving offline is allowed only while this exact scan session is still the
                // asset's active one and its window is open. Otherwise the result is reported as
                // locked and is not stored.
                val scan = store.getActiveScanSession(assetId)
                if (scan == null || scan.id != sessionId || !store.isScanSessionActive(sessionId)) {
                    R.string.maintenance_locked
                } else {
                    // The scan timestamp and window expiry are stored with the log. The store test
                    // expects the log time and the scan time both in UTC.
                    store.saveMaintenanceLog(assetId, uid, templateId, "maintenance", results.toString(), "",
                        sessionId, scan.scanTimestamp, scan.editWindowExpires)
                    R.string.maintenance_saved_offline
                }
            }
            // Both branches yield a string resource id, which is resolved on the UI thread.
            onUi { toast(getString(message)) }
        }.start()
    }

    // ---- Defect and photos ----

    private fun reportDefect() {
        val asset = assetVm.currentAsset.value ?: return
        val input = EditText(requireContext()).apply { hint = getString(R.string.defect_note_hint) }
        AlertDialog.Builder(requireContext())
            .setTitle(getString(R.string.defect_report_title))
            .setView(input)
            .setPositiveButton(getString(R.string.btn_report_defect)) { _, _ ->
                val description = input.text.toString().trim()
                Thread {
                    try {
                        val uid = asset.optString("_scan_uid", asset.optString("nfc_tag_uid", ""))
                        val resp = checkinVm.api.reportDefect(asset.getInt("id"), uid, description)
                        // A finding_id of 0, or none at all, means no finding was created. The
                        // server's error text is shown, or the generic failure string if there is
                        // none.
                        val id = resp.optInt("finding_id", 0)
                        onUi {
                            if (id == 0) { toast(resp.optString("error", getString(R.string.checkin_failed))); return@onUi }
                            toast(getString(R.string.defect_reported))
                            // Set on the UI thread before the photo question, so onPhotoResult
                            // later attaches the photo to this finding.
                            findingId = id
                            AlertDialog.Builder(requireContext())
                                .setMessage(getString(R.string.photo_defect_question))
                                .setPositiveButton(getString(R.string.yes)) { _, _ -> takePhoto(REQUEST_FINDING_PHOTO) }
                                .setNegativeButton(getString(R.string.no), null)
                                .show()
                        }
                    } catch (e: Exception) {
                        // Shows only the exception message, which can be the text "null".
                        onUi { toast("${e.message}") }
                    }
                }.start()
            }
            .setNegativeButton(getString(R.string.cancel), null)
            .show()
    }

    private fun takePhoto(requestCode: Int) {
        // Each photo gets a new temp file in the app's external pictures directory. It is
        // remembered in photoFile because the camera writes to it and onPhotoResult reads it once
        // the result arrives.
        val dir = requireContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES)
        val file = File.createTempFile("photo_", ".jpg", dir).also { photoFile = it }
        // The content URI from the app's FileProvider authority (package name plus
        // ".fileprovider") lets the camera app write the file, using the granted write permission.
        val uri = FileProvider.getUriForFile(requireContext(), "${requireContext().packageName}.fileprovider", file)
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            .putExtra(MediaStore.EXTRA_OUTPUT, uri)
            .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        // Started on the activity, so the result arrives there and is handed to onPhotoResult.
        @Suppress("DEPRECATION")
        requireActivity().startActivityForResult(intent, requestCode)
    }

    /** Results of the camera (201, 202) and of DrawingActivity (203), handed on by MainActivity. */
    fun onPhotoResult(requestCode: Int, data: Intent?) {
        val ctx = requireContext()
        // Three steps chain here: a capture uploads directly, a finding photo goes to
        // DrawingActivity first, and the drawing's result is copied and then uploaded.
        when (requestCode) {
            REQUEST_PHOTO_CAPTURE -> {
                val file = photoFile ?: return
                // Without a current asset the photo is not uploaded. An asset without an id
                // uploads under id 0.
                val assetId = assetVm.currentAsset.value?.optInt("id", 0) ?: return
                upload("/api/v1/assets/$assetId/photo", "asset_photo", assetId, file)
            }
            REQUEST_FINDING_PHOTO -> {
                val file = photoFile ?: return
                // DrawingActivity receives the photo as a content URI string together with the
                // finding id.
                val uri = FileProvider.getUriForFile(ctx, "${ctx.packageName}.fileprovider", file)
                @Suppress("DEPRECATION")
                requireActivity().startActivityForResult(
                    Intent(ctx, DrawingActivity::class.java)
                        .putExtra("image_uri", uri.toString())
                        .putExtra("finding_id", findingId),
                    REQUEST_FINDING_PHOTO_EDITED
                )
            }
            REQUEST_FINDING_PHOTO_EDITED -> {
                // DrawingTest shows edited_uri is a content URI after saving and the original file
                // URI after skipping.
                val edited = data?.getStringExtra("edited_uri") ?: return
                // Copied into internal storage under a name built from the finding id and the
                // current millis, for example finding_900_<millis>.jpg. That fixed path is what a
                // failed upload queues.
                val file = File(ctx.filesDir, "finding_${findingId}_${System.currentTimeMillis()}.jpg")
                // If the URI cannot be opened, both the copy and the upload are skipped.
                ctx.contentResolver.openInputStream(Uri.parse(edited))?.use { input ->
                    file.outputStream().use { input.copyTo(it) }
                } ?: return
                upload("/api/v1/findings/$findingId/photo", "finding_photo", findingId, file)
            }
        }
    }

    /** Uploads now; on failure the file is queued and the next sync sends it. */
    private fun upload(path: String, type: String, entityId: Int, file: File) {
        val store = checkinVm.offlineStore
        Thread {
            // Any exception, or a reply without success true, counts as not uploaded.
            val uploaded = try {
                checkinVm.api.postMultipart(path, "photo", "photo.jpg", "image/jpeg", file.readBytes())
                    .optBoolean("success", false)
            } catch (_: Exception) { false }
            // Queued by type, entity id and absolute path, so the file has to stay on disk until
            // the next sync sends it.
            if (!uploaded) store.addPendingUpload(type, entityId, file.absolutePath)
            onUi {
                toast(getString(if (uploaded) R.string.photo_uploaded else R.string.photo_offline_saved))
            }
        }.start()
    }

    /** Runs [block] on the main thread while this fragment still has its host; a detached one drops it. */
    private fun onUi(block: () -> Unit) {
        // Checked again inside the posted block, because the fragment can detach between posting
        // and running.
        activity?.runOnUiThread { if (context != null) block() }
    }

    private fun toast(text: String) {
        // Uses the application context so a toast can outlive the screen, and does nothing once
        // the fragment has no activity.
        val context = activity?.applicationContext ?: return
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show()
    }
}
