// Stand-in hook for a DESFire tag (see DesfireCard.kt): a Robolectric shadow of IsoDep, registered in
// robolectric.properties, that hands each command to the card with the tag's UID in DesfireCard.field.
package com.ixvelin.maintenance.stubs

import android.nfc.Tag
import android.nfc.TagLostException
import android.nfc.tech.IsoDep
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowIsoDep

@Implements(IsoDep::class)
class CardIsoDep : ShadowIsoDep() {
    private var uid = ""

    @Implementation
    override fun __constructor__(tag: Tag) {
        uid = tag.id.joinToString("") { "%02X".format(it) }
    }

    @Implementation
    override fun transceive(data: ByteArray): ByteArray =
        DesfireCard.field[uid]?.transceive(data) ?: throw TagLostException("Tag was lost.")
}
