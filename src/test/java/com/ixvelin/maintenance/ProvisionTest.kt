/*
 * Exercises NFC provisioning against a local test server and a stub DESFire card, registered by
 * tag UID in DesfireCard.field. The provision helper drives the whole screen: it waits for the
 * building list, picks a building, confirms an overwrite prompt if one appears, and delivers a
 * mock tag as a new NFC intent. It then returns the status once the button is enabled again. Key
 * checks compare the card's master key with the key the server derives for the same UID. The test
 * also calls writeKey directly to check each failure message.
 */
package com.ixvelin.maintenance

import android.content.Intent
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.tech.TagTechnology
import android.os.Bundle
import android.widget.Spinner
import com.ixvelin.maintenance.TestApp.context
import com.ixvelin.maintenance.TestApp.text
import com.ixvelin.maintenance.TestApp.waitUntil
import com.ixvelin.maintenance.stubs.DesfireCard
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowNfcAdapter

@RunWith(RobolectricTestRunner::class)
class ProvisionTest {
    private val server = TestApp.server()
    private val uid = "04A0B1C2D3E4F5"

    /**
     * DesfireCard.field outlives a test instance, so it is cleared along with stopping the server.
     */
    @After
    fun stop() {
        server.stop()
        DesfireCard.field.clear()
    }

    /**
     * Builds a mock tag with the fixed UID and the given technologies. Each technology gets its
     * own empty extras Bundle, so both arrays have the same length.
     */
    private fun tag(vararg techs: Int) = Tag.createMockTag(uid.hexToBytes(), techs, Array(techs.size) { Bundle() }, 0)

    /**
     * Asks the server for the keys derived for this UID: the current one under derived_key,
     * earlier ones in old_derived_keys.
     */
    private fun keys(): JSONObject = ApiClient(server.url, "demo-key").desfireDeriveKey(uid)

    /** Provisioning screen, building [position] chosen, the tag held to the phone; returns the status text. */
    private fun provision(position: Int, card: DesfireCard?): String {
        // With a null card the UID gets no entry, so the tag has no card behind it.
        card?.let { DesfireCard.field[uid] = it }
        val controller = Robolectric.buildActivity(ProvisionActivity::class.java).setup()
        val screen = controller.get()
        val spinner = screen.findViewById<Spinner>(R.id.provisionLocationSpinner)
        // The building list loads asynchronously; selecting before it holds both entries would
        // pick nothing.
        waitUntil { spinner.adapter?.count == 2 }
        spinner.setSelection(position)
        TestApp.click(screen, R.id.provisionBtn)
        if (TestApp.dialogTitle() == "Tag überschreiben?") TestApp.confirmDialog()
        controller.newIntent(Intent(NfcAdapter.ACTION_TECH_DISCOVERED)
            .putExtra(NfcAdapter.EXTRA_TAG, tag(TagTechnology.ISO_DEP, TagTechnology.NFC_A)))
        // The button stays disabled while writing, so its return to enabled marks the end of the
        // attempt.
        waitUntil { screen.findViewById<android.view.View>(R.id.provisionBtn).isEnabled }
        return text(screen, R.id.provisionStatus)
    }

    @Test
    fun provisionWritesTheKeyAndAssignsTheBuilding() {
        TestApp.login(server, "anna", "wartung1")
        val card = DesfireCard()
        assertEquals("Fertig!\nTag → Rathaus, Marktplatz 1", provision(0, card))
        assertArrayEquals(keys().getString("derived_key").hexToBytes(), card.masterKey)
        assertTrue(card.aesKey)
        // A new screen lists the building just provisioned with the NFC marker. Provisioning it
        // again asks before overwriting.
        val listed = Robolectric.buildActivity(ProvisionActivity::class.java).setup().get()
        waitUntil { listed.findViewById<Spinner>(R.id.provisionLocationSpinner).adapter?.count == 2 }
        assertEquals("Rathaus, Marktplatz 1  [NFC ✓]", listed.findViewById<Spinner>(R.id.provisionLocationSpinner).adapter.getItem(0))
        TestApp.click(listed, R.id.provisionBtn)
        assertEquals("Tag überschreiben?", TestApp.dialogTitle())

        // A card still holding the first earlier derived key is recognised and rewritten with the
        // current key.
        val earlier = DesfireCard(keys().getJSONArray("old_derived_keys").getString(0).hexToBytes(), aesKey = true)
        assertEquals("Fertig!\nTag → Schule Nord, Lindenweg 4", provision(1, earlier))
        assertArrayEquals(keys().getString("derived_key").hexToBytes(), earlier.masterKey)

        // Sixteen bytes of 7 match no known key, so writing fails and the card keeps its own key.
        val foreign = DesfireCard(ByteArray(16) { 7 }, aesKey = true)
        assertEquals("Schreiben fehlgeschlagen: Kein bekannter Key passt zum Tag", provision(0, foreign))
        assertArrayEquals(ByteArray(16) { 7 }, foreign.masterKey)
    }

    @Test
    fun writeKeyTellsWhyItFailed() {
        val handler = DESFireHandler()
        val key = ByteArray(16) { it.toByte() }
        // Each failure has its own message: first no IsoDep technology, then IsoDep with no card
        // in the field for this UID.
        assertEquals("Kein DESFire-Tag (IsoDep fehlt)", handler.writeKey(tag(TagTechnology.NFC_A), key, emptyList()).message)
        assertEquals("Verbindung zum Tag verloren", handler.writeKey(tag(TagTechnology.ISO_DEP), key, emptyList()).message)
        // This card answers any command starting with byte 0xC4 with the single status byte 0x9D.
        // The expected message reports that byte in hex.
        DesfireCard.field[uid] = object : DesfireCard() {
            override fun transceive(command: ByteArray) =
                if (command[0] == 0xC4.toByte()) byteArrayOf(0x9D.toByte()) else super.transceive(command)
        }
        assertEquals("Key-Wechsel abgelehnt (Status 9D)", handler.writeKey(tag(TagTechnology.ISO_DEP), key, emptyList()).message)
        val card = DesfireCard(key, aesKey = true)
        DesfireCard.field[uid] = card
        // With an empty list of earlier keys, a card that already holds the target key still
        // counts as a success.
        assertTrue("the current key fits too", handler.writeKey(tag(TagTechnology.ISO_DEP), key, emptyList()).success)
        // getUid gives the UID back as the same upper-case hex string.
        assertEquals(uid, handler.getUid(tag(TagTechnology.ISO_DEP)))
    }

    @Test
    fun withoutNfcTheScreenSaysSo() {
        // With no NFC hardware the screen says so and disables the button.
        ShadowNfcAdapter.setNfcHardwareExists(false)
        val screen = Robolectric.buildActivity(ProvisionActivity::class.java).setup().get()
        assertEquals(context.getString(R.string.nfc_not_available), text(screen, R.id.provisionStatus))
        assertFalse(screen.findViewById<android.view.View>(R.id.provisionBtn).isEnabled)
    }
}
