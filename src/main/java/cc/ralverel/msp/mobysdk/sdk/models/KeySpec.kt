package cc.ralverel.msp.mobysdk.sdk.models

/** An AES key (16, 24 or 32 bytes) and the id under which the wearable knows it. */
class KeySpec(val id: Int, val key: ByteArray)
