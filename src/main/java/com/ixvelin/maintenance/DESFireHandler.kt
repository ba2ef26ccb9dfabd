package com.ixvelin.maintenance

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
