// Stand-in for a MIFARE DESFire tag, a device these machines lack: a card that answers the native
// DESFire commands the app sends (select application, ISO and AES authentication, change key) with real
// DES / AES crypto and a master key of its own (the factory key, 2K3DES of zero bytes, at first),
// refusing a key that does not fit. Cards are held to the phone by putting them into [DesfireCard.field].
package com.ixvelin.maintenance.stubs

import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

open class DesfireCard(var masterKey: ByteArray = ByteArray(16), var aesKey: Boolean = false) {

    companion object {
        /** Cards near the phone, by UID in upper-case hex; a card taken away makes the tag lost. */
        val field = mutableMapOf<String, DesfireCard>()

        private const val OK: Byte = 0x00
        private const val MORE: Byte = 0xAF.toByte()
        private const val NO_SUCH_KEY: Byte = 0x40
        private const val AUTH_ERROR: Byte = 0xAE.toByte()
        private const val INTEGRITY_ERROR: Byte = 0x1E
        private const val APP_NOT_FOUND: Byte = 0xA0.toByte()
        private const val ILLEGAL_COMMAND: Byte = 0x1C
    }

    private val random = SecureRandom()
    private var rndB: ByteArray? = null
    private var challenge: ByteArray? = null
    private var sessionKey: ByteArray? = null

    open fun transceive(command: ByteArray): ByteArray {
        val data = command.copyOfRange(1, command.size)
        // Only select application, the ISO and AES authentications with their additional frame,
        // and ChangeKey are understood. Any other command, such as GetVersion, gets
        // ILLEGAL_COMMAND in this stub, while a real DESFire card answers it.
        return when (command[0]) {
            // Only the card-level AID 000000 is found here, whereas a real DESFire card also
            // selects the applications created on it.
            0x5A.toByte() -> byteArrayOf(if (data.contentEquals(ByteArray(3))) OK else APP_NOT_FOUND).also { sessionKey = null }
            0x1A.toByte(), 0xAA.toByte() -> {
                sessionKey = null
                if (data.firstOrNull() != 0.toByte()) return byteArrayOf(NO_SUCH_KEY)
                if ((command[0] == 0xAA.toByte()) != aesKey) return byteArrayOf(AUTH_ERROR)
                val b = ByteArray(block()).also { random.nextBytes(it) }
                rndB = b
                challenge = crypt(masterKey, true, ByteArray(block()), b)
                byteArrayOf(MORE) + challenge!!
            }
            MORE -> answerChallenge(data)
            0xC4.toByte() -> changeKey(data)
            else -> byteArrayOf(ILLEGAL_COMMAND)
        }
    }

    private fun block() = if (aesKey) 16 else 8

    private fun answerChallenge(token: ByteArray): ByteArray {
        val b = rndB ?: return byteArrayOf(ILLEGAL_COMMAND)
        val iv = challenge!!
        rndB = null
        if (token.size != 2 * block()) return byteArrayOf(AUTH_ERROR)
        val plain = crypt(masterKey, false, iv, token)
        val rndA = plain.copyOfRange(0, block())
        if (!plain.copyOfRange(block(), plain.size).contentEquals(rotate(b))) return byteArrayOf(AUTH_ERROR)
        sessionKey = if (aesKey) {
            rndA.copyOfRange(0, 4) + b.copyOfRange(0, 4) + rndA.copyOfRange(12, 16) + b.copyOfRange(12, 16)
        } else {
            rndA.copyOfRange(0, 4) + b.copyOfRange(0, 4) + rndA.copyOfRange(4, 8) + b.copyOfRange(4, 8)
        }
        return byteArrayOf(OK) + crypt(masterKey, true, token.copyOfRange(token.size - block(), token.size), rotate(rndA))
    }

    private fun changeKey(data: ByteArray): ByteArray {
        val session = sessionKey ?: return byteArrayOf(AUTH_ERROR)
        sessionKey = null
        val keyNo = data[0]
        if (keyNo.toInt() and 0x3F != 0) return byteArrayOf(NO_SUCH_KEY)
        val toAes = keyNo.toInt() and 0x80 != 0
        val plain = crypt(session, false, ByteArray(block()), data.copyOfRange(1, data.size))
        val keyLength = if (toAes) 17 else 16
        val crc = crc32(byteArrayOf(0xC4.toByte(), keyNo) + plain.copyOfRange(0, keyLength))
        if (plain.size < keyLength + 4 || !plain.copyOfRange(keyLength, keyLength + 4).contentEquals(crc)) {
            return byteArrayOf(INTEGRITY_ERROR)
        }
        masterKey = plain.copyOfRange(0, 16)
        aesKey = toAes
        return byteArrayOf(OK)
    }

    private fun rotate(b: ByteArray) = b.copyOfRange(1, b.size) + b[0]

    private fun crc32(data: ByteArray): ByteArray {
        var crc = -1
        for (byte in data) {
            crc = crc xor (byte.toInt() and 0xFF)
            repeat(8) { crc = if (crc and 1 != 0) (crc ushr 1) xor 0xEDB88320.toInt() else crc ushr 1 }
        }
        return ByteArray(4) { (crc shr (8 * it)).toByte() }
    }

    private fun crypt(key: ByteArray, encrypt: Boolean, iv: ByteArray, data: ByteArray): ByteArray {
        val spec = if (aesKey) SecretKeySpec(key, "AES") else SecretKeySpec(key + key.copyOfRange(0, 8), "DESede")
        val cipher = Cipher.getInstance(if (aesKey) "AES/CBC/NoPadding" else "DESede/CBC/NoPadding")
        cipher.init(if (encrypt) Cipher.ENCRYPT_MODE else Cipher.DECRYPT_MODE, spec, IvParameterSpec(iv))
        return cipher.doFinal(data)
    }
}
