/*
 * Wraps one OkHttpClient for talking to the maintenance server. The constructor normalizes the
 * base URL, and each endpoint method builds a JSON body and passes it to post, get or
 * postMultipart, which add the Authorization header and, when set, the X-Device-Token header.
 * Every response from those helpers goes through checkDeviceBlocked first. On a 401 the client
 * tries one JWT refresh and repeats the request once with the new token. The JWT fields are
 * mutable state shared by all calls; when prefs is set, as withJwt does, a refreshed token is also
 * written back to SharedPreferences. Every call uses execute(), so it blocks the calling thread.
 */
package com.ixvelin.maintenance

import android.content.SharedPreferences
import android.os.Build
import android.util.Log
import java.io.IOException
import java.time.Duration
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject

class ApiClient(serverUrl: String, private val apiKey: String, private val deviceToken: String = "") {

    companion object {
        /**
         * These three keys are shared by withJwt, saveJwtTokens, clearJwtTokens, hasJwtTokens and
         * tryAutoRefresh, so renaming one changes what all of them read or write.
         */
        private const val PREF_JWT_ACCESS = "jwt_access_token"
        private const val PREF_JWT_REFRESH = "jwt_refresh_token"
        private const val PREF_JWT_TENANT = "jwt_tenant_slug"

        /** Create an ApiClient with JWT token loaded from SharedPreferences */
        fun withJwt(serverUrl: String, apiKey: String, deviceToken: String, prefs: SharedPreferences): ApiClient {
            // Attaching prefs here is what lets tryAutoRefresh persist rotated tokens; an
            // ApiClient built with the plain constructor keeps refreshed tokens in memory only.
            val client = ApiClient(serverUrl, apiKey, deviceToken)
            client.jwtAccessToken = prefs.getString(PREF_JWT_ACCESS, null)
            client.jwtRefreshToken = prefs.getString(PREF_JWT_REFRESH, null)
            client.prefs = prefs
            return client
        }

        /**
         * Uses apply(), so the write to disk is asynchronous; a withJwt call made immediately
         * afterwards still sees the new values through the same SharedPreferences instance.
         */
        fun saveJwtTokens(prefs: SharedPreferences, accessToken: String, refreshToken: String, tenantSlug: String = "") {
            prefs.edit()
                .putString(PREF_JWT_ACCESS, accessToken)
                .putString(PREF_JWT_REFRESH, refreshToken)
                .putString(PREF_JWT_TENANT, tenantSlug)
                .apply()
        }

        /**
         * Removes the tenant slug along with both tokens, so after this call hasJwtTokens returns
         * false.
         */
        fun clearJwtTokens(prefs: SharedPreferences) {
            prefs.edit()
                .remove(PREF_JWT_ACCESS)
                .remove(PREF_JWT_REFRESH)
                .remove(PREF_JWT_TENANT)
                .apply()
        }

        /**
         * Only the access token is checked; a stored refresh token without an access token still
         * counts as logged out.
         */
        fun hasJwtTokens(prefs: SharedPreferences): Boolean {
            return !prefs.getString(PREF_JWT_ACCESS, null).isNullOrEmpty()
        }
    }

    private val serverUrl: String
    private val client: OkHttpClient
    /**
     * Used for every JSON body; multipart uploads set their own media type per file part.
     */
    private val JSON_TYPE = "application/json; charset=utf-8".toMediaType()

    // JWT tokens (set after login)
    var jwtAccessToken: String? = null
    /**
     * If this is null or empty, tryAutoRefresh gives up at once, and a 401 response is returned to
     * the caller as it is.
     */
    var jwtRefreshToken: String? = null
    /**
     * When null, refreshed tokens are not persisted: the optional chain in tryAutoRefresh then
     * produces no editor.
     */
    var prefs: SharedPreferences? = null

    init {
        var url = serverUrl.trimEnd('/')
        if (!url.startsWith("http")) url = "https://$url"
        val host = android.net.Uri.parse(url).host ?: ""
        if (url.startsWith("http://") && host != "localhost" && !host.startsWith("10.") && !host.startsWith("192.168.")) {
            url = url.replace("http://", "https://")
        }
        this.serverUrl = url
        // Konservative Timeouts — 5s connect, 10s read
        this.client = OkHttpClient.Builder()
            .connectTimeout(Duration.ofSeconds(5))
            .readTimeout(Duration.ofSeconds(10))
            .build()

    }

    // ── JWT Auth ───────────────────────────────────────────

    @Throws(IOException::class)
    fun loginJwt(email: String, password: String, tenantSlug: String): JSONObject {
        // Sent through postNoAuth, so no stale bearer token or device token goes with the
        // credentials. The returned JSON is passed back unparsed; storing any tokens is left to
        // saveJwtTokens.
        val body = JSONObject().apply {
            put("email", email)
            put("password", password)
            put("tenant_slug", tenantSlug)
            put("device_name", Build.MODEL)
        }
        return postNoAuth("/api/v1/auth/login", body)
    }

    @Throws(IOException::class)
    fun refreshToken(): JSONObject {
        val body = JSONObject().apply {
            // An absent refresh token is sent as an empty string rather than omitted;
            // tryAutoRefresh never calls this in that case.
            put("refresh_token", jwtRefreshToken ?: "")
        }
        return postNoAuth("/api/v1/auth/refresh", body)
    }

    // ── Check-In/Out ───────────────────────────────────────

    @Throws(DeviceBlockedException::class, IOException::class)
    fun checkin(qrCode: String, locationId: Int? = null, deviceInfo: JSONObject? = null): JSONObject {
        val body = JSONObject().apply {
            put("qr_code", qrCode)
            // location_id is left out of the body entirely when null, rather than sent as JSON
            // null.
            if (locationId != null) put("location_id", locationId)
            // A caller-supplied deviceInfo replaces the whole default object; it is not merged
            // with the Build fields.
            put("device_info", deviceInfo ?: JSONObject().apply {
                put("model", Build.MODEL)
                put("manufacturer", Build.MANUFACTURER)
                put("os_version", Build.VERSION.RELEASE)
            })
        }
        return post("/api/v1/checkin", body)
    }

    @Throws(DeviceBlockedException::class, IOException::class)
    fun checkinStatus(): JSONObject {
        return post("/api/v1/checkin/status", JSONObject())
    }

    @Throws(DeviceBlockedException::class, IOException::class)
    fun checkout(): JSONObject {
        return post("/api/v1/checkin/checkout", JSONObject())
    }

    // ── Sync ───────────────────────────────────────────

    @Throws(DeviceBlockedException::class, IOException::class)
    fun syncWithToken(syncToken: String, logs: JSONArray, findings: JSONArray = JSONArray()): JSONObject {
        val body = JSONObject().apply {
            put("sync_token", syncToken)
            put("maintenance_logs", logs)
            put("findings", findings)
        }
        return post("/api/v1/sync", body)
    }

    @Throws(DeviceBlockedException::class, IOException::class)
    fun checkTokenStatus(syncToken: String): JSONObject {
        val body = JSONObject().apply {
            put("sync_token", syncToken)
        }
        return post("/api/v1/sync/token-status", body)
    }

    // ── Auth header helper ────────────────────────────

    /** Get the Authorization header value: the JWT access token if present, otherwise the API key. */
    private fun authHeaderValue(): String {
        // The JWT takes precedence: once a non-empty access token is set, apiKey is no longer sent
        // on any authenticated request.
        val bearer = if (!jwtAccessToken.isNullOrEmpty()) jwtAccessToken else apiKey
        return "Bearer $bearer"
    }

    // ── NFC API (device token + JWT) ─────────────────

    @Throws(DeviceBlockedException::class, IOException::class)
    fun nfcScan(uid: String, readerId: String = "android"): JSONObject {
        val body = JSONObject().apply {
            put("nfc_tag_uid", uid)
            put("reader_id", readerId)
        }
        return post("/api/nfc/scan", body)
    }

    @Throws(DeviceBlockedException::class, IOException::class)
    fun maintenanceStart(assetId: Int, nfcTagUid: String, templateId: Int): JSONObject {
        val body = JSONObject().apply {
            put("asset_id", assetId)
            put("nfc_tag_uid", nfcTagUid)
            put("template_id", templateId)
        }
        return post("/api/nfc/maintenance/start", body)
    }

    @Throws(DeviceBlockedException::class, IOException::class)
    fun maintenanceComplete(maintenanceId: Int, checklistResults: JSONArray, notes: String = ""): JSONObject {
        val body = JSONObject().apply {
            put("maintenance_id", maintenanceId)
            put("checklist_results", checklistResults)
            put("notes", notes)
        }
        return post("/api/nfc/maintenance/complete", body)
    }

    @Throws(DeviceBlockedException::class, IOException::class)
    fun reportDefect(assetId: Int, nfcTagUid: String, description: String): JSONObject {
        val body = JSONObject().apply {
            put("asset_id", assetId)
            put("nfc_tag_uid", nfcTagUid)
            put("description", description)
        }
        return post("/api/nfc/maintenance/defect", body)
    }

    @Throws(DeviceBlockedException::class, IOException::class)
    fun sync(): JSONObject {
        // Goes through getRaw, so it gets the same blocked-device check and single
        // refresh-and-retry as the POST helpers.
        return get("/api/nfc/sync")
    }

    @Throws(DeviceBlockedException::class, IOException::class)
    fun pushOfflineLogs(logs: JSONArray): JSONObject {
        val body = JSONObject().apply {
            put("logs", logs)
        }
        return post("/api/nfc/offline-logs", body)
    }

    @Throws(DeviceBlockedException::class, IOException::class)
    fun login(username: String, password: String): JSONObject {
        val body = JSONObject().apply {
            put("username", username)
            put("password", password)
            put("device_name", Build.MODEL)
        }
        // Unlike loginJwt, this goes through post, so it carries the current Authorization header
        // and the device token, and can fail with DeviceBlockedException.
        return post("/api/nfc/auth/login", body)
    }

    // ── Edit Window ─────────────────────────

    fun getEditWindowMinutes(): Int {
        // Every exception is swallowed here, including DeviceBlockedException and a non-JSON body,
        // and the result falls back to 10 minutes. A response without the key also yields 10.
        return try {
            val json = get("/api/v1/settings/edit_window")
            json.optInt("edit_window_minutes", 10)
        } catch (e: Exception) {
            10 // Default 10 Minuten
        }
    }

    // ── HTTP helpers with auto-refresh ────────────────────────

    /** Check response for 403 device blocked with wipe flag */
    @Throws(DeviceBlockedException::class, IOException::class)
    private fun checkDeviceBlocked(response: Response) {
        if (response.code == 403) {
            // peekBody reads at most 1024 bytes without consuming the body, so a non-blocking 403
            // can still be read by the caller through body.string().
            val body = response.peekBody(1024).string()
            try {
                val json = JSONObject(body)
                if (json.optBoolean("wipe", false)) {
                    throw DeviceBlockedException()
                }
            } catch (e: DeviceBlockedException) {
                response.close()
                throw DeviceBlockedException()
            } catch (e: Exception) {

                // Not JSON, continue
            }
            // 403 without wipe still blocks when a device token is set
            if (deviceToken.isNotEmpty()) {
                response.close()
                throw DeviceBlockedException()
            }
        }
    }

    /** Try to refresh JWT token from stored refresh token */
    private fun tryAutoRefresh(): Boolean {
        // Returning false here makes post and getRaw hand the original 401 response back to their
        // callers.
        if (jwtRefreshToken.isNullOrEmpty()) return false
        return try {
            // refreshToken uses postNoAuth, so the HTTP status is not checked; success is judged
            // only by a non-empty access_token in the body.
            val result = refreshToken()
            val newAccess = result.optString("access_token", "")
            if (newAccess.isNotEmpty()) {
                jwtAccessToken = newAccess
                // The access-token write and the optional refresh-token write share one editor, so
                // both are committed by the single apply below.
                val editor = prefs?.edit()?.putString(PREF_JWT_ACCESS, newAccess)
                // Update refresh token if rotated
                val newRefresh = result.optString("refresh_token", "")
                // The "null" check skips the literal text optString can return for a JSON null, so
                // a null field never overwrites a stored refresh token.
                if (newRefresh.isNotEmpty() && newRefresh != "null") {
                    jwtRefreshToken = newRefresh
                    editor?.putString(PREF_JWT_REFRESH, newRefresh)
                }
                editor?.apply()
                Log.d("ApiClient", "JWT auto-refreshed successfully")
                true
            } else {
                false
            }
        } catch (e: Exception) {
            // Network and JSON errors during refresh are reported as a failed refresh, not thrown,
            // so the caller gets the first 401 response.
            false
        }
    }

    // ── HTTP helpers ───────────────────────────────────────

    @Throws(DeviceBlockedException::class, IOException::class)
    fun post(path: String, json: JSONObject): JSONObject {
        val requestBuilder = Request.Builder()
            .url(serverUrl + path)
            .addHeader("Authorization", authHeaderValue())
            .addHeader("Content-Type", "application/json")
            .post(json.toString().toRequestBody(JSON_TYPE))
        if (deviceToken.isNotEmpty()) requestBuilder.addHeader("X-Device-Token", deviceToken)
        val response = client.newCall(requestBuilder.build()).execute()
        // Runs before the 401 check, so a blocked device throws before any refresh is tried.
        checkDeviceBlocked(response)

        // At most one retry: the retried response is parsed whatever its status, so a second 401
        // comes back as its JSON body.
        if (response.code == 401 && tryAutoRefresh()) {
            response.close()
            // Retry with new token
            val retryBuilder = Request.Builder()
                .url(serverUrl + path)
                .addHeader("Authorization", authHeaderValue())
                .addHeader("Content-Type", "application/json")
                .post(json.toString().toRequestBody(JSON_TYPE))
            if (deviceToken.isNotEmpty()) retryBuilder.addHeader("X-Device-Token", deviceToken)
            val retryResponse = client.newCall(retryBuilder.build()).execute()
            checkDeviceBlocked(retryResponse)
            return JSONObject(retryResponse.body?.string() ?: "{}")
        }
        // Any status other than a blocking 403 or a recovered 401 is parsed the same way; a
        // non-JSON body makes the JSONObject constructor throw instead of returning.
        return JSONObject(response.body?.string() ?: "{}")
    }

    /** POST without auth header (for login/refresh) */
    @Throws(IOException::class)
    private fun postNoAuth(path: String, json: JSONObject): JSONObject {
        val req = Request.Builder()
            .url(serverUrl + path)
            .addHeader("Content-Type", "application/json")
            .post(json.toString().toRequestBody(JSON_TYPE))
            .build()
        val response = client.newCall(req).execute()
        // Neither the status code nor a blocked device is checked here; error bodies are returned
        // as JSON like successful ones.
        return JSONObject(response.body?.string() ?: "{}")
    }

    @Throws(DeviceBlockedException::class, IOException::class)
    fun get(path: String): JSONObject {
        // getRaw does the blocked check and retry; this only parses, so a JSON array or plain text
        // body makes it throw.
        return JSONObject(getRaw(path))
    }

    /**
     * Return raw OkHttp Response for streaming.
     * Accepts either relative path ("/api/...") or absolute URL ("http://...").
     */
    @Throws(IOException::class)
    fun getRawResponse(url: String): Response {
        // Anything starting with "http" is used as is; any other value is appended to serverUrl.
        val fullUrl = if (url.startsWith("http")) url else serverUrl + url
        val requestBuilder = Request.Builder()
            .url(fullUrl)
            .addHeader("Authorization", authHeaderValue())
            .get()
        if (deviceToken.isNotEmpty()) requestBuilder.addHeader("X-Device-Token", deviceToken)
        // The response is returned open, without a blocked-device check or token refresh; the
        // caller must close it.
        return client.newCall(requestBuilder.build()).execute()
    }

    @Throws(DeviceBlockedException::class, IOException::class)
    fun getRaw(path: String): String {
        val requestBuilder = Request.Builder()
            .url(serverUrl + path)
            .addHeader("Authorization", authHeaderValue())
            .get()
        if (deviceToken.isNotEmpty()) requestBuilder.addHeader("X-Device-Token", deviceToken)
        val response = client.newCall(requestBuilder.build()).execute()
        checkDeviceBlocked(response)

        if (response.code == 401 && tryAutoRefresh()) {
            response.close()
            val retryBuilder = Request.Builder()
                .url(serverUrl + path)
                .addHeader("Authorization", authHeaderValue())
                .get()
            if (deviceToken.isNotEmpty()) retryBuilder.addHeader("X-Device-Token", deviceToken)
            val retryResponse = client.newCall(retryBuilder.build()).execute()
            checkDeviceBlocked(retryResponse)
            // A missing body is returned as "{}", so get parses it to an empty object.
            return retryResponse.body?.string() ?: "{}"
        }
        return response.body?.string() ?: "{}"
    }

    /** POST multipart/form-data — for file uploads */
    @Throws(DeviceBlockedException::class, IOException::class)
    fun postMultipart(
        path: String,
        fieldName: String,
        fileName: String,
        mimeType: String,
        fileBytes: ByteArray
    ): JSONObject {
        // The multipart body is built from a byte array, so the same instance can be sent again on
        // the 401 retry below.
        val multipart = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart(
                fieldName,
                fileName,
                fileBytes.toRequestBody(mimeType.toMediaType())
            )
            .build()
        val reqBuilder = Request.Builder()
            .url(serverUrl + path)
            .addHeader("Authorization", authHeaderValue())
            .post(multipart)
        if (deviceToken.isNotEmpty()) reqBuilder.addHeader("X-Device-Token", deviceToken)
        val response = client.newCall(reqBuilder.build()).execute()
        checkDeviceBlocked(response)

        if (response.code == 401 && tryAutoRefresh()) {
            response.close()
            val retryBuilder = Request.Builder()
                .url(serverUrl + path)
                .addHeader("Authorization", authHeaderValue())
                .post(multipart)
            if (deviceToken.isNotEmpty()) retryBuilder.addHeader("X-Device-Token", deviceToken)
            val retryResponse = client.newCall(retryBuilder.build()).execute()
            checkDeviceBlocked(retryResponse)
            return JSONObject(retryResponse.body?.string() ?: "{}")
        }
        return JSONObject(response.body?.string() ?: "{}")
    }

    // ── DESFire Auth ──────────────────────────────────

    /** Step 1: Send tag UID + encrypted RndB to server */
    @Throws(DeviceBlockedException::class, IOException::class)
    fun desfireAuthBegin(uid: String, encRndB: ByteArray): JSONObject {
        val body = JSONObject().apply {
            put("uid", uid)
            // Bytes are sent as uppercase hex, two digits each; for example bytes 0x0A and 0xFF
            // become "0AFF".
            put("enc_rndb", encRndB.joinToString("") { "%02X".format(it) })
        }
        // The response is expected to carry the challengeId that desfireAuthComplete takes, so the
        // two calls must run in that order.
        return post("/api/v1/desfire/auth/begin", body)
    }

    /** Step 2: Send challengeId + tag response, get auth result */
    @Throws(DeviceBlockedException::class, IOException::class)
    fun desfireAuthComplete(challengeId: String, tagResponse: ByteArray): JSONObject {
        val body = JSONObject().apply {
            put("challenge_id", challengeId)
            // Uses the same hex encoding as desfireAuthBegin.
            put("tag_response", tagResponse.joinToString("") { "%02X".format(it) })
        }
        return post("/api/v1/desfire/auth/complete", body)
    }

    /** Request a derived key for a specific tag UID */
    @Throws(DeviceBlockedException::class, IOException::class)
    fun desfireDeriveKey(uid: String): JSONObject {
        val body = JSONObject().apply {
            put("uid", uid)
        }
        // The key comes back inside the parsed JSON response; nothing is cached in this client.
        return post("/api/v1/desfire/derive-key", body)
    }
}
