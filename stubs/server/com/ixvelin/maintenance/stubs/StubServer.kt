// Stand-in for the company's backend server, which cannot be had here: a small working replacement on the
// JDK's own HTTP server, listening on localhost only. It serves every endpoint that the app calls, on
// in-memory data seeded from stubs/server/seed.json; what one call changes, the next one sees.
// Start: StubServer(seedFile, port).start(), or main(port) (see README).
package com.ixvelin.maintenance.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.SecureRandom
import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import org.json.JSONArray
import org.json.JSONObject

class StubServer(seedFile: File = File("stubs/server/seed.json"), port: Int = 0) {

    private class Reply(val status: Int, val body: ByteArray, val type: String = "application/json; charset=utf-8")
    private class Caller(val user: JSONObject?)
    private class Session(val token: String, val userId: Int, val locationId: Int, val expiresAt: Long, var valid: Boolean = true)

    private val data = JSONObject(seedFile.readText())
    private val settings = data.getJSONObject("settings")
    private val tenant = data.getJSONObject("tenant")
    private val accessTokens = mutableMapOf<String, Pair<Int, Long>>()
    private val refreshTokens = mutableMapOf<String, Int>()
    private val sessions = mutableMapOf<String, Session>()
    private val maintenances = mutableMapOf<Int, Int>()
    private val photos = mutableMapOf<String, ByteArray>()
    private val random = SecureRandom()
    private var nextId = 10_000

    /** Logs pushed by the app, through the check-in token or the legacy endpoint. */
    val receivedLogs = JSONArray()

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    val port: Int get() = server.address.port
    val url: String get() = "http://localhost:$port"

    fun start(): StubServer {
        server.createContext("/") { exchange -> synchronized(this) { handle(exchange) } }
        server.start()
        return this
    }

    fun stop() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        val reply = try {
            route(exchange)
        } catch (e: Exception) {
            json(400, JSONObject().put("error", e.message ?: e.toString()))
        }
        exchange.responseHeaders.add("Content-Type", reply.type)
        exchange.sendResponseHeaders(reply.status, if (reply.body.isEmpty()) -1 else reply.body.size.toLong())
        if (reply.body.isNotEmpty()) exchange.responseBody.use { it.write(reply.body) }
        exchange.close()
    }

    private fun route(exchange: HttpExchange): Reply {
        val path = exchange.requestURI.path
        val query = (exchange.requestURI.rawQuery ?: "").split("&").filter { "=" in it }
            .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
        val raw = exchange.requestBody.readBytes()
        val post = exchange.requestMethod == "POST"
        val body = if (post && exchange.requestHeaders.getFirst("Content-Type")?.startsWith("application/json") == true) {
            JSONObject(String(raw, Charsets.UTF_8))
        } else JSONObject()

        when (path) {
            "/api/v1/status" -> return json(200, JSONObject().put("status", "ok").put("tenant", tenant.getString("slug")))
            "/api/v1/auth/login" -> return login(body)
            "/api/v1/auth/refresh" -> return refresh(body)
        }

        val deviceToken = exchange.requestHeaders.getFirst("X-Device-Token") ?: ""
        if (data.getJSONArray("blocked_devices").toList().contains(deviceToken)) {
            return json(403, JSONObject().put("error", "device blocked").put("wipe", true))
        }
        val caller = caller(exchange) ?: return json(401, JSONObject().put("error", "unauthorized"))

        Regex("/api/v1/(assets|findings)/(\\d+)/photo").matchEntire(path)?.let { m ->
            val key = "${m.groupValues[1]}/${m.groupValues[2]}"
            if (!post) return photos[key]?.let { Reply(200, it, "image/jpeg") } ?: json(404, JSONObject().put("error", "no photo"))
            val bytes = multipartFile(exchange.requestHeaders.getFirst("Content-Type") ?: "", raw)
                ?: return json(400, JSONObject().put("success", false).put("error", "no file"))
            val id = m.groupValues[2].toInt()
            val owner = byId(m.groupValues[1], id)
                ?: return json(404, JSONObject().put("success", false).put("error", "not found"))
            photos[key] = bytes
            if (m.groupValues[1] == "assets") owner.put("photo_url", "/api/v1/assets/$id/photo") else owner.put("has_photo", true)
            return json(200, JSONObject().put("success", true).put("size", bytes.size))
        }
        Regex("/api/v1/documents/(\\d+)/download").matchEntire(path)?.let { m ->
            val doc = byId("documents", m.groupValues[1].toInt()) ?: return json(404, JSONObject().put("error", "not found"))
            return Reply(200, doc.getString("content").toByteArray(), doc.getString("content_type"))
        }

        return when (path) {
            "/api/v1/auth/me" -> json(200, JSONObject().put("user", caller.user?.let { publicUser(it) })
                .put("tenant", tenantFor(caller.user)))
            "/api/v1/checkin" -> checkin(caller, body)
            "/api/v1/checkin/checkout" -> {
                sessions.values.filter { it.userId == caller.user?.optInt("id") }.forEach { it.valid = false }
                json(200, JSONObject().put("success", true))
            }
            "/api/v1/checkin/refresh" -> json(200, JSONObject().put("assets", assetsOf(query["location_id"]?.toInt() ?: -1)))
            "/api/v1/sync" -> {
                val session = sessions[body.optString("sync_token")]
                if (session == null || !session.isActive()) {
                    json(200, JSONObject().put("ok", false).put("error", "invalid sync token"))
                } else {
                    keepLogs(body.optJSONArray("maintenance_logs"))
                    json(200, JSONObject().put("ok", true))
                }
            }
            "/api/v1/sync/token-status" -> json(200, JSONObject().put("valid", sessions[body.optString("sync_token")]?.isActive() == true))
            "/api/nfc/sync" -> json(200, JSONObject().put("templates", data.getJSONArray("templates")))
            "/api/nfc/offline-logs" -> { keepLogs(body.optJSONArray("logs")); json(200, JSONObject().put("ok", true)) }
            "/api/nfc/scan" -> {
                val asset = list("assets").firstOrNull { it.optString("nfc_tag_uid").equals(body.optString("nfc_tag_uid"), true) }
                if (asset == null) json(404, JSONObject().put("error", "asset not found"))
                else json(200, JSONObject().put("asset", asset))
            }
            "/api/nfc/maintenance/start" -> {
                byId("assets", body.optInt("asset_id")) ?: return json(404, JSONObject().put("error", "asset not found"))
                val id = nextId++
                maintenances[id] = body.optInt("asset_id")
                json(200, JSONObject().put("maintenance_id", id))
            }
            "/api/nfc/maintenance/complete" -> completeMaintenance(body)
            "/api/nfc/maintenance/defect" -> {
                byId("assets", body.optInt("asset_id")) ?: return json(404, JSONObject().put("error", "asset not found"))
                val id = nextId++
                data.getJSONArray("findings").put(JSONObject().put("id", id).put("asset_id", body.optInt("asset_id"))
                    .put("title", body.optString("description").take(60).ifEmpty { "Mangel" })
                    .put("description", body.optString("description")).put("severity", "mittel"))
                json(200, JSONObject().put("success", true).put("finding_id", id))
            }
            "/api/nfc/findings/resolve" -> {
                val ids = body.optJSONArray("finding_ids")?.toList() ?: emptyList()
                val open = list("findings").filter { it.optInt("id") in ids && !it.optBoolean("resolved") }
                open.forEach { it.put("resolved", true).put("resolution_notes", body.optString("notes")) }
                if (open.isEmpty()) json(200, JSONObject().put("success", false).put("error", "Kein offener Mangel"))
                else json(200, JSONObject().put("success", true).put("resolved", open.size))
            }
            "/api/v1/settings/edit_window" -> json(200, JSONObject()
                .put("edit_window_minutes", settings.getInt("edit_window_minutes"))
                .put("offline_ttl_hours", settings.getInt("offline_ttl_hours")))
            "/api/v1/location/maintenance" -> json(200, JSONObject().put("items", maintenanceItems(query["location_id"]?.toInt() ?: -1)))
            "/api/v1/location/findings" -> json(200, JSONObject().put("items", openFindings(query["location_id"]?.toInt() ?: -1)))
            "/api/v1/locations" -> json(200, JSONObject().put("locations", JSONArray(list("locations").map {
                JSONObject().put("id", it.getInt("id")).put("label", it.getString("label"))
                    .put("has_nfc_tag", it.optString("nfc_tag_uid").isNotEmpty())
            })))
            "/api/v1/desfire/derive-key" -> {
                val uid = body.optString("uid").uppercase()
                if (uid.isEmpty()) return json(400, JSONObject().put("error", "uid fehlt"))
                val desfire = data.getJSONObject("desfire")
                json(200, JSONObject().put("derived_key", deriveKey(desfire.getString("secret"), uid))
                    .put("old_derived_keys", JSONArray(desfire.getJSONArray("old_secrets").toList().map { deriveKey(it as String, uid) })))
            }
            "/api/v1/desfire/assign-location" -> {
                val location = byId("locations", body.optInt("location_id"))
                    ?: return json(404, JSONObject().put("success", false).put("error", "Gebäude unbekannt"))
                location.put("nfc_tag_uid", body.optString("uid").uppercase())
                json(200, JSONObject().put("success", true).put("location", JSONObject()
                    .put("id", location.getInt("id")).put("label", location.getString("label"))))
            }
            else -> json(404, JSONObject().put("error", "unknown endpoint $path"))
        }
    }

    // ── Auth ──────────────────────────────────────────

    private fun login(body: JSONObject): Reply {
        val name = body.optString("email")
        val user = list("users").firstOrNull { it.optString("email") == name || it.optString("username") == name }
        val slug = body.optString("tenant_slug")
        if (user == null || user.optString("password") != body.optString("password") ||
            (slug.isNotEmpty() && slug != tenant.getString("slug"))) {
            return json(401, JSONObject().put("error", "Benutzername oder Passwort falsch"))
        }
        val refresh = token()
        refreshTokens[refresh] = user.getInt("id")
        return json(200, JSONObject().put("access_token", newAccessToken(user.getInt("id"))).put("refresh_token", refresh)
            .put("tenant", tenantFor(user)).put("user", publicUser(user))
            .put("device_token", user.optString("device_token").ifEmpty { "device-" + token().take(12) }))
    }

    private fun refresh(body: JSONObject): Reply {
        val userId = refreshTokens.remove(body.optString("refresh_token"))
            ?: return json(401, JSONObject().put("error", "invalid refresh token"))
        val rotated = token()
        refreshTokens[rotated] = userId
        return json(200, JSONObject().put("access_token", newAccessToken(userId)).put("refresh_token", rotated))
    }

    private fun newAccessToken(userId: Int): String {
        val access = token()
        accessTokens[access] = Pair(userId, System.currentTimeMillis() + settings.getInt("access_token_seconds") * 1000L)
        return access
    }

    /** The user behind a valid access token; the tenant's API key authorizes without a user. */
    private fun caller(exchange: HttpExchange): Caller? {
        val bearer = bearer(exchange)
        if (bearer.isNotEmpty() && bearer == tenant.getString("api_key")) return Caller(null)
        val (userId, expires) = accessTokens[bearer] ?: return null
        if (System.currentTimeMillis() > expires) return null
        return Caller(byId("users", userId))
    }

    private fun bearer(exchange: HttpExchange) =
        (exchange.requestHeaders.getFirst("Authorization") ?: "").removePrefix("Bearer ").trim()

    /** Expires every access token, as time would; used to show the app's refresh. */
    fun expireAccessTokens() = accessTokens.replaceAll { _, v -> Pair(v.first, 0L) }

    // ── Check-in, sync, maintenance ────────────────────

    private fun Session.isActive() = valid && System.currentTimeMillis() < expiresAt

    private fun checkin(caller: Caller, body: JSONObject): Reply {
        val location = list("locations").firstOrNull { it.getString("qr_code") == body.optString("qr_code") }
            ?: return json(404, JSONObject().put("error", "QR-Code keinem Gebäude zugeordnet"))
        val ttl = settings.getInt("checkin_ttl_seconds")
        val session = Session(token(), caller.user?.optInt("id") ?: 0, location.getInt("id"), System.currentTimeMillis() + ttl * 1000L)
        sessions[session.token] = session
        return json(200, JSONObject().put("sync_token", session.token).put("token_expires_at", iso(session.expiresAt))
            .put("ttl_seconds", ttl).put("db_salt", settings.getString("db_salt"))
            .put("location", JSONObject().put("id", location.getInt("id")).put("name", location.getString("label")))
            .put("data_package", JSONObject().put("assets", assetsOf(location.getInt("id")))
                .put("templates", data.getJSONArray("templates"))))
    }

    private fun keepLogs(logs: JSONArray?) {
        for (i in 0 until (logs?.length() ?: 0)) {
            val log = logs!!.getJSONObject(i)
            receivedLogs.put(log)
            if (log.optString("action") == "maintenance") maintained(log.optInt("asset_id"))
        }
    }

    private fun completeMaintenance(body: JSONObject): Reply {
        val assetId = maintenances.remove(body.optInt("maintenance_id"))
            ?: return json(404, JSONObject().put("success", false).put("error", "Wartung unbekannt"))
        receivedLogs.put(JSONObject().put("asset_id", assetId).put("action", "maintenance")
            .put("checklist_json", body.optJSONArray("checklist_results")?.toString()).put("notes", body.optString("notes")))
        maintained(assetId)
        return json(200, JSONObject().put("success", true))
    }

    private fun maintained(assetId: Int) {
        byId("assets", assetId)?.put("last_maintenance", SimpleDateFormat("yyyy-MM-dd").format(Date()))
        val items = data.getJSONArray("maintenance_items")
        for (i in items.length() - 1 downTo 0) if (items.getJSONObject(i).optInt("asset_id") == assetId) items.remove(i)
    }

    private fun maintenanceItems(locationId: Int): JSONArray {
        val today = SimpleDateFormat("yyyy-MM-dd").format(Date())
        return JSONArray(list("maintenance_items").mapNotNull { item ->
            val asset = byId("assets", item.optInt("asset_id"))?.takeIf { it.optInt("building_id") == locationId }
                ?: return@mapNotNull null
            val due = item.optString("next_due")
            // Overdue entries carry their due date and no type, as the app's card reads them
            JSONObject().put("type", if (due < today) "overdue" else "log").put("asset_name", asset.getString("name"))
                .put("aks_tag", asset.optString("aks_tag")).put("maintenance_type", item.optString("maintenance_type").takeIf { due >= today })
                .put("next_due", due).put("status", item.optString("status"))
        })
    }

    private fun openFindings(locationId: Int) = JSONArray(list("findings").mapNotNull { finding ->
        val asset = byId("assets", finding.optInt("asset_id"))
        if (finding.optBoolean("resolved") || asset?.optInt("building_id") != locationId) return@mapNotNull null
        JSONObject(finding.toString()).put("asset_name", asset.getString("name")).put("aks_tag", asset.optString("aks_tag"))
            .put("has_photo", finding.optBoolean("has_photo"))
    })

    private fun assetsOf(locationId: Int) = JSONArray(list("assets").filter { it.optInt("building_id") == locationId })

    // ── DESFire keys: a per-UID key derived from a secret (HMAC-SHA256, first 16 bytes) ──

    private fun deriveKey(secret: String, uid: String): String {
        val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(secret.toByteArray(), "HmacSHA256")) }
        return mac.doFinal(uid.toByteArray()).take(16).joinToString("") { "%02X".format(it) }
    }

    // ── Helpers ──────────────────────────────────────

    /** The bytes of the first file part of a multipart/form-data body. */
    private fun multipartFile(contentType: String, raw: ByteArray): ByteArray? {
        val boundary = contentType.substringAfter("boundary=", "").trim('"').ifEmpty { return null }
        val text = String(raw, Charsets.ISO_8859_1)
        val part = text.indexOf("filename=").takeIf { it >= 0 } ?: return null
        val start = text.indexOf("\r\n\r\n", part) + 4
        val end = text.indexOf("\r\n--$boundary", start)
        return if (start < 4 || end < 0) null else raw.copyOfRange(start, end)
    }

    private fun list(name: String) = data.getJSONArray(name).let { a -> (0 until a.length()).map { a.getJSONObject(it) } }

    private fun byId(name: String, id: Int) = list(name).firstOrNull { it.optInt("id") == id }

    private fun JSONArray.toList() = (0 until length()).map { get(it) }

    private fun publicUser(user: JSONObject) =
        JSONObject().put("id", user.getInt("id")).put("display_name", user.getString("display_name")).put("email", user.optString("email"))

    private fun tenantFor(user: JSONObject?) =
        JSONObject().put("slug", tenant.getString("slug")).put("name", tenant.getString("name")).put("role", user?.optString("role") ?: "")

    private fun token() = ByteArray(24).also { random.nextBytes(it) }.joinToString("") { "%02x".format(it) }

    private fun iso(millis: Long) = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date(millis))

    private fun json(status: Int, body: JSONObject) = Reply(status, body.toString().toByteArray())
}

/** Runs the stand-in on its own: argument or property ixvelin.server.port, else port 8090. */
fun main(args: Array<String>) {
    val port = args.firstOrNull()?.toInt() ?: System.getProperty("ixvelin.server.port", "8090").toInt()
    val server = StubServer(port = port).start()
    println("IxveLin server stand-in on ${server.url} (API key: demo-key)")
    Thread.currentThread().join()
}
