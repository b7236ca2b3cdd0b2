/*
 * A datagram's number, session, payload and whether the payload is sealed.
 */
package cc.ralverel.msp.mobysdk.sdk.models

class Datagram(val number: Int, val session: Byte, val data: ByteArray, val encrypted: Boolean)
