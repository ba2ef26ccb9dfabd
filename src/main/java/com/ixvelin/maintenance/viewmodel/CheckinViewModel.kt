/*
 * Exposes check-in, connectivity, NFC and sync-progress state to the UI as LiveData. Check-in
 * state is either pulled from SyncManager or pushed directly by the check-in actions, and the
 * shown user name is looked up in OfflineStore from the "active_user" preference. The sync
 * callbacks move a state string from "idle" to "syncing" and then to "done" or "error". Most
 * setters use postValue and may run on any thread, while the NFC event is assigned directly and so
 * must be set on the main thread.
 */
package com.ixvelin.maintenance.viewmodel

import android.content.SharedPreferences
import android.nfc.Tag
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.ixvelin.maintenance.ApiClient
import com.ixvelin.maintenance.OfflineStore
import com.ixvelin.maintenance.SyncManager
import org.json.JSONObject

class CheckinViewModel(
    val offlineStore:  OfflineStore,
    val prefs:         SharedPreferences,
    val syncManager:   SyncManager,
) : ViewModel() {

    private val _isCheckedIn   = MutableLiveData(false)
    val isCheckedIn: LiveData<Boolean> = _isCheckedIn

    private val _isOffline = MutableLiveData(false)
    val isOffline: LiveData<Boolean> = _isOffline

    private val _checkinBuilding = MutableLiveData("")
    val checkinBuilding: LiveData<String> = _checkinBuilding

    private val _checkinUserInfo = MutableLiveData("")
    val checkinUserInfo: LiveData<String> = _checkinUserInfo

    private val _ttlSeconds = MutableLiveData(0)
    val ttlSeconds: LiveData<Int> = _ttlSeconds

    private val _nfcTagEvent = MutableLiveData<Tag?>()
    val nfcTagEvent: LiveData<Tag?>  = _nfcTagEvent

    private val _checkinResponse = MutableLiveData<JSONObject?>()
    val checkinResponse: LiveData<JSONObject?> = _checkinResponse

    /**
     * Starts as "idle"; nothing in this class sets it back to "idle" after a sync ends.
     */
    private val _syncState   = MutableLiveData("idle")
    val syncState: LiveData<String>  = _syncState

    private val _syncStep    = MutableLiveData("")
    val syncStep:  LiveData<String>  = _syncStep

    private val _syncPercent = MutableLiveData(0)
    val syncPercent: LiveData<Int>   = _syncPercent

    // ── Sync Callbacks ────────────────────────────────────────────────
    fun onSyncStarted() {
        _syncState.postValue("syncing")
        _syncPercent.postValue(0)
        _syncStep.postValue("")
    }
    fun onSyncProgress(step: String, percent: Int) {
        _syncStep.postValue(step)
        _syncPercent.postValue(percent)
    }
    fun onSyncFinished(success: Boolean) {
        _syncState.postValue(if (success) "done" else "error")
        // The percent is forced to 100 even on failure, so a progress display fills completely
        // however the sync ends.
        _syncPercent.postValue(100)
    }

    // ── NFC ───────────────────────────────────────────────────────────
    fun onNfcTagScanned(tag: Tag) { _nfcTagEvent.value = tag }
    /**
     * Setting null after a tag is handled stops an observer that subscribes again from receiving
     * the same tag a second time.
     */
    fun clearNfcEvent()           { _nfcTagEvent.value = null }

    // ── Status Updates ────────────────────────────────────────────────
    fun updateOfflineStatus() { _isOffline.postValue(!syncManager.isOnline()) }
    fun updateCheckinStatus() {
        if (syncManager.hasActiveCheckin()) {
            _isCheckedIn.postValue(true)
            _checkinBuilding.postValue(syncManager.getCheckinBuilding())
            _ttlSeconds.postValue(syncManager.getCheckinTtlSeconds())
            // A missing preference becomes an empty string, and an unknown user falls back to the
            // raw name, so username "jdoe" with no stored record is shown as "jdoe".
            val activeUser = prefs.getString("active_user","") ?: ""
            val displayName = offlineStore.getUserByUsername(activeUser)?.displayName ?: activeUser
            _checkinUserInfo.postValue(displayName)
        } else {
            // The else branch leaves checkinUserInfo holding the previous name, and setCheckedOut
            // does the same.
            _isCheckedIn.postValue(false)
            _checkinBuilding.postValue("")
            _ttlSeconds.postValue(0)
        }
    }
    fun updateTtl(seconds: Int) { _ttlSeconds.postValue(seconds) }

    // ── Check-in Aktionen ─────────────────────────────────────────────
    /**
     * Setzt den Check-in-Status für das angegebene Gebäude.
     */
    fun setCheckedIn(building: String, ttlSeconds: Int) {
        _isCheckedIn.postValue(true)
        _checkinBuilding.postValue(building)
        _ttlSeconds.postValue(ttlSeconds)
        // This repeats the display-name lookup in updateCheckinStatus, so both places must change
        // together.
        val activeUser = prefs.getString("active_user","") ?: ""
        val displayName = offlineStore.getUserByUsername(activeUser)?.displayName ?: activeUser
        _checkinUserInfo.postValue(displayName)
    }

    /** Nach Check-out: Status zurücksetzen. */
    fun setCheckedOut() {
        _isCheckedIn.postValue(false)
        _checkinBuilding.postValue("")
        _ttlSeconds.postValue(0)
    }

    /** Check-in abgelaufen. */
    fun onCheckinExpired() {
        // Only the flag is cleared here; building and TTL keep their last values until
        // setCheckedOut or updateCheckinStatus runs.
        _isCheckedIn.postValue(false)
    }

    // ── API-Factory ───────────────────────────────────────────────────
    val api: ApiClient get() {
        val serverUrl   = prefs.getString("server_url","")   ?: ""
        val apiKey      = prefs.getString("api_key","")      ?: ""
        val deviceToken = prefs.getString("device_token","") ?: ""
        return ApiClient.withJwt(serverUrl, apiKey, deviceToken, prefs)
    }
}
