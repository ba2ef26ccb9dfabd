/*
 * Keeps a device's offline maintenance data in step with a server: a QR check-in binds the device
 * to one location and caches its assets, templates and documents, and later syncs push unsynced
 * logs, refresh that cache, pull tenant settings and upload queued photos. State is held in the
 * "ixvelin" SharedPreferences and an OfflineStore; the "last_sync_time" preference drives the
 * offline expiry checks and "offline_ttl_hours" sets their limit. Full syncs run on one shared
 * single-thread executor and TTL checks on a daemon Timer, so listeners may be invoked off the
 * main thread. Check-in, check-out and performSync run on whatever thread calls them.
 */
package com.ixvelin.maintenance

import android.content.Context
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.util.Log
import java.util.Timer
import java.util.TimerTask
import org.json.JSONArray

class SyncManager(private val context: Context) {

    companion object {
        /**
         * Two hours in milliseconds (2 × 3,600,000), the same span offlineExpiryMs yields when no
         * offline_ttl_hours value has been stored.
         */
        const val DEFAULT_OFFLINE_EXPIRY_MS = 7_200_000L

        // TTL check interval (60 seconds)
        private const val TTL_CHECK_INTERVAL_MS = 60_000L

        // One worker for the whole app, so syncs run one after another and never push the same logs twice
        private val syncExecutor = java.util.concurrent.Executors.newSingleThreadExecutor()
    }

    private val TAG = "SyncManager"
    /**
     * Holds the server address and credentials read by createApiClient, the sync clock and the
     * server-provided settings; every SyncManager instance opens the same file name.
     */
    private val prefs: SharedPreferences = context.getSharedPreferences("ixvelin", Context.MODE_PRIVATE)
    private val offlineStore = OfflineStore(context)
    /**
     * Set by startMonitoring and needed by stopMonitoring to unregister that same callback object.
     */
    private var networkCallback: ConnectivityManager.NetworkCallback? = null

    /**
     * Fired at the end of syncNow with the same value as onSyncFinished, on the sync worker
     * thread.
     */
    var onSyncComplete: ((success: Boolean) -> Unit)? = null

    // Listener for data expiry
    var onDataExpired: (() -> Unit)? = null
    /**
     * Fired right after onDataExpired by checkDataValidity, so both run on an expiry.
     */
    var onOfflineExpired: (() -> Unit)? = null

    // Listeners for modern check-in flow
    var onSyncStarted: (() -> Unit)? = null
    var onSyncFinished: ((success: Boolean) -> Unit)? = null
    var onSyncProgress: ((step: String, percent: Int) -> Unit)? = null
    var onCheckoutComplete: (() -> Unit)? = null
    var onCheckinExpired: (() -> Unit)? = null
    /**
     * Receives the remaining seconds on each validity check that finds a live session.
     */
    var onCheckinTtlTick: ((remainingSeconds: Int) -> Unit)? = null
    /**
     * Invoked at the end of a successful performCheckin, on the thread that called it.
     */
    var onCheckinSuccess: ((building: String, ttlSeconds: Int) -> Unit)? = null

    // Offline data TTL (in milliseconds) - read from server via settings
    private val offlineExpiryMs: Long
        get() {
            // Example: a stored value of 3 gives 3 × 3600 × 1000 = 10,800,000 ms; with nothing
            // stored the default of 2 gives 7,200,000 ms. Read on every access, so a value saved
            // by syncNow takes effect at the next check.
            val hours = prefs.getInt("offline_ttl_hours", 2)
            return hours * 3600 * 1000L
        }

    /**
     * Only one timer is kept; startTtlMonitoring cancels the previous one before replacing it.
     */
    private var ttlTimer: Timer? = null

    // --- Modern single-building check-in/out ---

    /**
     * Perform check-in via QR scan payload.
     * Receives a data package and sync_token.
     */
    fun performCheckin(qrCode: String): Boolean {
        // With no server_url stored there is no client, and check-in fails without touching local
        // state.
        val api = createApiClient() ?: return false
        try {
            val result = api.checkin(qrCode)
            // A response without sync_token is treated as a refusal; nothing is saved or wiped
            // before this check.
            if (!result.has("sync_token")) {
                Log.e(TAG, "Check-in failed: ${result.optString("error", "unknown")}")
                return false
            }

            val syncToken = result.getString("sync_token")
            // getString throws when token_expires_at is absent; the catch below then returns
            // false, still before any local data changes.
            val tokenExpiresAt = result.getString("token_expires_at")
            val ttlSeconds = result.optInt("ttl_seconds", 3600)
            val locationObj = result.optJSONObject("location")
            // A missing location object or id yields 0, which is then compared with the stored
            // session's locationId like any other id.
            val locationId = locationObj?.optInt("id", 0) ?: 0
            val locationName = locationObj?.optString("name", "") ?: ""

            // A changed server salt invalidates the cached data
            val dbSalt = result.optString("db_salt", "")
            // An empty or absent db_salt leaves the cache as is; only a non-empty value differing
            // from the stored server_db_salt clears it. This runs before the session is saved, so
            // the new package below lands in the emptied store.
            if (dbSalt.isNotEmpty() && dbSalt != (prefs.getString("server_db_salt", "") ?: "")) {
                offlineStore.wipeCachedData()
                OfflineStore.updateServerSalt(context, dbSalt)
            }

            val currentSession = offlineStore.getActiveCheckinSession()
            // Re-scanning at the same location keeps its data; only a switch to another location
            // id clears the previous location's data before the new session replaces it.
            if (currentSession != null && currentSession.locationId != locationId) {
                Log.i(TAG, "Building changed from ${currentSession.building} to $locationName, wiping data")
                offlineStore.wipeLocationData()
            }

            // Replaces the active session with the new token and TTL, so later checkout, syncs and
            // token checks use this token.
            offlineStore.saveCheckinSession(locationId, locationName, syncToken, tokenExpiresAt, ttlSeconds)

            // Cache data package
            val dataPackage = result.optJSONObject("data_package")
            if (dataPackage != null) {
                val assets = dataPackage.optJSONArray("assets")
                if (assets != null) {
                    offlineStore.cacheAssets(assets)
                    // Documents are fetched synchronously here, so check-in returns only after
                    // every offline photo and file has been tried.
                    downloadOfflineDocs(api, assets)
                }

                val templates = dataPackage.optJSONArray("templates")
                if (templates != null) {
                    offlineStore.cacheTemplates(templates)
                }
            }

            // Restarts the offline expiry clock used by checkDataValidity and
            // getOfflineHoursRemaining.
            prefs.edit().putLong("last_sync_time", System.currentTimeMillis()).apply()
            Log.i(TAG, "Checked in at $locationName (TTL: ${ttlSeconds}s)")
            onCheckinSuccess?.invoke(locationName, ttlSeconds)
            return true
        } catch (e: Exception) {
            // An exception after the salt or building wipe leaves those wipes in place while
            // reporting failure.
            Log.e(TAG, "Check-in failed: ${e.message}")
            return false
        }
    }

    /**
     * Perform check-out using the active sync_token.
     * Pushes remaining offline logs with the token, then checks out.
     */
    fun performCheckout(): Boolean {
        // Without a server address checkout fails and the local session is kept.
        val api = createApiClient() ?: return false

        // Push remaining offline logs using sync_token before checkout
        val session = offlineStore.getActiveCheckinSession()
        if (session != null) {
            // The push result is ignored; checkout proceeds even when the logs were rejected or
            // could not be sent.
            performSyncWithToken(api, session.syncToken)
        }

        try {
            api.checkout()
            // Session and location data are cleared only after the server accepted the checkout.
            offlineStore.clearCheckinSession()
            offlineStore.wipeLocationData()
            Log.i(TAG, "Checked out successfully")
            onCheckoutComplete?.invoke()
            return true
        } catch (e: Exception) {
            Log.e(TAG, "Checkout failed: ${e.message}")
            // Clear local session even if server checkout fails
            offlineStore.clearCheckinSession()
            return false
        }
    }

    /**
     * Check if the active check-in session is still valid.
     * Called by the TTL timer.
     */
    fun checkSessionValidity(): Boolean {
        // Offline expiry is checked first; if it has wiped everything, no tick or check-in expiry
        // callback fires for this round.
        if (!checkDataValidity()) return false

        val session = offlineStore.getActiveCheckinSession() ?: return false
        val remainingSeconds = offlineStore.getCheckinTtlSeconds()

        // Zero counts as expired. The database is locked before the wipe, and the listener is told
        // afterwards.
        if (remainingSeconds <= 0) {
            Log.w(TAG, "Check-in session expired for ${session.building}")
            offlineStore.lockDatabase()
            offlineStore.wipeLocationData()
            onCheckinExpired?.invoke()
            return false
        }

        // When called by the TTL timer this runs on the timer thread, so a UI listener has to post
        // to the main thread itself.
        onCheckinTtlTick?.invoke(remainingSeconds)
        return true
    }

    /**
     * Start the TTL monitoring timer.
     * Ticks every 60 seconds, updates UI countdown, auto-wipes on expiry.
     */
    fun startTtlMonitoring() {
        // Cancelling first keeps a repeated start from leaving two timers ticking.
        stopTtlMonitoring()
        // A daemon timer thread does not keep the process alive on its own.
        ttlTimer = Timer("CheckinTTL", true)
        // The first check happens one interval (60 s) after starting, not immediately; with
        // fixed-rate scheduling, ticks delayed by a slow run are executed back to back to catch
        // up.
        ttlTimer?.scheduleAtFixedRate(object : TimerTask() {
            override fun run() {
                checkSessionValidity()
            }
        }, TTL_CHECK_INTERVAL_MS, TTL_CHECK_INTERVAL_MS)
    }

    fun stopTtlMonitoring() {
        ttlTimer?.cancel()
        ttlTimer = null
    }

    /**
     * Check if there's an active check-in session.
     */
    fun hasActiveCheckin(): Boolean = offlineStore.isCheckinSessionActive()

    /**
     * Get current check-in session info.
     */
    fun getCheckinSession(): OfflineStore.CheckinSession? = offlineStore.getActiveCheckinSession()

    /**
     * Get remaining check-in TTL in seconds.
     */
    fun getCheckinTtlSeconds(): Int = offlineStore.getCheckinTtlSeconds()

    /**
     * Get the building name from the active check-in session.
     */
    fun getCheckinBuilding(): String = offlineStore.getActiveCheckinSession()?.building ?: ""

    // --- End modern check-in/out ---

    /**
     * Check if cached data is still within offline TTL.
     * Returns true if data is valid (not expired), false if wiped.
     */
    fun checkDataValidity(): Boolean {
        // 0 is the default for a missing key, meaning no sync has been recorded; data then never
        // expires here.
        val lastSync = prefs.getLong("last_sync_time", 0)
        if (lastSync == 0L) return true // No sync yet

        val elapsed = System.currentTimeMillis() - lastSync
        // Example: with a 2 h limit and the last sync 3 h ago, elapsed is 10,800,000 > 7,200,000,
        // so the cache, the session and the stored salt are cleared and both expiry listeners
        // fire. Exactly reaching the limit still counts as valid.
        if (elapsed > offlineExpiryMs) {
            // Hours are integer-divided, so 2 h 59 min is logged as 2h.
            Log.w(TAG, "Offline data expired (${elapsed / 3600000}h since last sync). Wiping cache.")
            offlineStore.wipeCachedData()
            offlineStore.clearCheckinSession()
            OfflineStore.clearServerSalt(context)
            onDataExpired?.invoke()
            onOfflineExpired?.invoke()
            return false
        }
        return true
    }

    /**
     * Get remaining offline hours before data expires.
     */
    fun getOfflineHoursRemaining(): Int {
        val lastSync = prefs.getLong("last_sync_time", 0)
        // -1 distinguishes "never synced" from 0, which means the limit has already passed.
        if (lastSync == 0L) return -1 // No sync yet
        val remaining = offlineExpiryMs - (System.currentTimeMillis() - lastSync)
        // Whole hours, rounded down: with a 2 h limit and 30 min elapsed, 5,400,000 ms remain and
        // 1 is returned.
        return if (remaining > 0) (remaining / 3600000).toInt() else 0
    }

    fun startMonitoring() {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Only the INTERNET capability is required, so any network declaring it matches, validated
        // or not.
        val request = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .build()

        // onAvailable can fire once for every matching network. Each call queues one more sync.
        networkCallback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                Log.i(TAG, "Network available -- triggering sync")
                syncNow()
            }
        }
        cm.registerNetworkCallback(request, networkCallback!!)
    }

    fun stopMonitoring() {
        networkCallback?.let {
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            // Unregistering a callback the system does not know throws; the exception is swallowed
            // and the field is still cleared.
            try { cm.unregisterNetworkCallback(it) } catch (_: Exception) {}
        }
        networkCallback = null
    }

    fun isOnline(): Boolean {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Looks only at the default active network; no active network or no capabilities means
        // offline.
        val network = cm.activeNetwork ?: return false
        val caps = cm.getNetworkCapabilities(network) ?: return false
        return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    /**
     * Trigger a sync in a background thread. Pushes offline logs and pulls fresh data.
     * Notifies listeners via onSyncStarted/onSyncFinished/onSyncProgress.
     */
    fun syncNow() {
        // The whole sync runs on the sync worker, after any sync already running, so every listener
        // below is invoked off the main thread.
        syncExecutor.execute {
            // Without a server address the task ends at once and no listener, not even
            // onSyncStarted, is called.
            val api = createApiClient() ?: return@execute
            // The session is read once; later steps use this snapshot even if it is cleared or
            // expires mid-sync.
            val session = offlineStore.getActiveCheckinSession()

            onSyncStarted?.invoke()
            var overallSuccess: Boolean

            // Step 1: Push offline logs (10%)
            onSyncProgress?.invoke("Logs hochladen", 10)
            // The token path needs both a stored session and one OfflineStore still reports as
            // active; a stored but inactive session falls back to the legacy push, which returns
            // false when there are no logs.
            if (session != null && offlineStore.isCheckinSessionActive()) {
                overallSuccess = performSyncWithToken(api, session.syncToken)
            } else {
                overallSuccess = performLegacyPush(api)
            }

            // Step 2: Pull fresh data for active checkin session (30%)
            onSyncProgress?.invoke("Daten aktualisieren", 30)
            if (session != null) {
                try {
                    // Pulls fresh assets for the snapshot's location; templates are not refreshed
                    // on this path.
                    val result = api.get("/api/v1/checkin/refresh?location_id=${session.locationId}")
                    val assets = result.optJSONArray("assets")
                    if (assets != null) {
                        offlineStore.cacheAssets(assets)
                        onSyncProgress?.invoke("Dokumente laden", 50)
                        downloadOfflineDocs(api, assets)
                    }
                } catch (e: Exception) {
                    Log.w(TAG, "Could not refresh location data: ${e.message}")
                }
                // Written outside the try, so the expiry clock restarts whether or not the refresh
                // succeeded.
                prefs.edit().putLong("last_sync_time", System.currentTimeMillis()).apply()
            } else {
                // No checkin session -- just pull templates
                try {
                    val result = api.sync()
                    if (result.has("templates")) {
                        offlineStore.cacheTemplates(result.getJSONArray("templates"))
                    }
                    prefs.edit().putLong("last_sync_time", System.currentTimeMillis()).apply()
                    // Without a session, a successful template pull overrides the push result, so
                    // an empty log queue still ends as success.
                    overallSuccess = true
                    Log.i(TAG, "Sync complete (templates only, no check-in)")
                } catch (e: Exception) {
                    Log.e(TAG, "Failed to pull sync data: ${e.message}")
                }
            }

            // Step 2b: Pull tenant settings (edit window, offline TTL)
            onSyncProgress?.invoke("Einstellungen", 60)
            try {
                val settings = api.get("/api/v1/settings/edit_window")
                // Defaults of 10 minutes and 2 hours are stored when the server omits a field;
                // offlineExpiryMs picks up the new TTL on its next access.
                val editWindowMinutes = settings.optInt("edit_window_minutes", 10)
                val offlineTtlHours = settings.optInt("offline_ttl_hours", 2)
                prefs.edit()
                    .putInt("edit_window_minutes", editWindowMinutes)
                    .putInt("offline_ttl_hours", offlineTtlHours)
                    .apply()
            } catch (e: Exception) {
                Log.w(TAG, "Could not fetch tenant settings: ${e.message}")
            }

            // Step 3: Lock expired sessions
            offlineStore.lockExpiredSessions()

            // Step 4: Token check + wipe if expired (80%)
            onSyncProgress?.invoke("Token pruefen", 80)
            // Skipped when offline; a network error also leaves data in place, and only an answer
            // lacking valid=true locks and wipes.
            if (session != null && isOnline()) {
                try {
                    val status = api.checkTokenStatus(session.syncToken)
                    if (!status.optBoolean("valid", false)) {
                        Log.w(TAG, "Sync token invalidated by server")
                        offlineStore.lockDatabase()
                        offlineStore.wipeLocationData()
                        onCheckinExpired?.invoke()
                    }
                } catch (e: Exception) {
                    Log.w(TAG, "Could not verify sync token: ${e.message}")
                }
            }

            // Step 5: Upload pending files (90%)
            onSyncProgress?.invoke("Fotos hochladen", 90)
            // Runs whatever the earlier steps returned; its outcome does not affect
            // overallSuccess.
            uploadPendingFiles(api)

            // Complete (100%)
            onSyncProgress?.invoke("Fertig", 100)
            // Both completion listeners get the same flag, which reflects the push (or, without a
            // session, the template pull), not the refresh, settings, token or upload steps.
            onSyncFinished?.invoke(overallSuccess)
            onSyncComplete?.invoke(overallSuccess)
        }
    }

    /**
     * Upload pending photos/files from the offline queue.
     */
    private fun uploadPendingFiles(api: ApiClient) {
        val uploads = offlineStore.getPendingUploads()
        if (uploads.isEmpty()) return
        Log.i(TAG, "Processing ${uploads.size} pending uploads")

        for (upload in uploads) {
            // The count is checked before each attempt: an upload is tried while its retries are 3
            // or less and dropped, with its file left on disk, on the first pass that finds it
            // above 3.
            if (upload.retries > 3) {
                Log.w(TAG, "Upload ${upload.id} exceeded max retries, removing")
                offlineStore.removePendingUpload(upload.id)
                continue
            }

            val file = java.io.File(upload.filePath)
            // A missing file cannot succeed later, so its queue entry is dropped without counting
            // a retry.
            if (!file.exists()) {
                Log.w(TAG, "Upload file not found: ${upload.filePath}, removing")
                offlineStore.removePendingUpload(upload.id)
                continue
            }

            try {
                // The whole file is read into memory before sending.
                val bytes = file.readBytes()
                val endpoint = when (upload.type) {
                    "asset_photo" -> "/api/v1/assets/${upload.entityId}/photo"
                    "finding_photo" -> "/api/v1/findings/${upload.entityId}/photo"
                    else -> null
                }

                // An unknown type has no endpoint, so it is dropped from the queue without being
                // sent or retried; its file stays.
                if (endpoint != null) {
                    val result = api.postMultipart(endpoint, "photo", "photo.jpg", "image/jpeg", bytes)
                    if (result.optBoolean("success", false)) {
                        Log.i(TAG, "Pending upload ${upload.id} (${upload.type}) succeeded")
                        offlineStore.removePendingUpload(upload.id)
                        // The local file is deleted only after the server reports success.
                        file.delete()
                    } else {
                        Log.w(TAG, "Pending upload ${upload.id} failed: ${result.optString("error")}")
                        offlineStore.incrementUploadRetry(upload.id)
                    }
                } else {
                    offlineStore.removePendingUpload(upload.id)
                }
            } catch (e: Exception) {
                Log.w(TAG, "Pending upload ${upload.id} error: ${e.message}")
                // Read or network errors count as one retry, the same as a server refusal.
                offlineStore.incrementUploadRetry(upload.id)
            }
        }
    }

    /**
     * Push offline logs using the sync_token endpoint.
     */
    private fun performSyncWithToken(api: ApiClient, syncToken: String): Boolean {
        try {
            val logs = offlineStore.getUnsyncedLogs()
            // An empty queue counts as success here, unlike performLegacyPush, which returns
            // false.
            if (logs.isEmpty()) return true

            val logsArray = JSONArray()
            // Ids come from the same list that is sent, so only logs in this request are marked
            // synced, even if new ones are stored meanwhile.
            val syncedIds = mutableListOf<Int>()

            for (log in logs) {
                // getInt throws on a log without local_id, which aborts the whole push through the
                // catch below.
                syncedIds.add(log.getInt("local_id"))
                logsArray.put(buildSyncPayload(log))
            }

            val result = api.syncWithToken(syncToken, logsArray)
            if (result.optBoolean("ok", false)) {
                offlineStore.markLogsSynced(syncedIds)
                // Mark sessions as synced
                for (log in logs) {
                    if (log.has("scan_session_id")) {
                        // Only logs carrying scan_session_id mark a session; a session shared by
                        // several logs is marked once per log.
                        offlineStore.markSessionSynced(log.getLong("scan_session_id"))
                    }
                }
                // Only this token push, not the legacy one, restarts the expiry clock.
                prefs.edit().putLong("last_sync_time", System.currentTimeMillis()).apply()
                Log.i(TAG, "Token-sync pushed ${syncedIds.size} logs")
                return true
            } else {
                Log.w(TAG, "Token-sync rejected: ${result.optString("error", "unknown")}")
                return false
            }
        } catch (e: Exception) {
            Log.e(TAG, "Token-sync failed: ${e.message}")
            return false
        }
    }

    /**
     * Push offline logs using the legacy endpoint (fallback).
     */
    private fun performLegacyPush(api: ApiClient): Boolean {
        try {
            val logs = offlineStore.getUnsyncedLogs()
            // No logs returns false, so callers see an empty queue as a failed push.
            if (logs.isEmpty()) return false

            val logsArray = JSONArray()
            val syncedIds = mutableListOf<Int>()
            for (log in logs) {
                syncedIds.add(log.getInt("local_id"))
                logsArray.put(buildSyncPayload(log))
            }

            val result = api.pushOfflineLogs(logsArray)
            if (result.optBoolean("ok", false)) {
                offlineStore.markLogsSynced(syncedIds)
                for (log in logs) {
                    if (log.has("scan_session_id")) {
                        offlineStore.markSessionSynced(log.getLong("scan_session_id"))
                    }
                }
                Log.i(TAG, "Pushed ${syncedIds.size} offline logs")
                return true
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to push offline logs: ${e.message}")
        }
        // Reached on an exception and whenever the response lacks ok=true.
        return false
    }

    /**
     * Runs synchronously on the caller's thread, bypassing syncExecutor and all listeners; it
     * picks the token path whenever any session is stored, without the isCheckinSessionActive
     * check syncNow makes, and discards the push result.
     */
    fun performSync() {
        val api = createApiClient() ?: return
        val session = offlineStore.getActiveCheckinSession()
        if (session != null) {
            performSyncWithToken(api, session.syncToken)
        } else {
            performLegacyPush(api)
        }
    }

    /**
     * Build a sync payload from a stored log record, including scan-session timestamps
     * and edit-window data.
     */
    private fun buildSyncPayload(log: org.json.JSONObject): org.json.JSONObject {
        // Missing core fields are still sent, as 0 for numbers and empty strings for text;
        // optional scan-session fields are copied only when the record has them.
        val obj = org.json.JSONObject()
        // Core fields
        obj.put("asset_id", log.optInt("asset_id"))
        obj.put("nfc_tag_uid", log.optString("nfc_tag_uid"))
        obj.put("template_id", log.optInt("template_id"))
        obj.put("action", log.optString("action"))
        obj.put("checklist_json", log.optString("checklist_json"))
        obj.put("notes", log.optString("notes"))
        obj.put("timestamp", log.optString("timestamp"))
        // Scan-session fields
        if (log.has("scan_timestamp")) obj.put("scan_timestamp", log.optString("scan_timestamp"))
        if (log.has("scan_session_id")) obj.put("scan_session_id", log.optInt("scan_session_id"))
        if (log.has("edit_window_expires")) obj.put("edit_window_expires", log.optString("edit_window_expires"))
        if (log.has("locked_at")) obj.put("locked_at", log.optString("locked_at"))
        if (log.has("locked_by")) obj.put("locked_by", log.optString("locked_by"))
        return obj
    }

    /**
     * Get the edit window duration in minutes (from server settings).
     */
    fun getEditWindowMinutes(): Int = prefs.getInt("edit_window_minutes", 10)

    /**
     * Download photos and documents of assets marked offline_docs
     * to the local cache.
     */
    private fun downloadOfflineDocs(api: ApiClient, assets: JSONArray) {
        // Files go under the app cache directory, which the system may clear; mkdirs does nothing
        // when it already exists.
        val docsDir = java.io.File(context.cacheDir, "offline_docs")
        docsDir.mkdirs()
        var downloaded = 0
        for (i in 0 until assets.length()) {
            val asset = assets.getJSONObject(i)
            // Only assets flagged offline_docs with a non-zero id are fetched.
            if (!asset.optBoolean("offline_docs", false)) continue

            val assetId = asset.optInt("id", 0)
            if (assetId == 0) continue

            // Download asset photo if available
            val photoUrl = asset.optString("photo_url", "")
            if (photoUrl.isNotEmpty()) {
                try {
                    val resp = api.getRawResponse(photoUrl)
                    if (resp.isSuccessful) {
                        // Saved as photo_<id>.jpg, replacing any earlier copy for the same asset.
                        val file = java.io.File(docsDir, "photo_${assetId}.jpg")
                        // A missing body writes an empty file and still counts as a download.
                        file.writeBytes(resp.body?.bytes() ?: byteArrayOf())
                        downloaded++
                    } else resp.close()
                } catch (e: Exception) {
                    Log.w(TAG, "Failed to download photo for asset $assetId: ${e.message}")
                }
            }

            // Download asset-specific offline_docs
            val docs = asset.optJSONArray("documents") ?: continue
            for (j in 0 until docs.length()) {
                val doc = docs.getJSONObject(j)
                val docUrl = doc.optString("url", "")
                val docId = doc.optInt("id", 0)
                // Absolute http(s) links and documents without an id are skipped; an empty url
                // falls back to the id-based download path below.
                if (docUrl.startsWith("http") || docId == 0) continue

                try {
                    val url = docUrl.ifEmpty { "/api/v1/documents/$docId/download" }
                    val resp = api.getRawResponse(url)
                    if (resp.isSuccessful) {
                        // Content-Type picks the extension: a type containing pdf gives .pdf, one
                        // containing image gives .jpg, anything else .bin; for example doc 42
                        // served as application/pdf becomes doc_42.pdf.
                        val ext = when {
                            resp.header("Content-Type")?.contains("pdf") == true -> ".pdf"
                            resp.header("Content-Type")?.contains("image") == true -> ".jpg"
                            else -> ".bin"
                        }
                        val file = java.io.File(docsDir, "doc_${docId}${ext}")
                        file.writeBytes(resp.body?.bytes() ?: byteArrayOf())
                        downloaded++
                    } else resp.close()
                } catch (e: Exception) {
                    Log.w(TAG, "Failed to download doc $docId: ${e.message}")
                }
            }
        }
        if (downloaded > 0) {
            Log.i(TAG, "Downloaded $downloaded offline docs/photos")
        }
    }

    private fun createApiClient(): ApiClient? {
        val serverUrl = prefs.getString("server_url", "") ?: ""
        // An empty server_url yields null, which each caller treats as nothing to do or as
        // failure.
        if (serverUrl.isEmpty()) return null
        val apiKey = prefs.getString("api_key", "") ?: ""
        val deviceToken = prefs.getString("device_token", "") ?: ""
        // Use JWT-aware client if JWT tokens are available
        return if (ApiClient.hasJwtTokens(prefs)) {
            // The JWT-aware client also gets the prefs so it can read the stored tokens; otherwise
            // only the key and device token are passed.
            ApiClient.withJwt(serverUrl, apiKey, deviceToken, prefs)
        } else {
            ApiClient(serverUrl, apiKey, deviceToken)
        }
    }
}
