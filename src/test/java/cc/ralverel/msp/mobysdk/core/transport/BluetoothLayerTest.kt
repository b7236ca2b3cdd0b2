/*
 * Tests the Bluetooth layer on Robolectric's shadows, using StandInWearable devices at different
 * addresses. It covers the scan's filter and timeout, the GATT connect and battery path down to
 * disconnect and close, and a DeviceManager that sends one frame and returns the wearable's
 * answer.
 */
package cc.ralverel.msp.mobysdk.core.transport

import android.bluetooth.BluetoothAdapter
import android.bluetooth.le.ScanResult
import cc.ralverel.msp.mobysdk.core.transport.ble.BluetoothDeviceDriverImpl
import cc.ralverel.msp.mobysdk.sdk.MobyWearable
import cc.ralverel.msp.mobysdk.sdk.RalverelSdk
import cc.ralverel.msp.mobysdk.stubs.StandInWearable
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class BluetoothLayerTest {

    private val context = RuntimeEnvironment.getApplication()
    private val adapter = BluetoothAdapter.getDefaultAdapter()

    @Test
    fun findsTheWearableAmongOtherDevicesAndNoneWithoutIt() {
        val sdk = RalverelSdk.getInstance(context)
        val start = System.currentTimeMillis()
        // No wearable advertises yet, so the scan must wait the whole 200 ms and give null.
        assertNull(sdk.findNearDevice(200))
        assertTrue(System.currentTimeMillis() - start >= 200)
        // This device at the stronger -40 dBm has no scan record and so no service UUID. The
        // service filter must pass it over.
        shadowOf(adapter.bluetoothLeScanner).addScanResult(ScanResult(adapter.getRemoteDevice("00:AA:00:00:00:09"), null, -40, 0))
        StandInWearable("00:AA:00:00:00:01", 1, KEY, -70, 50)
        val found = sdk.findNearDevice(1000)!!
        assertEquals("00:AA:00:00:00:01", found.address)
        assertEquals(-70, found.rssi)
        // scan() stops the scan in its finally block, so no scan is left active once a result is
        // found.
        assertTrue(shadowOf(adapter.bluetoothLeScanner).activeScans.isEmpty())
    }

    @Test
    fun connectsReportsTheBatteryLevelAndDisconnects() {
        StandInWearable("00:AA:00:00:00:02", 1, KEY, -70, 64)
        val wearable = RalverelSdk.getInstance(context).getWearable("00:AA:00:00:00:02") as MobyWearable
        val levels = LinkedBlockingQueue<Int>()
        wearable.batteryLevelListener = { levels.offer(it) }
        assertTrue(wearable.connect())
        // StandInWearable sends the level from its own thread once the battery notification is
        // switched on, so the test waits up to five seconds for it.
        assertEquals(64, levels.poll(5, TimeUnit.SECONDS))
        wearable.disconnect()
        // single() also checks that exactly one GATT was opened to this address.
        val gatt = shadowOf(adapter.getRemoteDevice("00:AA:00:00:00:02")).bluetoothGatts.single()
        assertFalse(shadowOf(gatt).isConnected)
        assertTrue(shadowOf(gatt).isClosed)
    }

    @Test
    fun deviceManagerPairsEachFrameWithTheAnswerAndGivesNullWhenDisconnected() {
        StandInWearable("00:AA:00:00:00:03", 1, KEY, -70, 50)
        // The DeviceManager is built directly on a driver of its own, without RalverelSdk.
        val manager = DeviceManager(BluetoothDeviceDriverImpl(context, "00:AA:00:00:00:03"))
        assertTrue(manager.connect())
        // A DATAGRAM frame: type 4, session 9, number 0x0007, flags 0, payload 1 2 3.
        // StandInWearable returns the same bytes as type 6, RESPONSE.
        val datagram = byteArrayOf(4, 9, 0, 7, 0, 1, 2, 3)
        assertArrayEquals(byteArrayOf(6, 9, 0, 7, 0, 1, 2, 3), manager.sendDataAndGetResult(datagram))
        manager.disconnect()
        assertNull(manager.sendDataAndGetResult(datagram))
    }

    private companion object {
        /**
         * Key bytes 0 to 15. They are only handed to StandInWearable, since no test here logs in.
         */
        val KEY = ByteArray(16) { it.toByte() }
    }
}
