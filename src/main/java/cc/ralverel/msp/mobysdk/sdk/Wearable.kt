package cc.ralverel.msp.mobysdk.sdk

import cc.ralverel.msp.mobysdk.sdk.exceptions.MPException
import cc.ralverel.msp.mobysdk.sdk.models.Datagram
import cc.ralverel.msp.mobysdk.sdk.models.DatagramResponse
import cc.ralverel.msp.mobysdk.sdk.models.KeySpec

/** A wearable, found by RalverelSdk.findNearDevice and handed out by RalverelSdk.getWearable. */
interface Wearable {

    /** The wearable's Bluetooth address. */
    val wearableId: String

    fun connect(): Boolean

    fun disconnect()

    /** Opens a secure session with the key that the wearable knows under keySpec.id. */
    fun login(keySpec: KeySpec, macAddress: String): Boolean

    fun logout(): Boolean

    /** Runs a script on the wearable in the logged-in session and returns its reply. */
    fun executeScript(scriptNumber: Int, variables: ByteArray): ByteArray

    /** Hands a server's datagram to the wearable and returns its answer; timeout in milliseconds. */
    @Throws(MPException::class)
    fun sendDatagram(datagram: Datagram, timeout: Long): DatagramResponse
}
