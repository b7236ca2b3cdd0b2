package cc.ralverel.msp.mobysdk.msp

import java.security.SecureRandom
import java.util.concurrent.ConcurrentLinkedQueue
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * The secure session protocol. Each request becomes one frame: type, session id, a big-endian
 * number (the timeout for OPEN and SESSION, else the datagram or script number), flags and payload.
 * Outgoing frames are queued and announced with onDataReady; each incoming frame given to
 * writeDataBlock reaches the delegate. Results: 0 accepted, negative refused.
 *
 * A payload is sealed as 12 random IV bytes followed by AES/GCM with a 128-bit tag. Without a key
 * the Msp can only proxy datagrams and send plain commands.
 */
class Msp(private val macAddress: String?, private var key: AesKey?, private val delegate: MspDelegate) {

    private val outgoing = ConcurrentLinkedQueue<ByteArray>()

    /** The session that this Msp opened with its key; sealed responses in it are opened. */
    private var sessionId: Byte? = null

    fun openSession(timeout: Int): Int {
        val key = key ?: return REFUSED
        val mac = macAddress ?: return REFUSED
        return queue(OPEN, 0, timeout, 0, byteArrayOf(key.id.toByte()) + seal(key, mac.toByteArray()))
    }

    fun closeSession(sessionId: Byte): Int = queue(CLOSE, sessionId, 0, 0, byteArrayOf())

    fun command(sessionId: Byte, number: Int, encrypted: Boolean, data: ByteArray, size: Int): Int {
        if (!encrypted) return queue(COMMAND, sessionId, number, 0, data.copyOf(size))
        val key = key ?: return REFUSED
        return queue(COMMAND, sessionId, number, ENCRYPTED, seal(key, data.copyOf(size)))
    }

    /** A server's datagram goes out as it is: the server sealed it, not this Msp. */
    fun proxy(sessionId: Byte, number: Int, encrypted: Boolean, data: ByteArray, size: Int): Int =
        queue(DATAGRAM, sessionId, number, if (encrypted) ENCRYPTED else 0, data.copyOf(size))

    /** The oldest queued frame, or null when none is queued. */
    fun readDataBlock(size: Int): ByteArray? = outgoing.poll()

    fun writeDataBlock(data: ByteArray, size: Int): Int {
        if (size < HEADER_SIZE) return REFUSED
        val session = data[1]
        val number = ((data[2].toInt() and 0xFF) shl 8) or (data[3].toInt() and 0xFF)
        val flags = data[4].toInt()
        val encrypted = flags and ENCRYPTED != 0
        val composite = flags and COMPOSITE != 0
        val closed = flags and CLOSED != 0
        val payload = data.copyOfRange(HEADER_SIZE, size)
        when (data[0].toInt()) {
            SESSION -> {
                if (!closed) sessionId = session else if (sessionId == session) sessionId = null
                delegate.onSessionAction(session, !closed, composite, number)
            }
            RESPONSE -> {
                val ownSealed = encrypted && session == sessionId
                val response = if (ownSealed) open(payload) ?: return REFUSED else payload
                delegate.onResponse(session, number, encrypted && !ownSealed, composite,
                    flags and INTERRUPT != 0, closed, response)
            }
            COMMAND -> delegate.onCommandReceived(session, composite, payload, closed)
            NOTIFICATION -> delegate.onNotification(payload)
            ERROR -> {
                if (payload.size < 3) return REFUSED
                delegate.onError(session, number, payload[0].toInt() and 0xFF,
                    payload[1].toInt() and 0xFF, payload[2].toInt() and 0xFF)
            }
            else -> return REFUSED
        }
        return 0
    }

    fun deinit() {
        outgoing.clear()
        key = null
        sessionId = null
    }

    private fun queue(type: Int, session: Byte, number: Int, flags: Int, payload: ByteArray): Int {
        val frame = byteArrayOf(type.toByte(), session, (number shr 8).toByte(), number.toByte(), flags.toByte()) + payload
        outgoing.add(frame)
        delegate.onDataReady(frame.size)
        return 0
    }

    private fun seal(key: AesKey, data: ByteArray): ByteArray {
        val iv = ByteArray(IV_SIZE).also { SecureRandom().nextBytes(it) }
        return iv + cipher(Cipher.ENCRYPT_MODE, key, iv).doFinal(data)
    }

    /** Null when there is no key or the payload does not open with it. */
    private fun open(data: ByteArray): ByteArray? {
        val key = key ?: return null
        return runCatching {
            cipher(Cipher.DECRYPT_MODE, key, data.copyOf(IV_SIZE)).doFinal(data, IV_SIZE, data.size - IV_SIZE)
        }.getOrNull()
    }

    private fun cipher(mode: Int, key: AesKey, iv: ByteArray) = Cipher.getInstance("AES/GCM/NoPadding").apply {
        init(mode, SecretKeySpec(key.key, "AES"), GCMParameterSpec(TAG_BITS, iv))
    }

    companion object {
        private const val OPEN = 1
        private const val CLOSE = 2
        private const val COMMAND = 3
        private const val DATAGRAM = 4
        private const val SESSION = 5
        private const val RESPONSE = 6
        private const val NOTIFICATION = 7
        private const val ERROR = 8

        private const val ENCRYPTED = 0x01
        private const val COMPOSITE = 0x02
        private const val INTERRUPT = 0x04
        private const val CLOSED = 0x08

        private const val HEADER_SIZE = 5
        private const val IV_SIZE = 12
        private const val TAG_BITS = 128
        private const val REFUSED = -1
    }
}
