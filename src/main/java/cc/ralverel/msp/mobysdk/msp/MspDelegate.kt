package cc.ralverel.msp.mobysdk.msp

/** What Msp hands on: frames to send, and each frame that the wearable sent. */
interface MspDelegate {

    fun getKey(id: Int, keyRec: AesKey): Boolean

    fun getKeysCount(): Byte

    /** A frame of this size is queued; take it with Msp.readDataBlock. */
    fun onDataReady(size: Int)

    fun onCommandReceived(sessionId: Byte, composite: Boolean, cmd: ByteArray, closed: Boolean): Boolean

    fun onNotification(notification: ByteArray): Boolean

    fun onResponse(sessionId: Byte,
                   datagramId: Int,
                   encrypted: Boolean,
                   composite: Boolean,
                   interrupt: Boolean,
                   closed: Boolean,
                   response: ByteArray?): Boolean

    fun onSessionAction(sessionId: Byte, opened: Boolean, composite: Boolean, timeout: Int): Boolean

    fun onError(sessionId: Byte, datagramId: Int, tag: Int, layer: Int, errorCode: Int): Boolean
}
