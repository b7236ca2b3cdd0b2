/*
 * A key id and its raw AES key bytes, used by Msp.
 */
package cc.ralverel.msp.mobysdk.msp

class AesKey(val id: Int, val key: ByteArray)
