@file:JvmName("PhoneCryptoKt")

package org.evrebex.sphone

/**
 * Lowercase, two digits per byte.
 */
fun ByteArray.toHex(): String = joinToString("") { "%02x".format(it) }

fun String.hexToBytes(): ByteArray {
    // Odd length fails the require, and non-hex digits throw from toInt.
    val s = trim().lowercase().removePrefix("0x")
    require(s.length % 2 == 0)
    return ByteArray(s.length / 2) { s.substring(2 * it, 2 * it + 2).toInt(16).toByte() }
}
