/*
 * Provisions NFC tags for buildings: the user picks a building from a list fetched from the
 * server, arms the reader, and holds a tag to the phone. The app then asks the server for a key
 * derived from the tag UID, writes it to the tag along with any older keys, and reports the
 * UID-to-building assignment. The button path sets waitingForTag and armedLocation, and
 * onNewIntent and provisionTag consume them. Network and tag work runs on plain threads, and every
 * widget change is posted back with runOnUiThread. Tags are only delivered between onResume and
 * onPause, and only after locations has been filled.
 */
package com.ixvelin.maintenance

import android.app.PendingIntent
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.tech.IsoDep
import android.nfc.tech.NfcA
import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ProgressBar
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONObject

/**
 * Provision flow:
 * 1. User picks a building from the dropdown
 * 2. User holds a DESFire tag to the phone
 * 3. Phone reads UID → calls /derive-key → writes key to tag → calls /assign-location
 */
class ProvisionActivity : AppCompatActivity() {

    /**
     * Private preferences file; getApi reads server_url and api_key from it and also hands it to
     * ApiClient.withJwt.
     */
    private lateinit var prefs: SharedPreferences
    private lateinit var statusText: TextView
    private lateinit var logText: TextView
    private lateinit var progress: ProgressBar
    private lateinit var provisionBtn: Button
    private lateinit var locationSpinner: Spinner

    /**
     * Stays null on devices without NFC, which leaves the four dispatch fields null and makes the
     * ?. calls in onResume and onPause do nothing.
     */
    private var nfcAdapter: NfcAdapter? = null
    private var pendingIntent: PendingIntent? = null
    private var intentFilters: Array<IntentFilter>? = null
    private var techLists: Array<Array<String>>? = null
    /**
     * Gate for onNewIntent: true only between activateWaiting and the first delivered tag.
     */
    private var waitingForTag = false
    // The building confirmed when provisioning was started; the tag goes to this one
    private var armedLocation: LocationItem? = null

    /**
     * Kept index-aligned with the spinner labels built in loadLocations, so the spinner position
     * indexes straight into this list.
     */
    private val locations = mutableListOf<LocationItem>()

    private data class LocationItem(val id: Int, val label: String, val hasNfcTag: Boolean)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_provision)

        prefs = getSharedPreferences("ixvelin", MODE_PRIVATE)

        statusText      = findViewById(R.id.provisionStatus)
        logText         = findViewById(R.id.provisionLog)
        progress        = findViewById(R.id.provisionProgress)
        provisionBtn    = findViewById(R.id.provisionBtn)
        locationSpinner = findViewById(R.id.provisionLocationSpinner)

        findViewById<Button>(R.id.provisionBackBtn).setOnClickListener { finish() }
        provisionBtn.setOnClickListener { startProvisionFlow() }

        nfcAdapter = NfcAdapter.getDefaultAdapter(this)
        if (nfcAdapter != null) {
            // SINGLE_TOP sends the tag intent to this running instance through onNewIntent instead
            // of starting a new activity.
            val intent = Intent(this, javaClass).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
            // FLAG_MUTABLE lets the system add the discovered tag as an extra to this intent when
            // it fires.
            pendingIntent = PendingIntent.getActivity(
                this, 0, intent, PendingIntent.FLAG_MUTABLE
            )
            intentFilters = arrayOf(
                IntentFilter(NfcAdapter.ACTION_TECH_DISCOVERED),
                IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED)
            )
            // Each inner array is a set of techs that must all be present, and any one set is
            // enough, so tags offering IsoDep or NfcA match.
            techLists = arrayOf(
                arrayOf(IsoDep::class.java.name),
                arrayOf(NfcA::class.java.name)
            )
        } else {
            statusText.text = getString(R.string.nfc_not_available)
            // Without an adapter the flow can never be armed.
            provisionBtn.isEnabled = false
        }

        loadLocations()
    }

    override fun onResume() {
        super.onResume()
        // Foreground dispatch gives this activity priority for tags while it is visible; it must
        // be turned off again in onPause.
        nfcAdapter?.enableForegroundDispatch(this, pendingIntent, intentFilters, techLists)
    }

    override fun onPause() {
        super.onPause()
        nfcAdapter?.disableForegroundDispatch(this)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Tags that arrive while not armed are dropped.
        if (!waitingForTag) {
            return
        }
        // An intent without a tag returns before the flag is cleared, so the flow stays armed.
        val tag: Tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG) ?: return
        // Cleared before provisioning starts, so a second tag during the network round trips is
        // ignored; only pressing the button again re-arms.
        waitingForTag = false
        provisionTag(tag)
    }

    // ─── Flow ────────────────────────────────────────────────────────────────

    private fun startProvisionFlow() {
        // selectedItemPosition is -1 when the spinner has no selection, which is also the case
        // before the first load finishes.
        if (locations.isEmpty() || locationSpinner.selectedItemPosition < 0) {
            statusText.text = "Bitte zuerst ein Gebäude auswählen"
            return
        }
        val selectedLoc = locations[locationSpinner.selectedItemPosition]
        // Stored before the dialog; if the user cancels, waitingForTag stays false, so nothing
        // reads this value.
        armedLocation = selectedLoc
        // The has_nfc_tag flag from the server decides whether overwriting needs confirmation.
        if (selectedLoc.hasNfcTag) {
            AlertDialog.Builder(this)
                .setTitle("Tag überschreiben?")
                .setMessage("${selectedLoc.label} hat bereits einen NFC-Tag zugewiesen. Neuen Tag zuweisen?")
                .setPositiveButton("Ja") { _, _ -> activateWaiting() }
                .setNegativeButton("Abbrechen", null)
                .show()
        } else {
            activateWaiting()
        }
    }

    private fun activateWaiting() {
        waitingForTag = true
        provisionBtn.isEnabled = false
        progress.visibility = View.VISIBLE
        statusText.text = "DESFire-Tag jetzt ans Gerät halten..."
        appendLog("Warte auf NFC-Tag...")
    }

    private fun provisionTag(tag: Tag) {
        // The UID is read on the main thread before the worker starts; the same handler is reused
        // for the write.
        val handler = DESFireHandler()
        val uid = handler.getUid(tag)
        // The building chosen and confirmed when the button was pressed, not the current selection
        val selectedLoc = armedLocation ?: return

        appendLog("Tag erkannt: UID $uid")
        statusText.text = "Tag erkannt. Hole Key vom Server..."

        Thread {
            try {
                val api = getApi()

                // 1. Server fragen welchen Key dieser Tag braucht
                val deriveBody = JSONObject().apply { put("uid", uid) }
                val deriveResp = api.post("/api/v1/desfire/derive-key", deriveBody)
                // The empty default makes a missing field and an empty value take the same error
                // branch.
                val derivedKey = deriveResp.optString("derived_key", "")

                if (derivedKey.isEmpty()) {
                    val err = deriveResp.optString("error", "Kein Key erhalten")
                    runOnUiThread {
                        statusText.text = "Fehler: $err"
                        appendLog("FEHLER: $err")
                        resetButton()
                    }
                    return@Thread
                }

                val newKeyBytes = derivedKey.hexToBytes()
                runOnUiThread { appendLog("Neuer Key erhalten (${newKeyBytes.size} Bytes)") }

                // 2. Alte Keys für Key-Rollover sammeln
                val oldKeysJson = deriveResp.optJSONArray("old_derived_keys")
                val oldKeys = mutableListOf<ByteArray>()
                // A missing array leaves oldKeys empty, and blank entries are skipped, so writeKey
                // only sees non-empty keys.
                if (oldKeysJson != null) {
                    for (i in 0 until oldKeysJson.length()) {
                        val oldKey = oldKeysJson.optString(i, "")
                        if (oldKey.isNotEmpty()) oldKeys.add(oldKey.hexToBytes())
                    }
                }
                if (oldKeys.isNotEmpty()) {
                    runOnUiThread { appendLog("${oldKeys.size} alte Key(s) vorhanden") }
                }

                // 3. Key auf Tag schreiben
                runOnUiThread { statusText.text = "Schreibe Key auf Tag..." }
                // Gets the new key plus the collected older keys; the result's success flag
                // decides whether the server is told about the assignment.
                val writeResult = handler.writeKey(tag, newKeyBytes, oldKeys)

                if (!writeResult.success) {
                    runOnUiThread {
                        statusText.text = "Schreiben fehlgeschlagen: ${writeResult.message}"
                        appendLog("FEHLER: ${writeResult.message}")
                        resetButton()
                    }
                    return@Thread
                }

                runOnUiThread { appendLog("Key erfolgreich geschrieben") }
                runOnUiThread { statusText.text = "Weise Tag dem Gebäude zu..." }

                // 4. Server über Zuweisung informieren
                val assignBody = JSONObject().apply {
                    put("uid", uid)
                    put("location_id", selectedLoc.id)
                }
                // Only reached after a successful write, so a failed assignment leaves the new key
                // on the tag, and the status text says so.
                val assignResp = api.post("/api/v1/desfire/assign-location", assignBody)

                runOnUiThread {
                    val success = assignResp.optBoolean("success", false)
                    if (success) {
                        // Uses the server's label when it is present; a missing location object or
                        // label falls back to the label of the armed building.
                        val locLabel = assignResp
                            .optJSONObject("location")
                            ?.optString("label", selectedLoc.label) ?: selectedLoc.label
                        statusText.text = "Fertig!\nTag → $locLabel"
                        appendLog("ERFOLG: Tag $uid → $locLabel")
                        // Reloading refreshes the [NFC ✓] markers and the hasNfcTag flags used by
                        // the overwrite prompt.
                        loadLocations() // Liste aktualisieren
                    } else {
                        val err = assignResp.optString("error", "Zuweisung fehlgeschlagen")
                        statusText.text = "Key geschrieben, Zuweisung fehlgeschlagen:\n$err"
                        appendLog("WARNUNG: $err")
                    }
                    resetButton()
                }

            } catch (e: DeviceBlockedException) {
                runOnUiThread { handleDeviceBlocked() }
            } catch (e: Exception) {
                runOnUiThread {
                    statusText.text = "Fehler: ${e.message}"
                    appendLog("FEHLER: ${e.message}")
                    resetButton()
                }
            }
        }.start()
    }

    /**
     * Only restores the widgets; waitingForTag is left as it is.
     */
    private fun resetButton() {
        provisionBtn.isEnabled = true
        progress.visibility = View.GONE
    }

    private fun loadLocations() {
        Thread {
            try {
                val api = getApi()
                val response = api.get("/api/v1/locations")
                // Without a locations array the load ends silently and the old list and spinner
                // stay in place.
                val arr = response.optJSONArray("locations") ?: return@Thread

                val loaded = mutableListOf<LocationItem>()
                val labels = mutableListOf<String>()
                for (i in 0 until arr.length()) {
                    // getJSONObject and getInt throw on a malformed entry, so the whole load is
                    // abandoned and only a log line appears.
                    val obj = arr.getJSONObject(i)
                    val item = LocationItem(
                        id = obj.getInt("id"),
                        label = obj.optString("label", obj.optString("building", "?")),
                        hasNfcTag = obj.optBoolean("has_nfc_tag", false)
                    )
                    loaded.add(item)
                    // For example, a label "Halle 3" with a tag is shown as "Halle 3  [NFC ✓]".
                    val tag = if (item.hasNfcTag) "  [NFC ✓]" else ""
                    labels.add("${item.label}$tag")
                }

                runOnUiThread {
                    // Swapped on the main thread, where the button and tag handlers index it
                    locations.clear()
                    locations.addAll(loaded)
                    locationSpinner.adapter = ArrayAdapter(
                        this,
                        android.R.layout.simple_spinner_dropdown_item,
                        labels
                    )
                    appendLog("${locations.size} Gebäude geladen")
                }
            } catch (e: Exception) {
                runOnUiThread { appendLog("Gebäude laden: ${e.message}") }
            }
        }.start()
    }

    // ─── Utilities ───────────────────────────────────────────────────────────

    private fun getApi(): ApiClient {
        // Missing settings become empty strings and are passed to the client unchanged.
        val url = prefs.getString("server_url", "") ?: ""
        val key = prefs.getString("api_key", "") ?: ""
        return ApiClient.withJwt(url, key, "", prefs)
    }

    private fun appendLog(msg: String) {
        val current = logText.text.toString()
        // Each line gets a prefix such as "[14:05:09]" and is appended below earlier lines, with
        // no newline before the first one.
        val ts = SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(Date())
        logText.text = if (current.isEmpty()) "[$ts] $msg"
                       else "$current\n[$ts] $msg"
    }
}
