/*
 * Formats bytes as bracketed upper-case hex, for example [10 20 FF]; null gives null.
 */
package cc.ralverel.msp.mobysdk.utils.extensions

fun ByteArray?.toHexStringPretty(): String =
    this?.joinToString(" ", "[", "]") { "%02X".format(it) } ?: "null"
