/*
 * Tests Msp alone, without Bluetooth. Each test writes raw frames into writeDataBlock or reads
 * queued frames back with readDataBlock. The delegate only records the encrypted flag and payload
 * of the last response. It covers a keyless Msp, sealed responses opened only in the Msp's own
 * session, and refused input.
 */
package cc.ralverel.msp.mobysdk.msp

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

class MspTest {

    private val key = AesKey(2, ByteArray(16) { it.toByte() })
    /**
     * Holds the encrypted flag and payload of the latest onResponse, or null before any response.
     */
    private var response: Pair<Boolean, ByteArray?>? = null

    private val delegate = object : MspDelegate {
        override fun getKey(id: Int, keyRec: AesKey) = false
        override fun getKeysCount() = 0.toByte()
        override fun onDataReady(size: Int) {}
        override fun onCommandReceived(sessionId: Byte, composite: Boolean, cmd: ByteArray, closed: Boolean) = true
        override fun onNotification(notification: ByteArray) = true
        override fun onResponse(sessionId: Byte, datagramId: Int, encrypted: Boolean, composite: Boolean,
                                interrupt: Boolean, closed: Boolean, response: ByteArray?): Boolean {
            this@MspTest.response = encrypted to response
            return true
        }
        override fun onSessionAction(sessionId: Byte, opened: Boolean, composite: Boolean, timeout: Int) = true
        override fun onError(sessionId: Byte, datagramId: Int, tag: Int, layer: Int, errorCode: Int) = true
    }

    @Test
    fun aKeylessMspOnlyProxies() {
        val msp = Msp(null, null, delegate)
        // With no key and no MAC, openSession and an encrypted command are both refused and queue
        // nothing, as the null read below shows.
        assertTrue(msp.openSession(0) < 0)
        assertTrue(msp.command(1, 5, true, byteArrayOf(1), 1) < 0)
        assertNull(msp.readDataBlock(64))
        assertEquals(0, msp.proxy(1, 5, true, byteArrayOf(1), 1))
        // The proxied frame is type 4, session 1, number 0x0005, ENCRYPTED flag 1, then the
        // payload byte 1 unchanged.
        assertArrayEquals(byteArrayOf(4, 1, 0, 5, 1, 1), msp.readDataBlock(64))
    }

    @Test
    fun opensASealedResponseInItsOwnSessionOnly() {
        val msp = Msp("00:CC:00:00:00:01", key, delegate)
        // Sealed the way Msp opens it: a 12-byte IV, zeros here, then the GCM ciphertext of 42
        // with its 128-bit tag.
        val sealed = ByteArray(12) + Cipher.getInstance("AES/GCM/NoPadding").apply {
            init(Cipher.ENCRYPT_MODE, SecretKeySpec(key.key, "AES"), GCMParameterSpec(128, ByteArray(12)))
        }.doFinal(byteArrayOf(42))
        // A RESPONSE frame in session 7 for datagram number 1, with the ENCRYPTED flag set.
        val response = byteArrayOf(6, 7, 0, 1, 1) + sealed
        msp.writeDataBlock(response, response.size)
        // Session 7 is not yet this Msp's session, so the payload passes through sealed and stays
        // flagged as encrypted.
        assertTrue(this.response!!.first)
        assertArrayEquals(sealed, this.response!!.second)

        // A SESSION frame for session 7 without the CLOSED flag makes 7 this Msp's session.
        msp.writeDataBlock(byteArrayOf(5, 7, 0, 0, 0), 5)
        assertEquals(0, msp.writeDataBlock(response, response.size))
        // The same frame is now opened with the key: the flag is cleared and the payload is the
        // plain byte 42.
        assertFalse(this.response!!.first)
        assertArrayEquals(byteArrayOf(42), this.response!!.second)
    }

    @Test
    fun refusesAShortBlockAndAnUnknownType() {
        val msp = Msp(null, null, delegate)
        // Four bytes is shorter than the five-byte header.
        assertTrue(msp.writeDataBlock(byteArrayOf(6, 1, 0, 1), 4) < 0)
        // Type 9 matches no frame type that Msp knows.
        assertTrue(msp.writeDataBlock(byteArrayOf(9, 1, 0, 1, 0), 5) < 0)
    }
}
