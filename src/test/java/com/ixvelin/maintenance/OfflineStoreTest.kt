/*
 * Robolectric tests of OfflineStore covering PIN rules and hashing, stored users, check-in time to
 * live, and asset lookup by NFC uid or QR/AKS code limited to the checked-in building. They also
 * cover database locking, scan session edit windows and the pending upload queue. Each test builds
 * its fixtures through the store's own methods, in the order a later assertion depends on.
 */
package com.ixvelin.maintenance

import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OfflineStoreTest {
    private val store = OfflineStore(TestApp.context)

    @Test
    fun pinRulesAndHash() {
        // Rejected: four equal digits, ascending or descending runs, repeated pairs, lengths other
        // than four, and non-digits.
        for (weak in listOf("0000", "9999", "1234", "4321", "1122", "2211", "123", "12345", "12a4")) {
            assertFalse(weak, OfflineStore.isPinValid(weak))
        }
        assertTrue(OfflineStore.isPinValid("2580"))
        assertEquals(store.hashPin("2580"), store.hashPin("2580"))
        assertNotEquals(store.hashPin("2580"), store.hashPin("2581"))
        // The hash is deterministic, differs for neighbouring PINs and is 64 characters long.
        assertEquals(64, store.hashPin("2580").length)
    }

    @Test
    fun usersKeepTheirPin() {
        assertFalse(store.hasUsers())
        store.saveUser(7, "tom", "Tom")
        // A new user has no PIN until setUserPin stores a hash, and the display name survives that
        // update.
        assertNull(store.getUserByUsername("tom")!!.pinHash)
        store.setUserPin("tom", store.hashPin("2580"))
        assertEquals(store.hashPin("2580"), store.getUserByUsername("tom")!!.pinHash)
        assertEquals("Tom", store.getUserByUsername("tom")!!.displayName)
        assertNull(store.getUserByUsername("anna"))
    }

    @Test
    fun checkinSessionTimeToLive() {
        assertFalse(store.isCheckinSessionActive())
        store.saveCheckinSession(10, "Rathaus", "tok", "2099-01-01T00:00:00", 3600)
        assertTrue(store.isCheckinSessionActive())
        // The TTL read back counts down, so the range 3590..3600 allows for time passed since
        // saving.
        assertTrue(store.getCheckinTtlSeconds() in 3590..3600)
        // Saving again replaces the session. A TTL of 0 leaves it readable but inactive.
        store.saveCheckinSession(20, "Schule", "tok2", "2099-01-01T00:00:00", 0)
        assertEquals(20, store.getActiveCheckinSession()!!.locationId)
        assertFalse(store.isCheckinSessionActive())
        store.clearCheckinSession()
        assertNull(store.getActiveCheckinSession())
    }

    @Test
    fun assetsOfTheCheckedInBuildingAndLock() {
        store.cacheAssets(JSONArray().put(asset(1, 10, "04AA")).put(asset(2, 20, "04BB")))
        store.saveCheckinSession(10, "Rathaus", "tok", "2099-01-01T00:00:00", 3600)
        assertEquals(1, store.getAssetByNfcUid("04AA")!!.getInt("id"))
        assertEquals(2, store.getAssetByQrCode("AKS-2")!!.getInt("id"))
        // The QR lookup matches both aks_tag and qr_code values.
        assertEquals(1, store.getAssetByQrCode("Q1")!!.getInt("id"))
        assertTrue(store.isAssetInCheckedInBuilding(1))
        // Asset 2 is cached but belongs to building 20, outside the check-in at building 10.
        assertFalse(store.isAssetInCheckedInBuilding(2))
        // Once locked, lookups return nothing, the template has no items and saveMaintenanceLog
        // returns -1.
        store.lockDatabase()
        assertNull(store.getAssetByNfcUid("04AA"))
        assertEquals(0, store.getCheckItemsForTemplate(1).length())
        assertEquals(-1L, store.saveMaintenanceLog(1, "04AA", 1, "maintenance", "[]", ""))
    }

    @Test
    fun scanSessionEditWindow() {
        val open = store.createScanSession(1, "04AA", 10)
        assertTrue(store.isScanSessionActive(open.id))
        assertEquals(open.id, store.getActiveScanSession(1)!!.id)
        // A window of 0 minutes ends at once, and the 1.1 s sleep passes that point before
        // lockExpiredSessions runs.
        val closed = store.createScanSession(2, "04BB", 0)
        Thread.sleep(1100)
        store.lockExpiredSessions()
        assertFalse(store.isScanSessionActive(closed.id))
        val again = store.createScanSession(1, "04AA", 10)
        assertFalse("a new scan locks the earlier session", store.isScanSessionActive(open.id))
        assertTrue(store.isScanSessionActive(again.id))

        val zone = java.util.TimeZone.getDefault()
        // Moving the default zone to GMT+5 shows that both stored times are UTC: if only one were
        // local time, the first 13 characters (date and hour) would differ by five hours.
        java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone("GMT+05:00"))
        try {
            store.saveMaintenanceLog(1, "04AA", 1, "maintenance", "[]", "", again.id, again.scanTimestamp, again.editWindowExpires)
            val log = store.getUnsyncedLogs().single()
            assertEquals("log and scan times are both UTC", log.getString("scan_timestamp").take(13), log.getString("timestamp").take(13))
        } finally {
            java.util.TimeZone.setDefault(zone)
        }
    }

    @Test
    fun uploadQueue() {
        store.addPendingUpload("asset_photo", 100, "/tmp/a.jpg")
        store.addPendingUpload("finding_photo", 900, "/tmp/b.jpg")
        val first = store.getPendingUploads()[0]
        // Pending uploads come back in insertion order.
        assertEquals(listOf("asset_photo", "finding_photo"), store.getPendingUploads().map { it.type })
        store.incrementUploadRetry(first.id)
        assertEquals(1, store.getPendingUploads()[0].retries)
        store.removePendingUpload(first.id)
        // Removing the first entry leaves only the finding photo, entity 900.
        assertEquals(listOf(900), store.getPendingUploads().map { it.entityId })
    }

    private fun asset(id: Int, building: Int, uid: String) = JSONObject().put("id", id).put("name", "A$id")
        .put("building_id", building).put("nfc_tag_uid", uid).put("aks_tag", "AKS-$id").put("qr_code", "Q$id")
}
