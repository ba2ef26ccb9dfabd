package com.ixvelin.maintenance

import android.nfc.Tag
import android.nfc.TagLostException
import android.nfc.tech.IsoDep
import java.io.IOException
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Each byte becomes two uppercase hex digits with no separator.
 */
fun ByteArray.toHex(): String = joinToString("") { "%02X".format(it) }
fun String.hexToBytes(): ByteArray {
    val hex = replace(":", "").replace(" ", "")
    // Colons and spaces are stripped first. An odd last digit is dropped, and non-hex pairs throw
    // NumberFormatException.
    return ByteArray(hex.length / 2) { hex.substring(it * 2, it * 2 + 2).toInt(16).toByte() }
}

/**
 * Writes a building's key to the PICC master key of a MIFARE DESFire tag, speaking native DESFire
 * commands over IsoDep: select the card level, authenticate with each known key in turn (the new key,
 * the old keys, then the factory key), then change the master key to the new AES key.
 */
class DESFireHandler {

    data class Result(val success: Boolean, val message: String)

    companion object {
        private const val STATUS_OK: Byte = 0x00
        private const val STATUS_MORE: Byte = 0xAF.toByte()
        private const val CMD_SELECT_APPLICATION: Byte = 0x5A
        private const val CMD_AUTHENTICATE_ISO: Byte = 0x1A
        private const val CMD_AUTHENTICATE_AES: Byte = 0xAA.toByte()
        private const val CMD_CHANGE_KEY: Byte = 0xC4.toByte()
        /** Key number 0 of the card level, flagged as an AES key. */
        private const val MASTER_KEY_AES: Byte = 0x80.toByte()
        /** The factory master key: 2K3DES of zero bytes. */
        private val FACTORY_KEY = ByteArray(16)
    }

    private val random = SecureRandom()

    /** The tag's UID as the hex that the rest of the app uses. */
    fun getUid(tag: Tag): String = tag.id.toHex()

    fun writeKey(tag: Tag, newKey: ByteArray, oldKeys: List<ByteArray>): Result {
        if (newKey.size != 16) return Result(false, "Neuer Key muss 16 Bytes haben")
        val isoDep = IsoDep.get(tag) ?: return Result(false, "Kein DESFire-Tag (IsoDep fehlt)")
        return try {
            isoDep.connect()
            isoDep.use { card ->
                if (command(card, CMD_SELECT_APPLICATION, byteArrayOf(0, 0, 0))[0] != STATUS_OK) {
                    return Result(false, "Kein DESFire-Tag (Select abgelehnt)")
                }
                val candidates = (listOf(newKey) + oldKeys).map { Pair(it, true) } + Pair(FACTORY_KEY, false)
                val (sessionKey, aes) = candidates.firstNotNullOfOrNull { (key, aes) ->
                    authenticate(card, key, aes)?.let { Pair(it, aes) }
                } ?: return Result(false, "Kein bekannter Key passt zum Tag")

                val cryptogram = keyCryptogram(sessionKey, aes, newKey)
                val status = command(card, CMD_CHANGE_KEY, byteArrayOf(MASTER_KEY_AES) + cryptogram)
                if (status[0] != STATUS_OK) {
                    Result(false, "Key-Wechsel abgelehnt (Status %02X)".format(status[0]))
                } else {
                    Result(true, "Key geschrieben")
                }
            }
        } catch (e: TagLostException) {
            Result(false, "Verbindung zum Tag verloren")
        } catch (e: IOException) {
            Result(false, "Verbindung zum Tag verloren: ${e.message}")
        }
    }

    /** Three-pass mutual authentication to key 0; returns the session key, or null when the key does not fit. */
    private fun authenticate(card: IsoDep, key: ByteArray, aes: Boolean): ByteArray? {
        val block = if (aes) 16 else 8
        val challenge = command(card, if (aes) CMD_AUTHENTICATE_AES else CMD_AUTHENTICATE_ISO, byteArrayOf(0))
        if (challenge[0] != STATUS_MORE || challenge.size != block + 1) return null
        val encRndB = challenge.copyOfRange(1, challenge.size)
        val rndB = cipher(key, aes, false, ByteArray(block), encRndB)
        val rndA = ByteArray(block).also { random.nextBytes(it) }
        val token = cipher(key, aes, true, encRndB, rndA + rotateLeft(rndB))
        val answer = command(card, STATUS_MORE, token)
        if (answer[0] != STATUS_OK || answer.size != block + 1) return null
        val iv = token.copyOfRange(token.size - block, token.size)
        val rndARotated = cipher(key, aes, false, iv, answer.copyOfRange(1, answer.size))
        if (!rndARotated.contentEquals(rotateLeft(rndA))) return null
        return if (aes) {
            rndA.copyOfRange(0, 4) + rndB.copyOfRange(0, 4) + rndA.copyOfRange(12, 16) + rndB.copyOfRange(12, 16)
        } else {
            rndA.copyOfRange(0, 4) + rndB.copyOfRange(0, 4) + rndA.copyOfRange(4, 8) + rndB.copyOfRange(4, 8)
        }
    }

    /** New key, key version 0 and the CRC32 of command, key number, key and version, padded and enciphered. */
    private fun keyCryptogram(sessionKey: ByteArray, aes: Boolean, newKey: ByteArray): ByteArray {
        val plain = newKey + byteArrayOf(0)
        val crc = desfireCrc32(byteArrayOf(CMD_CHANGE_KEY, MASTER_KEY_AES) + plain)
        val block = if (aes) 16 else 8
        val data = (plain + crc).let { it + ByteArray((block - it.size % block) % block) }
        return cipher(sessionKey, aes, true, ByteArray(block), data)
    }

    private fun command(card: IsoDep, code: Byte, data: ByteArray): ByteArray {
        val response = card.transceive(byteArrayOf(code) + data)
        if (response.isEmpty()) throw IOException("Leere Antwort")
        return response
    }
}

private fun rotateLeft(data: ByteArray) = data.copyOfRange(1, data.size) + data[0]

/** CRC32 as DESFire computes it: the IEEE polynomial, initial value all ones, no final inversion. */
private fun desfireCrc32(data: ByteArray): ByteArray {
    var crc = 0xFFFFFFFF.toInt()
    for (b in data) {
        crc = crc xor (b.toInt() and 0xFF)
        repeat(8) { crc = if (crc and 1 != 0) (crc ushr 1) xor 0xEDB88320.toInt() else crc ushr 1 }
    }
    return byteArrayOf(crc.toByte(), (crc shr 8).toByte(), (crc shr 16).toByte(), (crc shr 24).toByte())
}

/** CBC without padding: AES-128, or 2K3DES for the factory key and DES sessions. */
private fun cipher(key: ByteArray, aes: Boolean, encrypt: Boolean, iv: ByteArray, data: ByteArray): ByteArray {
    val spec = if (aes) SecretKeySpec(key, "AES") else SecretKeySpec(key + key.copyOfRange(0, 8), "DESede")
    val c = Cipher.getInstance(if (aes) "AES/CBC/NoPadding" else "DESede/CBC/NoPadding")
    c.init(if (encrypt) Cipher.ENCRYPT_MODE else Cipher.DECRYPT_MODE, spec, IvParameterSpec(iv))
    return c.doFinal(data)
}
