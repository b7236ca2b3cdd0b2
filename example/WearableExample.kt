/*
 * Runs one app session in a fixed order: creating StandInWearable first puts its scan result on
 * the shadow scanner, then the SDK scans up to 5000 ms, connects, logs in with the same key id 1
 * and bytes, runs script 5, proxies one datagram, logs out and disconnects, printing each result.
 */
package cc.ralverel.msp.mobysdk.example

import cc.ralverel.msp.mobysdk.sdk.MobyWearable
import cc.ralverel.msp.mobysdk.sdk.RalverelSdk
import cc.ralverel.msp.mobysdk.sdk.models.Datagram
import cc.ralverel.msp.mobysdk.sdk.models.KeySpec
import cc.ralverel.msp.mobysdk.stubs.StandInWearable
import cc.ralverel.msp.mobysdk.utils.extensions.toHexStringPretty
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * What an app does with the SDK, run under Robolectric against the stand-in wearable:
 * mvn -B test -Dtest=WearableExample
 */
@RunWith(RobolectricTestRunner::class)
class WearableExample {

    @Test
    fun run() {
        val key = KeySpec(1, ByteArray(16) { it.toByte() })
        StandInWearable("C0:FF:EE:00:00:01", key.id, key.key, -58, 87) // powers the wearable on

        val sdk = RalverelSdk.getInstance(RuntimeEnvironment.getApplication())
        // With nothing seen in 5000 ms, findNearDevice gives null; return println(...) prints the
        // message and ends the test without failing.
        val found = sdk.findNearDevice(5000) ?: return println("No wearable nearby")
        println("Found ${found.address}, RSSI ${found.rssi} dBm")

        // The cast is needed because batteryLevelListener is not declared on Wearable.
        val wearable = sdk.getWearable(found.address) as MobyWearable
        wearable.batteryLevelListener = { println("Battery level: $it%") }
        println("Connected: ${wearable.connect()}")
        println("Logged in: ${wearable.login(key, found.address)}")
        println("Script 5 replied: ${wearable.executeScript(5, byteArrayOf(0x10, 0x20)).toHexStringPretty()}")
        val answer = wearable.sendDatagram(Datagram(7, 42, byteArrayOf(1, 2, 3), false), 5000).datagram
        println("Datagram ${answer.number} in session ${answer.session} answered: ${answer.data.toHexStringPretty()}")
        println("Logged out: ${wearable.logout()}")
        wearable.disconnect()
        println("Disconnected")
    }
}
