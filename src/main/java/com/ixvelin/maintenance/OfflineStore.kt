/*
 * Keeps an encrypted on-device SQLite cache of assets, templates and their check items, along with
 * locally recorded maintenance logs, scan sessions, check-in sessions, users and a queue of files
 * waiting to upload. The database passphrase is built once per instance from a random hex key held
 * in private preferences, with an optional server salt appended, and every readable or writable
 * access opens the database with it. Server data enters through cacheAssets and cacheTemplates,
 * which replace their tables wholesale. Logs written by saveMaintenanceLog leave through
 * getUnsyncedLogs, then markLogsSynced with their local_id values. The in-memory databaseLocked
 * flag is set by lockDatabase and cleared by saveCheckinSession, unlockDatabase or wipeAll; while
 * set, asset and check-item lookups return nothing and new logs are refused.
 */
package com.ixvelin.maintenance

import android.content.ContentValues
import android.content.Context
import java.security.MessageDigest
import java.security.SecureRandom
import net.sqlcipher.database.SQLiteDatabase
import net.sqlcipher.database.SQLiteOpenHelper
import org.json.JSONArray
import org.json.JSONObject

/**
 * Encrypted local SQLite store for assets, check items, and pending logs.
 *
 * Uses SQLCipher with a device-specific key stored in SharedPreferences.
 */
class OfflineStore(private val appContext: Context) : SQLiteOpenHelper(appContext, DB_NAME, null, DB_VERSION) {

    /**
     * These helpers need only a Context, so they can be called without an OfflineStore instance.
     */
    companion object {
        private const val DB_NAME = "ixvelin_secure.db"
        private const val DB_VERSION = 4

        /**
         * Validate that a PIN is not a trivially weak value.
         * Rejects repeated digits (0000-9999), a few common patterns (1234, 4321, 1122, 2211),
         * and anything that isn't exactly 4 digits.
         */
        fun isPinValid(pin: String): Boolean {
            // Length and digit checks run before the weak-list lookup, so "12a4" and "12345" fail
            // here, "1122" fails at the set lookup, and "1357" passes both and returns true.
            if (pin.length != 4 || !pin.all { it.isDigit() }) return false
            val weak = setOf(
                "0000", "1111", "2222", "3333", "4444",
                "5555", "6666", "7777", "8888", "9999",
                "1234", "4321", "1122", "2211"
            )
            if (pin in weak) return false
            return true
        }

        /**
         * Generate or retrieve a device-specific SQLCipher passphrase.
         * Uses SecureRandom to create a 256-bit key, stored in SharedPreferences.
         * The server-provided db salt is appended when present.
         */
        private fun getPassphrase(context: Context): String {
            // Ensure native SQLCipher libraries are loaded before we create an instance
            SQLiteDatabase.loadLibs(context)
            // The key is kept in a different preference file from the server salt, which is read
            // from a second file below.
            val prefs = context.getSharedPreferences("ixvelin_db", Context.MODE_PRIVATE)
            var key = prefs.getString("db_encryption_key", null)
            // A key is generated only when none is stored, so every later call reuses the same
            // key.
            if (key == null) {
                val random = SecureRandom()
                val bytes = ByteArray(32)
                random.nextBytes(bytes)
                // Each of the 32 random bytes becomes two lowercase hex digits, which gives a
                // 64-character key. Negative bytes format as their unsigned value, so -1 becomes
                // "ff".
                key = bytes.joinToString("") { "%02x".format(it) }
                // Use commit() not apply() for critical encryption key persistence
                prefs.edit().putString("db_encryption_key", key).commit()
            }
            // Incorporate server-provided salt into passphrase
            val serverSalt = context.getSharedPreferences("ixvelin", Context.MODE_PRIVATE)
                .getString("server_db_salt", "") ?: ""
            // With no stored salt the passphrase is the bare key; with salt "abc" it is the
            // 64-character key followed by "abc". The caller caches this result lazily, so a salt
            // stored after the first database access is not seen by that same store instance.
            return if (serverSalt.isNotEmpty()) "$key$serverSalt" else key
        }

        /** Store the server-provided DB salt for key derivation */
        fun updateServerSalt(context: Context, salt: String) {
            val prefs = context.getSharedPreferences("ixvelin", Context.MODE_PRIVATE)
            val old = prefs.getString("server_db_salt", "") ?: ""
            // Writing only on change skips a preference write when the server sends the same salt
            // again; a missing entry reads as the same default as an empty one.
            if (salt != old) {
                prefs.edit().putString("server_db_salt", salt).apply()
            }
        }

        /** Clear the stored salt */
        fun clearServerSalt(context: Context) {
            // After removal, getPassphrase falls back to the bare key on its next call. apply()
            // writes asynchronously, unlike the commit() used when the key is stored.
            context.getSharedPreferences("ixvelin", Context.MODE_PRIVATE)
                .edit().remove("server_db_salt").apply()
        }
    }

    /**
     * Computed on first database access, which also loads the native libraries inside
     * getPassphrase; later accesses reuse this value for the life of the instance.
     */
    private val passphrase: String by lazy { getPassphrase(appContext) }

    /**
     * Each access passes the cached passphrase to the helper, and the first open creates or
     * migrates the schema through onCreate or onUpgrade.
     */
    val readable: SQLiteDatabase
        get() = getReadableDatabase(passphrase)

    val writable: SQLiteDatabase
        get() = getWritableDatabase(passphrase)

    // Track whether database is locked (no valid check-in session)
    @Volatile
    var databaseLocked: Boolean = false

    /**
     * Runs only for a new database file and builds the full version-4 schema directly, so
     * onUpgrade is not invoked on fresh installs. A table change made here must also be added as a
     * migration step in onUpgrade, and the reverse.
     */
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("""
            CREATE TABLE cached_assets (
                id INTEGER PRIMARY KEY,
                name TEXT NOT NULL,
                asset_type TEXT,
                location TEXT,
                building_id INTEGER,
                nfc_tag_uid TEXT,
                last_maintenance TEXT,
                next_due TEXT,
                status TEXT DEFAULT 'ok',
                template_id INTEGER,
                json_data TEXT
            )
        """)

        db.execSQL("""
            CREATE TABLE cached_templates (
                id INTEGER PRIMARY KEY,
                name TEXT NOT NULL,
                description TEXT,
                json_data TEXT
            )
        """)

        db.execSQL("""
            CREATE TABLE cached_check_items (
                id INTEGER PRIMARY KEY,
                template_id INTEGER NOT NULL,
                sort_order INTEGER DEFAULT 0,
                label TEXT NOT NULL,
                item_type TEXT DEFAULT 'checkbox',
                required INTEGER DEFAULT 1,
                json_data TEXT
            )
        """)

        // synced stays 0 until markLogsSynced sets it to 1. The scan and lock columns are nullable
        // and stay NULL for logs saved without a scan session or never locked.
        db.execSQL("""
            CREATE TABLE offline_maintenance_logs (
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                asset_id INTEGER NOT NULL,
                nfc_tag_uid TEXT,
                template_id INTEGER,
                action TEXT NOT NULL,
                checklist_json TEXT,
                notes TEXT,
                timestamp TEXT NOT NULL,
                synced INTEGER DEFAULT 0,
                scan_session_id INTEGER,
                scan_timestamp TEXT,
                edit_window_expires TEXT,
                locked_at TEXT,
                locked_by TEXT
            )
        """)

        // status moves from 'active' to 'locked' when a session expires, when a newer scan starts
        // or through lockSession, or to 'synced' through markSessionSynced.
        db.execSQL("""
            CREATE TABLE IF NOT EXISTS scan_sessions (
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                asset_id INTEGER NOT NULL,
                scan_uid TEXT,
                scan_timestamp TEXT NOT NULL,
                edit_window_expires TEXT NOT NULL,
                maintenance_log_id INTEGER,
                status TEXT DEFAULT 'active',
                created_at TEXT NOT NULL
            )
        """)
        db.execSQL("CREATE INDEX idx_scan_sessions_asset ON scan_sessions(asset_id)")
        db.execSQL("CREATE INDEX idx_scan_sessions_status ON scan_sessions(status)")

        // Because username is UNIQUE, the REPLACE insert in saveUser replaces any row that shares
        // either the id or the username.
        db.execSQL("""
            CREATE TABLE users (
                id INTEGER PRIMARY KEY,
                username TEXT NOT NULL UNIQUE,
                display_name TEXT,
                pin_hash TEXT,
                json_data TEXT
            )
        """)

        // Check-in session table with embedded sync token
        db.execSQL("""
            CREATE TABLE checkin_sessions (
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                location_id INTEGER NOT NULL,
                building TEXT NOT NULL DEFAULT '',
                sync_token TEXT NOT NULL,
                token_expires_at TEXT NOT NULL,
                ttl_seconds INTEGER NOT NULL DEFAULT 0,
                status TEXT NOT NULL DEFAULT 'active',
                created_at TEXT NOT NULL
            )
        """)
        db.execSQL("CREATE INDEX idx_checkin_sessions_status ON checkin_sessions(status)")

        // retries counts attempts recorded by incrementUploadRetry; rows leave the queue only
        // through removePendingUpload or wipeAll.
        db.execSQL("""
            CREATE TABLE pending_uploads (
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                upload_type TEXT NOT NULL,
                entity_id INTEGER NOT NULL,
                file_path TEXT NOT NULL,
                created_at TEXT NOT NULL,
                retries INTEGER DEFAULT 0
            )
        """)

        // These indexes serve the NFC lookup, the per-template check-item query and the synced = 0
        // scan in getUnsyncedLogs.
        db.execSQL("CREATE INDEX idx_assets_nfc ON cached_assets(nfc_tag_uid)")
        db.execSQL("CREATE INDEX idx_check_items_template ON cached_check_items(template_id)")
        db.execSQL("CREATE INDEX idx_logs_synced ON offline_maintenance_logs(synced)")
    }

    /**
     * The blocks are cumulative rather than else-branches: a version-1 database runs all three,
     * and oldVersion 2 runs the < 3 and < 4 blocks. A new version needs a new block here plus the
     * matching change in onCreate.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // Incremental migrations that preserve existing data.
        if (oldVersion < 2) {
            // v1 → v2: Add scan_sessions table and scan columns to offline_maintenance_logs
            db.execSQL("""
                CREATE TABLE IF NOT EXISTS scan_sessions (
                    id INTEGER PRIMARY KEY AUTOINCREMENT,
                    asset_id INTEGER NOT NULL,
                    scan_uid TEXT,
                    scan_timestamp TEXT NOT NULL,
                    edit_window_expires TEXT NOT NULL,
                    maintenance_log_id INTEGER,
                    status TEXT DEFAULT 'active',
                    created_at TEXT NOT NULL
                )
            """)
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_scan_sessions_asset ON scan_sessions(asset_id)")
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_scan_sessions_status ON scan_sessions(status)")
            // These columns are added without defaults, so logs that existed before the upgrade
            // read NULL for them and getUnsyncedLogs leaves those keys out of the payload.
            db.execSQL("ALTER TABLE offline_maintenance_logs ADD COLUMN scan_session_id INTEGER")
            db.execSQL("ALTER TABLE offline_maintenance_logs ADD COLUMN scan_timestamp TEXT")
            db.execSQL("ALTER TABLE offline_maintenance_logs ADD COLUMN edit_window_expires TEXT")
            db.execSQL("ALTER TABLE offline_maintenance_logs ADD COLUMN locked_at TEXT")
            db.execSQL("ALTER TABLE offline_maintenance_logs ADD COLUMN locked_by TEXT")
        }
        if (oldVersion < 3) {
            // v2 → v3: Add check-in sessions table and building_id to assets
            db.execSQL("""
                CREATE TABLE IF NOT EXISTS checkin_sessions (
                    id INTEGER PRIMARY KEY AUTOINCREMENT,
                    location_id INTEGER NOT NULL,
                    building TEXT NOT NULL DEFAULT '',
                    sync_token TEXT NOT NULL,
                    token_expires_at TEXT NOT NULL,
                    ttl_seconds INTEGER NOT NULL DEFAULT 0,
                    status TEXT NOT NULL DEFAULT 'active',
                    created_at TEXT NOT NULL
                )
            """)
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_checkin_sessions_status ON checkin_sessions(status)")
            // ALTER TABLE ADD COLUMN fails when the column already exists. Any exception here is
            // swallowed, so the rest of the migration still runs.
            try {
                db.execSQL("ALTER TABLE cached_assets ADD COLUMN building_id INTEGER")
            } catch (_: Exception) {
                // Column already exists
            }
        }
        // No index is created for this table, which matches the schema built in onCreate.
        if (oldVersion < 4) {
            // v3 → v4: Add pending_uploads table for the upload retry queue
            db.execSQL("""
                CREATE TABLE IF NOT EXISTS pending_uploads (
                    id INTEGER PRIMARY KEY AUTOINCREMENT,
                    upload_type TEXT NOT NULL,
                    entity_id INTEGER NOT NULL,
                    file_path TEXT NOT NULL,
                    created_at TEXT NOT NULL,
                    retries INTEGER DEFAULT 0
                )
            """)
        }
    }

    /**
     * Only the first matching row is returned when several cached assets share a tag UID.
     */
    fun getAssetByNfcUid(uid: String): JSONObject? {
        // While locked the lookup reports "not found" instead of throwing, so callers cannot tell
        // a locked store from an unknown tag.
        if (databaseLocked) return null
        readable.rawQuery("SELECT * FROM cached_assets WHERE nfc_tag_uid = ?", arrayOf(uid)).use { cursor ->
            if (cursor.moveToFirst()) {
                val jsonStr = cursor.getString(cursor.getColumnIndexOrThrow("json_data"))
                // The full server JSON saved by cacheAssets is preferred; the column-based
                // fallback covers rows whose json_data is NULL.
                return if (jsonStr != null) JSONObject(jsonStr) else assetFromCursor(cursor)
            }
        }
        return null
    }

    /**
     * Look up a cached asset by QR code.
     * Searches for assets whose json_data contains a matching qr_code or aks_tag,
     * then for a qr_code with the IXVELIN-AKS- prefix.
     *
     * @param qrCode The QR code to look up
     * @return Asset JSON object if found, null otherwise
     */
    fun getAssetByQrCode(qrCode: String): JSONObject? {
        // Matching works on the text of json_data rather than on parsed fields. cacheAssets stores
        // JSONObject.toString() output, which has no spaces around the colon, so a pattern like
        // %"qr_code":"A1"% finds the asset whose qr_code is A1.
        if (databaseLocked) return null
        // Also check for the prefixed version: IXVELIN-AKS-{qrCode}
        val prefixedAks = "IXVELIN-AKS-$qrCode"

        // First try exact match on qr_code or aks_tag field
        readable.rawQuery(
            "SELECT * FROM cached_assets WHERE json_data LIKE ? OR json_data LIKE ?",
            arrayOf("""%"qr_code":"$qrCode"%""", """%"aks_tag":"$qrCode"%""")
        ).use { cursor ->
            if (cursor.moveToFirst()) {
                // When any row matches either the qr_code or the aks_tag pattern, the first row is
                // returned here and the prefixed query below is never run.
                val jsonStr = cursor.getString(cursor.getColumnIndexOrThrow("json_data"))
                return if (jsonStr != null) JSONObject(jsonStr) else assetFromCursor(cursor)
            }
        }

        // Try prefixed AKS format
        readable.rawQuery(
            "SELECT * FROM cached_assets WHERE json_data LIKE ?",
            arrayOf("""%"qr_code":"$prefixedAks"%""")
        ).use { cursor ->
            if (cursor.moveToFirst()) {
                // Reached only when neither plain pattern matched; this query looks for a qr_code
                // made of the fixed prefix followed by the input.
                val jsonStr = cursor.getString(cursor.getColumnIndexOrThrow("json_data"))
                return if (jsonStr != null) JSONObject(jsonStr) else assetFromCursor(cursor)
            }
        }

        return null
    }

    /**
     * Rebuilds a partial asset from the typed columns. building_id and json_data are not included,
     * so isAssetInCheckedInBuilding-style checks cannot use a row built this way.
     */
    private fun assetFromCursor(cursor: android.database.Cursor): JSONObject {
        val obj = JSONObject()
        obj.put("id", cursor.getInt(cursor.getColumnIndexOrThrow("id")))
        obj.put("name", cursor.getString(cursor.getColumnIndexOrThrow("name")))
        obj.put("asset_type", cursor.getString(cursor.getColumnIndexOrThrow("asset_type")))
        obj.put("location", cursor.getString(cursor.getColumnIndexOrThrow("location")))
        obj.put("nfc_tag_uid", cursor.getString(cursor.getColumnIndexOrThrow("nfc_tag_uid")))
        obj.put("last_maintenance", cursor.getString(cursor.getColumnIndexOrThrow("last_maintenance")))
        obj.put("next_due", cursor.getString(cursor.getColumnIndexOrThrow("next_due")))
        obj.put("status", cursor.getString(cursor.getColumnIndexOrThrow("status")))
        obj.put("template_id", cursor.getInt(cursor.getColumnIndexOrThrow("template_id")))
        return obj
    }

    /**
     * Check if an asset belongs to the currently checked-in building.
     * Returns true if no check-in session is active. Returns true if the asset's
     * building matches the check-in location. Returns false otherwise.
     */
    fun isAssetInCheckedInBuilding(assetId: Int): Boolean {
        // Only the row's status is checked, not the remaining TTL, so an active but timed-out
        // check-in still enforces the building match.
        val checkinSession = getActiveCheckinSession() ?: return true // no check-in = don't block
        val cursor = readable.rawQuery(
            "SELECT json_data FROM cached_assets WHERE id = ?",
            arrayOf(assetId.toString())
        )
        cursor.use {
            if (it.moveToFirst()) {
                // An unknown asset id, or a row whose json_data is NULL, counts as outside the
                // checked-in building.
                val jsonStr = it.getString(0) ?: return false
                val json = JSONObject(jsonStr)
                // Check building_id or location_id from cached asset data
                val buildingId = json.optInt("building_id", -1)
                // Both keys default to -1 when absent from the cached JSON.
                val locationId = json.optInt("location_id", -1)
                // Match against check-in location
                if (locationId == checkinSession.locationId) return true
                // The > 0 guard stops a zero or absent building_id from matching. Example:
                // check-in location 7 and asset JSON {"building_id":7} fail the location_id test
                // (-1 ≠ 7) and pass here.
                if (buildingId > 0 && buildingId == checkinSession.locationId) return true
                return false // asset is from a different building/location
            }
        }
        return false
    }

    /**
     * Replaces the whole asset cache with the given array inside one transaction; this method does
     * not consult databaseLocked.
     */
    fun cacheAssets(assets: JSONArray) {
        val db = writable
        db.beginTransaction()
        try {
            // Deleting first means assets missing from the new array disappear from the cache.
            db.delete("cached_assets", null, null)
            for (i in 0 until assets.length()) {
                val a = assets.getJSONObject(i)
                val values = ContentValues().apply {
                    // getInt("id") and getString("name") throw on a missing key. The exception
                    // skips setTransactionSuccessful, so endTransaction rolls back and the
                    // previous cache stays intact.
                    put("id", a.getInt("id"))
                    put("name", a.getString("name"))
                    put("asset_type", a.optString("asset_type", ""))
                    put("location", a.optString("location", ""))
                    // Absent optional fields become "" or 0 in the columns, while json_data keeps
                    // the object exactly as received.
                    put("building_id", a.optInt("building_id", 0))
                    put("nfc_tag_uid", a.optString("nfc_tag_uid", ""))
                    put("last_maintenance", a.optString("last_maintenance", ""))
                    put("next_due", a.optString("next_due", ""))
                    put("status", a.optString("status", "ok"))
                    put("template_id", a.optInt("template_id", 0))
                    put("json_data", a.toString())
                }
                // REPLACE lets a duplicate id later in the array overwrite the earlier row instead
                // of aborting the batch.
                db.insertWithOnConflict("cached_assets", null, values, SQLiteDatabase.CONFLICT_REPLACE)
            }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    /**
     * Returns an empty array both for a template with no cached items and while the store is
     * locked.
     */
    fun getCheckItemsForTemplate(templateId: Int): JSONArray {
        if (databaseLocked) return JSONArray()
        val result = JSONArray()
        readable.rawQuery(
            "SELECT * FROM cached_check_items WHERE template_id = ? ORDER BY sort_order",
            arrayOf(templateId.toString())
        ).use { cursor ->
            while (cursor.moveToNext()) {
                val jsonStr = cursor.getString(cursor.getColumnIndexOrThrow("json_data"))
                // Stored item JSON is returned as-is; the column-based rebuild below is used only
                // when json_data is NULL.
                if (jsonStr != null) {
                    result.put(JSONObject(jsonStr))
                } else {
                    val item = JSONObject()
                    item.put("id", cursor.getInt(cursor.getColumnIndexOrThrow("id")))
                    item.put("template_id", cursor.getInt(cursor.getColumnIndexOrThrow("template_id")))
                    item.put("label", cursor.getString(cursor.getColumnIndexOrThrow("label")))
                    item.put("item_type", cursor.getString(cursor.getColumnIndexOrThrow("item_type")))
                    // required is stored as 1 or 0 by cacheTemplates and turned back into a
                    // boolean here.
                    item.put("required", cursor.getInt(cursor.getColumnIndexOrThrow("required")) == 1)
                    item.put("sort_order", cursor.getInt(cursor.getColumnIndexOrThrow("sort_order")))
                    result.put(item)
                }
            }
        }
        return result
    }

    /**
     * Templates and their check items are rebuilt together in one transaction. After a successful
     * call the two tables agree, and a failure such as a missing id, name or label rolls both
     * back.
     */
    fun cacheTemplates(templates: JSONArray) {
        val db = writable
        db.beginTransaction()
        try {
            db.delete("cached_templates", null, null)
            // Check items are cleared for every template, not only those in the array, because
            // each item is re-inserted below from its parent's check_items list.
            db.delete("cached_check_items", null, null)
            for (i in 0 until templates.length()) {
                val t = templates.getJSONObject(i)
                val values = ContentValues().apply {
                    put("id", t.getInt("id"))
                    put("name", t.getString("name"))
                    put("description", t.optString("description", ""))
                    put("json_data", t.toString())
                }
                db.insertWithOnConflict("cached_templates", null, values, SQLiteDatabase.CONFLICT_REPLACE)

                // A template without a check_items array is stored with no items.
                val items = t.optJSONArray("check_items")
                if (items != null) {
                    for (j in 0 until items.length()) {
                        val item = items.getJSONObject(j)
                        val itemValues = ContentValues().apply {
                            put("id", item.getInt("id"))
                            // The item's template link comes from the parent object, whatever
                            // template_id the item JSON itself carries.
                            put("template_id", t.getInt("id"))
                            // Without an explicit sort_order the item's position is used, so items
                            // at indices 0, 1 and 2 sort as 0, 1 and 2.
                            put("sort_order", item.optInt("sort_order", j))
                            put("label", item.getString("label"))
                            put("item_type", item.optString("item_type", "checkbox"))
                            put("required", if (item.optBoolean("required", true)) 1 else 0)
                            put("json_data", item.toString())
                        }
                        // id is the primary key across all templates, so an item id repeated under
                        // a later template replaces the earlier row.
                        db.insertWithOnConflict("cached_check_items", null, itemValues, SQLiteDatabase.CONFLICT_REPLACE)
                    }
                }
            }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    /**
     * Returns the new row id, or -1 when the store is locked; insert also yields -1 when the row
     * cannot be written.
     */
    fun saveMaintenanceLog(
        assetId: Int, nfcTagUid: String, templateId: Int,
        action: String, checklistJson: String, notes: String,
        scanSessionId: Long? = null,
        scanTimestamp: String? = null,
        editWindowExpires: String? = null
    ): Long {
        if (databaseLocked) return -1
        val values = ContentValues().apply {
            put("asset_id", assetId)
            put("nfc_tag_uid", nfcTagUid)
            put("template_id", templateId)
            put("action", action)
            put("checklist_json", checklistJson)
            put("notes", notes)
            // The save time is formatted in UTC at second precision by isoFormat.
            put("timestamp", isoFormat().format(java.util.Date()))
            put("synced", 0)
            // Null scan arguments leave their columns NULL rather than storing empty strings,
            // which lets getUnsyncedLogs omit them.
            if (scanSessionId != null) put("scan_session_id", scanSessionId)
            if (scanTimestamp != null) put("scan_timestamp", scanTimestamp)
            if (editWindowExpires != null) put("edit_window_expires", editWindowExpires)
        }
        return writable.insert("offline_maintenance_logs", null, values)
    }

    /**
     * This method is not gated by databaseLocked, so pending logs can still be read for sync while
     * the store is locked. Ordering by id returns them in save order.
     */
    fun getUnsyncedLogs(): List<JSONObject> {
        val result = mutableListOf<JSONObject>()
        readable.rawQuery("SELECT * FROM offline_maintenance_logs WHERE synced = 0 ORDER BY id", null).use { cursor ->
            while (cursor.moveToNext()) {
                val obj = JSONObject()
                // local_id is the row id that callers pass back to markLogsSynced once the server
                // has accepted the log.
                obj.put("local_id", cursor.getInt(cursor.getColumnIndexOrThrow("id")))
                obj.put("asset_id", cursor.getInt(cursor.getColumnIndexOrThrow("asset_id")))
                obj.put("nfc_tag_uid", cursor.getString(cursor.getColumnIndexOrThrow("nfc_tag_uid")))
                obj.put("template_id", cursor.getInt(cursor.getColumnIndexOrThrow("template_id")))
                obj.put("action", cursor.getString(cursor.getColumnIndexOrThrow("action")))
                obj.put("checklist_json", cursor.getString(cursor.getColumnIndexOrThrow("checklist_json")))
                obj.put("notes", cursor.getString(cursor.getColumnIndexOrThrow("notes")))
                obj.put("timestamp", cursor.getString(cursor.getColumnIndexOrThrow("timestamp")))
                // Include scan session data in sync payload
                val scanSessionIdIdx = cursor.getColumnIndexOrThrow("scan_session_id")
                // Optional columns are added only when non-NULL, so the payload carries no keys
                // for absent scan or lock data.
                if (!cursor.isNull(scanSessionIdIdx)) {
                    obj.put("scan_session_id", cursor.getInt(scanSessionIdIdx))
                }
                val scanTsIdx = cursor.getColumnIndexOrThrow("scan_timestamp")
                if (!cursor.isNull(scanTsIdx)) {
                    obj.put("scan_timestamp", cursor.getString(scanTsIdx))
                }
                val editWindowIdx = cursor.getColumnIndexOrThrow("edit_window_expires")
                if (!cursor.isNull(editWindowIdx)) {
                    obj.put("edit_window_expires", cursor.getString(editWindowIdx))
                }
                val lockedAtIdx = cursor.getColumnIndexOrThrow("locked_at")
                if (!cursor.isNull(lockedAtIdx)) {
                    obj.put("locked_at", cursor.getString(lockedAtIdx))
                }
                val lockedByIdx = cursor.getColumnIndexOrThrow("locked_by")
                if (!cursor.isNull(lockedByIdx)) {
                    obj.put("locked_by", cursor.getString(lockedByIdx))
                }
                result.add(obj)
            }
        }
        return result
    }

    /**
     * Flags the given logs as uploaded; ids with no matching row are ignored by the UPDATE.
     */
    fun markLogsSynced(localIds: List<Int>) {
        // Returning early avoids building "IN ()", which is not valid SQL.
        if (localIds.isEmpty()) return
        // One placeholder is made per id, so ids [3, 5] give "IN (?,?)" bound to "3" and "5".
        val placeholders = localIds.joinToString(",") { "?" }
        writable.execSQL(
            "UPDATE offline_maintenance_logs SET synced = 1 WHERE id IN ($placeholders)",
            localIds.map { it.toString() }.toTypedArray()
        )
    }

    // User caching
    fun hasUsers(): Boolean {
        // COUNT(*) returns one row even on an empty table, so the false after the block is reached
        // only if that row cannot be read.
        readable.rawQuery("SELECT COUNT(*) FROM users", null).use { cursor ->
            if (cursor.moveToFirst()) {
                return cursor.getInt(0) > 0
            }
        }
        return false
    }

    /**
     * Inserts or replaces a user while keeping any PIN hash already stored for that username.
     */
    fun saveUser(id: Int, username: String, displayName: String) {
        val values = ContentValues().apply {
            put("id", id)
            put("username", username)
            put("display_name", displayName)
            // REPLACE deletes and reinserts the row, so the existing pin_hash is read first and
            // written back. Without this step, refreshing a user would clear the stored PIN.
            getUserByUsername(username)?.pinHash?.let { put("pin_hash", it) }
        }
        writable.insertWithOnConflict("users", null, values, SQLiteDatabase.CONFLICT_REPLACE)
    }

    /**
     * Mirrors one users row; pinHash stays null until setUserPin stores a value.
     */
    data class AppUser(val id: Int, val username: String, val displayName: String, val pinHash: String?)

    fun getUserByUsername(username: String): AppUser? {
        readable.rawQuery("SELECT * FROM users WHERE username = ?", arrayOf(username)).use { cursor ->
            if (cursor.moveToFirst()) {
                // getColumnIndex returns -1 instead of throwing when the column is absent, and
                // pinHash is then null.
                val pinIdx = cursor.getColumnIndex("pin_hash")
                // A NULL display_name falls back to the username.
                return AppUser(
                    id = cursor.getInt(cursor.getColumnIndexOrThrow("id")),
                    username = cursor.getString(cursor.getColumnIndexOrThrow("username")),
                    displayName = cursor.getString(cursor.getColumnIndexOrThrow("display_name")) ?: username,
                    pinHash = if (pinIdx >= 0) cursor.getString(pinIdx) else null
                )
            }
        }
        return null
    }

    /**
     * Produces the value that setUserPin stores. The same PIN always gives the same 64-character
     * hex string, so a check compares hashPin(entered) with AppUser.pinHash.
     */
    fun hashPin(pin: String): String {
        val salt = "IXVELIN:"
        val digest = MessageDigest.getInstance("SHA-256")
        // The fixed prefix is prepended to the PIN, and the combined text is hashed as UTF-8
        // bytes.
        val hash = digest.digest("$salt$pin".toByteArray(Charsets.UTF_8))
        return hash.joinToString("") { "%02x".format(it) }
    }

    fun setUserPin(username: String, hash: String) {
        // Updates by username; if no such user row exists, nothing changes.
        writable.execSQL("UPDATE users SET pin_hash = ? WHERE username = ?", arrayOf(hash, username))
    }

    // ─── Scan Session Edit Window ─────────────────────────────────────────────

    data class ScanSession(
        val id: Long,
        val assetId: Int,
        val scanUid: String,
        val scanTimestamp: String,
        val editWindowExpires: String,
        val maintenanceLogId: Int?,
        val status: String,
        val createdAt: String
    )

    /**
     * A fresh formatter per call avoids sharing SimpleDateFormat, which is not thread-safe, across
     * threads. Every timestamp written here has the same fixed-width UTC layout with no zone
     * suffix, so comparing them as strings orders them by time, which lockExpiredSessions relies
     * on.
     */
    private fun isoFormat(): java.text.SimpleDateFormat {
        return java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", java.util.Locale.getDefault()).apply {
            timeZone = java.util.TimeZone.getTimeZone("UTC")
        }
    }

    /**
     * Create a new scan session with a configurable edit window.
     * Any active sessions for the same asset are locked first.
     */
    fun createScanSession(assetId: Int, scanUid: String, editWindowMinutes: Int): ScanSession {
        // Locking the asset's earlier active sessions first keeps at most one active session per
        // asset among those created here.
        lockActiveSessionsForAsset(assetId)

        val now = java.util.Date()
        // 60L makes the arithmetic Long before multiplying, so large windows do not overflow Int;
        // 15 minutes adds 15 × 60 × 1000 = 900000 ms to now.
        val expires = java.util.Date(now.time + editWindowMinutes * 60L * 1000L)
        val fmt = isoFormat()
        val nowStr = fmt.format(now)
        val expiresStr = fmt.format(expires)

        val values = ContentValues().apply {
            put("asset_id", assetId)
            put("scan_uid", scanUid)
            put("scan_timestamp", nowStr)
            put("edit_window_expires", expiresStr)
            put("status", "active")
            put("created_at", nowStr)
        }
        // The returned id is the insert result, which is -1 if the row could not be written; the
        // returned object mirrors the values just stored.
        val id = writable.insert("scan_sessions", null, values)

        return ScanSession(
            id = id,
            assetId = assetId,
            scanUid = scanUid,
            scanTimestamp = nowStr,
            editWindowExpires = expiresStr,
            maintenanceLogId = null,
            status = "active",
            createdAt = nowStr
        )
    }

    /**
     * Check if a scan session is still within its edit window.
     * Reads the stored status and expiry from SQLite.
     */
    fun isScanSessionActive(sessionId: Long): Boolean {
        // A session id with no row is reported as inactive.
        readable.rawQuery(
            "SELECT edit_window_expires, status FROM scan_sessions WHERE id = ?",
            arrayOf(sessionId.toString())
        ).use { cursor ->
            if (cursor.moveToFirst()) {
                val status = cursor.getString(cursor.getColumnIndexOrThrow("status"))
                // Status is checked before time, so a locked or synced session is inactive even
                // inside its window.
                if (status != "active") return false
                val expiresStr = cursor.getString(cursor.getColumnIndexOrThrow("edit_window_expires"))
                // An expiry that cannot be parsed counts as inactive.
                val expires = isoFormat().parse(expiresStr) ?: return false
                // The expiry is compared with the current clock here, so a session past its window
                // reads inactive even while its status is still 'active'.
                return System.currentTimeMillis() < expires.time
            }
        }
        return false
    }

    /**
     * Get the edit window expiry time of a session in epoch millis, or 0 if unknown.
     */
    fun getScanSessionExpiryMillis(sessionId: Long): Long {
        readable.rawQuery(
            "SELECT edit_window_expires FROM scan_sessions WHERE id = ?",
            arrayOf(sessionId.toString())
        ).use { cursor ->
            if (cursor.moveToFirst()) {
                val expiresStr = cursor.getString(cursor.getColumnIndexOrThrow("edit_window_expires"))
                val expires = isoFormat().parse(expiresStr)
                // An unknown session id or an unparsable expiry yields 0.
                return expires?.time ?: 0L
            }
        }
        return 0L
    }

    /**
     * Auto-lock all sessions whose window has expired.
     */
    fun lockExpiredSessions() {
        // now uses the same layout as the stored expiries, so the string comparison below matches
        // time order.
        val now = isoFormat().format(java.util.Date())
        writable.execSQL(
            "UPDATE scan_sessions SET status = 'locked' WHERE status = 'active' AND edit_window_expires < ?",
            arrayOf(now)
        )
    }

    /**
     * Lock all active sessions for a given asset (e.g., when a new scan starts).
     */
    private fun lockActiveSessionsForAsset(assetId: Int) {
        // Called from createScanSession before the new row is inserted.
        writable.execSQL(
            "UPDATE scan_sessions SET status = 'locked' WHERE status = 'active' AND asset_id = ?",
            arrayOf(assetId.toString())
        )
    }

    /**
     * Get the active scan session for an asset (if any).
     */
    fun getActiveScanSession(assetId: Int): ScanSession? {
        // Stale sessions are expired first, so the session returned, if any, had not passed its
        // window when the update ran.
        lockExpiredSessions()
        // ORDER BY id DESC LIMIT 1 returns the newest row if more than one active session exists.
        readable.rawQuery(
            "SELECT * FROM scan_sessions WHERE asset_id = ? AND status = 'active' ORDER BY id DESC LIMIT 1",
            arrayOf(assetId.toString())
        ).use { cursor ->
            if (cursor.moveToFirst()) {
                return ScanSession(
                    id = cursor.getLong(cursor.getColumnIndexOrThrow("id")),
                    assetId = cursor.getInt(cursor.getColumnIndexOrThrow("asset_id")),
                    scanUid = cursor.getString(cursor.getColumnIndexOrThrow("scan_uid")) ?: "",
                    scanTimestamp = cursor.getString(cursor.getColumnIndexOrThrow("scan_timestamp")),
                    editWindowExpires = cursor.getString(cursor.getColumnIndexOrThrow("edit_window_expires")),
                    maintenanceLogId = if (cursor.isNull(cursor.getColumnIndexOrThrow("maintenance_log_id"))) null
                        else cursor.getInt(cursor.getColumnIndexOrThrow("maintenance_log_id")),
                    status = cursor.getString(cursor.getColumnIndexOrThrow("status")),
                    createdAt = cursor.getString(cursor.getColumnIndexOrThrow("created_at"))
                )
            }
        }
        return null
    }

    /**
     * Lock a session. Also locks the linked maintenance log
     * and records who locked it.
     */
    fun lockSession(sessionId: Long, lockedBy: String) {
        // The session is set to 'locked' whatever its current status, including one already marked
        // synced.
        val now = isoFormat().format(java.util.Date())
        val values = ContentValues().apply {
            put("status", "locked")
        }
        // The session update and the log update below are separate statements, not one
        // transaction.
        writable.update("scan_sessions", values, "id = ?", arrayOf(sessionId.toString()))

        // Also lock the associated maintenance log
        val logValues = ContentValues().apply {
            put("locked_at", now)
            put("locked_by", lockedBy)
        }
        // Linked logs are found by scan_session_id, and every matching log receives the same
        // timestamp and locker name.
        writable.update("offline_maintenance_logs", logValues,
            "scan_session_id = ?", arrayOf(sessionId.toString()))
    }

    /**
     * Mark a scan session as synced.
     */
    fun markSessionSynced(sessionId: Long) {
        // Only the session status changes; log rows are marked separately by markLogsSynced.
        val values = ContentValues().apply {
            put("status", "synced")
        }
        writable.update("scan_sessions", values, "id = ?", arrayOf(sessionId.toString()))
    }

    // ─── Check-in Session ────────────────────────────────────────────────────

    data class CheckinSession(
        val id: Long,
        val locationId: Int,
        val building: String,
        val syncToken: String,
        val tokenExpiresAt: String,
        val ttlSeconds: Int,
        val status: String,
        val createdAt: String
    )

    // ─── Pending Uploads ────────────────────────────────────────────────────

    data class PendingUpload(
        val id: Long,
        val type: String,
        val entityId: Int,
        val filePath: String,
        val retries: Int
    )

    /**
     * Save a check-in session. The server-provided sync token persists in SQLite.
     * Marks any existing active session as expired (one active session at a time).
     */
    fun saveCheckinSession(
        locationId: Int,
        building: String,
        syncToken: String,
        tokenExpiresAt: String,
        ttlSeconds: Int
    ): CheckinSession {
        // Deactivate any existing active sessions
        writable.execSQL(
            "UPDATE checkin_sessions SET status = 'expired' WHERE status = 'active'"
        )

        /**
         * created_at records the device's save time, and getCheckinTtlSeconds counts ttlSeconds
         * from it rather than from tokenExpiresAt. Rows that were active were set to 'expired'
         * just above, leaving this new row as the only active one.
         */
        val now = isoFormat().format(java.util.Date())
        val values = ContentValues().apply {
            put("location_id", locationId)
            put("building", building)
            put("sync_token", syncToken)
            put("token_expires_at", tokenExpiresAt)
            put("ttl_seconds", ttlSeconds)
            put("status", "active")
            put("created_at", now)
        }
        /**
         * The id returned by insert is -1 if the row could not be written.
         */
        val id = writable.insert("checkin_sessions", null, values)

        // Unlock database for the new session
        databaseLocked = false

        /**
         * databaseLocked was cleared just above, so starting a check-in re-enables the gated
         * lookups and log saves.
         */
        return CheckinSession(
            id = id,
            locationId = locationId,
            building = building,
            syncToken = syncToken,
            tokenExpiresAt = tokenExpiresAt,
            ttlSeconds = ttlSeconds,
            status = "active",
            createdAt = now
        )
    }

    /**
     * Get the most recent check-in session with status 'active', if any.
     */
    fun getActiveCheckinSession(): CheckinSession? {
        // Selects by status alone; whether the TTL has run out is decided by getCheckinTtlSeconds.
        readable.rawQuery(
            "SELECT * FROM checkin_sessions WHERE status = 'active' ORDER BY id DESC LIMIT 1",
            null
        ).use { cursor ->
            if (cursor.moveToFirst()) {
                return CheckinSession(
                    id = cursor.getLong(cursor.getColumnIndexOrThrow("id")),
                    locationId = cursor.getInt(cursor.getColumnIndexOrThrow("location_id")),
                    building = cursor.getString(cursor.getColumnIndexOrThrow("building")) ?: "",
                    syncToken = cursor.getString(cursor.getColumnIndexOrThrow("sync_token")),
                    tokenExpiresAt = cursor.getString(cursor.getColumnIndexOrThrow("token_expires_at")),
                    ttlSeconds = cursor.getInt(cursor.getColumnIndexOrThrow("ttl_seconds")),
                    status = cursor.getString(cursor.getColumnIndexOrThrow("status")),
                    createdAt = cursor.getString(cursor.getColumnIndexOrThrow("created_at"))
                )
            }
        }
        return null
    }

    /**
     * Check if the check-in session is still within its TTL window.
     * This is the real gate — not just "is there an active session",
     * but "has the TTL run out".
     */
    fun isCheckinSessionActive(): Boolean {
        // Returns false when no active row exists; otherwise the remaining TTL decides.
        getActiveCheckinSession() ?: return false
        return getCheckinTtlSeconds() > 0
    }

    /**
     * Get remaining check-in TTL in seconds. Returns 0 if no active session or expired.
     */
    fun getCheckinTtlSeconds(): Int {
        val session = getActiveCheckinSession() ?: return 0
        // createdAt is parsed as UTC by the same formatter that wrote it, and an unparsable value
        // gives 0.
        val created = isoFormat().parse(session.createdAt) ?: return 0
        // Example: created at 10:00:00 with ttlSeconds 3600, expiry is creation time plus 3600000
        // ms.
        val expiresMs = created.time + session.ttlSeconds * 1000L
        // At 10:59:30 the result is (3600000 − 3570000) / 1000 = 30. Integer division drops
        // partial seconds, so with 999 ms left the result is 0 and isCheckinSessionActive returns
        // false.
        val remaining = (expiresMs - System.currentTimeMillis()) / 1000
        return if (remaining > 0) remaining.toInt() else 0
    }

    /**
     * Clear the check-in session (on check-out).
     */
    fun clearCheckinSession() {
        // Check-out marks the row 'checked_out', distinct from the 'expired' status used when a
        // session is superseded or the store is locked. databaseLocked is left as it is.
        writable.execSQL(
            "UPDATE checkin_sessions SET status = 'checked_out' WHERE status = 'active'"
        )
    }

    /**
     * Wipe cached location data.
     * Cached assets, templates, and check items are deleted.
     * Maintenance logs are preserved.
     */
    fun wipeLocationData() {
        // Deletes the three cache tables atomically. Unlike wipeCachedData, a failure part-way
        // leaves all three tables intact.
        val db = writable
        db.beginTransaction()
        try {
            db.delete("cached_assets", null, null)
            db.delete("cached_templates", null, null)
            db.delete("cached_check_items", null, null)
            // offline_maintenance_logs are not deleted, so unsynced data is not lost.
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    /**
     * Lock the database. When locked, asset and check-item queries
     * return null/empty and maintenance logs are not saved.
     */
    fun lockDatabase() {
        // The flag lives only in memory, so a new OfflineStore starts unlocked. The methods that
        // check it are getAssetByNfcUid, getAssetByQrCode, getCheckItemsForTemplate and
        // saveMaintenanceLog.
        databaseLocked = true
        // Also expire the active check-in session
        writable.execSQL("UPDATE checkin_sessions SET status = 'expired' WHERE status = 'active'")
    }

    /** Unlock the database. */
    fun unlockDatabase() {
        // Check-in sessions are left untouched, so a session expired by lockDatabase stays
        // expired.
        databaseLocked = false
    }

    /** Wipe cached assets, templates and check items. */
    fun wipeCachedData() {
        // Same deletions as wipeLocationData but without a transaction, so each delete commits on
        // its own.
        val db = writable
        db.delete("cached_assets", null, null)
        db.delete("cached_templates", null, null)
        db.delete("cached_check_items", null, null)
        // Keep maintenance logs
    }

    /** Wipe everything including logs, sessions and users. */
    fun wipeAll() {
        // Removes every table's rows but keeps the schema, the encryption key and the server salt
        // in preferences, so the same database can still be opened afterwards.
        val db = writable
        db.delete("cached_assets", null, null)
        db.delete("cached_templates", null, null)
        db.delete("cached_check_items", null, null)
        db.delete("offline_maintenance_logs", null, null)
        db.delete("scan_sessions", null, null)
        db.delete("checkin_sessions", null, null)
        db.delete("users", null, null)
        // Any failure while deleting the upload queue is ignored, so the lock reset below still
        // runs.
        try { db.delete("pending_uploads", null, null) } catch (_: Exception) {}
        // After the wipe the store is empty and unlocked.
        databaseLocked = false
    }

    // ─── Pending Uploads ─────────────────────────────────────────────────────

    fun addPendingUpload(type: String, entityId: Int, filePath: String) {
        // New entries start with retries 0 and a UTC created_at.
        val values = ContentValues().apply {
            put("upload_type", type)
            put("entity_id", entityId)
            put("file_path", filePath)
            put("created_at", isoFormat().format(java.util.Date()))
            put("retries", 0)
        }
        writable.insert("pending_uploads", null, values)
    }

    /**
     * Returns queued uploads oldest first by id.
     */
    fun getPendingUploads(): List<PendingUpload> {
        val uploads = mutableListOf<PendingUpload>()
        // Errors during the query or while reading rows are swallowed, so the caller gets the rows
        // read so far, possibly none.
        try {
            readable.rawQuery(
                "SELECT id, upload_type, entity_id, file_path, retries FROM pending_uploads ORDER BY id",
                null
            ).use { cursor ->
                while (cursor.moveToNext()) {
                    // Indexes 0 to 4 follow the column order in the SELECT above, so the query and
                    // this mapping must change together.
                    uploads.add(PendingUpload(
                        id = cursor.getLong(0),
                        type = cursor.getString(1),
                        entityId = cursor.getInt(2),
                        filePath = cursor.getString(3),
                        retries = cursor.getInt(4)
                    ))
                }
            }
        } catch (_: Exception) {
            // Return whatever was read before the failure
        }
        return uploads
    }

    /**
     * An id with no matching row deletes nothing.
     */
    fun removePendingUpload(id: Long) {
        writable.delete("pending_uploads", "id = ?", arrayOf(id.toString()))
    }

    /**
     * The increment runs inside SQL, so the count is not read into Kotlin and written back; an
     * unknown id changes nothing.
     */
    fun incrementUploadRetry(id: Long) {
        writable.execSQL(
            "UPDATE pending_uploads SET retries = retries + 1 WHERE id = ?",
            arrayOf(id)
        )
    }
}
