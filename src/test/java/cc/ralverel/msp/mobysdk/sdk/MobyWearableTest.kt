/*
 * Tests MobyWearable through RalverelSdk against a StandInWearable that holds key id 3 and KEY. It
 * covers login only with the matching key, scripts only after login, datagram proxying, the
 * reconnect that follows a notification, and logout closing the session on the device side.
 */
package cc.ralverel.msp.mobysdk.sdk

import android.bluetooth.BluetoothAdapter
import cc.ralverel.msp.mobysdk.sdk.exceptions.UnauthorizedException
import cc.ralverel.msp.mobysdk.sdk.models.Datagram
import cc.ralverel.msp.mobysdk.sdk.models.KeySpec
import cc.ralverel.msp.mobysdk.stubs.StandInWearable
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class MobyWearableTest {

    /**
     * StandInWearable is created first, with key id 3, RSSI -60 and battery 80, and then the
     * wearable for the same address is fetched. No scan is needed.
     */
    private fun wearable(address: String): Pair<StandInWearable, Wearable> =
        StandInWearable(address, 3, KEY, -60, 80) to RalverelSdk.getInstance(RuntimeEnvironment.getApplication()).getWearable(address)

    @Test
    fun logsInWithTheWearablesKeyOnly() {
        val (_, wearable) = wearable("00:BB:00:00:00:01")
        // The right id with other key bytes: StandInWearable cannot open the sealed MAC, so it
        // answers with a closed session and login fails.
        assertFalse(wearable.login(KeySpec(3, ByteArray(16)), "00:BB:00:00:00:01"))
        assertTrue(wearable.login(KeySpec(3, KEY), "00:BB:00:00:00:01"))
    }

    @Test
    fun runsAScriptOnlyAfterLogin() {
        val (_, wearable) = wearable("00:BB:00:00:00:02")
        // There is no session before login, so executeScript throws UnauthorizedException.
        assertThrows(UnauthorizedException::class.java) { wearable.executeScript(5, byteArrayOf(1, 2)) }
        assertTrue(wearable.login(KeySpec(3, KEY), "00:BB:00:00:00:02"))
        // StandInWearable answers a script with the low byte of its number followed by the
        // variables, so script 5 with 1 2 gives 5 1 2.
        assertArrayEquals(byteArrayOf(5, 1, 2), wearable.executeScript(5, byteArrayOf(1, 2)))
    }

    @Test
    fun proxiesDatagramsAndReconnectsAfterANotification() {
        val (standIn, wearable) = wearable("00:BB:00:00:00:03")
        assertTrue(wearable.login(KeySpec(3, KEY), "00:BB:00:00:00:03"))
        // Number 300 travels as bytes 0x01 0x2C. Session 9 is not the login session, so Msp leaves
        // the payload 7 8 sealed and keeps the encrypted flag that StandInWearable echoes back.
        val response = wearable.sendDatagram(Datagram(300, 9, byteArrayOf(7, 8), true), 5000)
        assertEquals(300, response.datagram.number)
        assertEquals(9.toByte(), response.datagram.session)
        assertArrayEquals(byteArrayOf(7, 8), response.datagram.data)
        assertTrue(response.datagram.encrypted)

        // StandInWearable sends a NOTIFICATION frame, and the test waits until MobyWearable logs
        // that it received it.
        standIn.notify(byteArrayOf(1))
        eventually { ShadowLog.getLogsForTag("MobyWearable").any { it.msg.startsWith("onNotification") } }
        // The reconnect drops the logged-in Msp: a sealed datagram in its session now passes untouched.
        val inSession = Datagram(1, standIn.sessions.single(), byteArrayOf(4), true)
        // standIn.sessions.single() is the session the first login opened; StandInWearable still
        // keeps it open.
        assertArrayEquals(byteArrayOf(4), wearable.sendDatagram(inSession, 5000).datagram.data)
        assertThrows(UnauthorizedException::class.java) { wearable.executeScript(5, byteArrayOf()) }
        val device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:BB:00:00:00:03")
        // A second GATT object for the address shows that the notification led to a new
        // connectGatt.
        assertEquals(2, shadowOf(device).bluetoothGatts.size)
    }

    @Test
    fun logoutClosesTheSession() {
        val (standIn, wearable) = wearable("00:BB:00:00:00:04")
        assertTrue(wearable.login(KeySpec(3, KEY), "00:BB:00:00:00:04"))
        assertEquals(1, standIn.sessions.size)
        assertTrue(wearable.logout())
        // StandInWearable handles CLOSE on its own thread, so the test polls until its session set
        // is empty.
        eventually { standIn.sessions.isEmpty() }
    }

    /**
     * Re-checks every 20 ms and fails the test once five seconds pass without the check holding.
     */
    private fun eventually(check: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        while (!check()) {
            assertTrue(System.currentTimeMillis() < end)
            Thread.sleep(20)
        }
    }

    private companion object {
        /**
         * The key bytes are the multiples of 7 from 0 up to 105.
         */
        val KEY = ByteArray(16) { (it * 7).toByte() }
    }
}
