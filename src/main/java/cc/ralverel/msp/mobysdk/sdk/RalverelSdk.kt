/*
 * Serves as the process-wide entry point, built once from a Context through SingletonHolder. It
 * keeps one wearable object per id and runs scans for nearby devices.
 */
package cc.ralverel.msp.mobysdk.sdk

import android.content.Context
import cc.ralverel.msp.mobysdk.core.transport.ble.DeviceDetails
import cc.ralverel.msp.mobysdk.core.transport.ble.NearDeviceScanner
import cc.ralverel.msp.mobysdk.utils.SingletonHolder

class RalverelSdk private constructor(private val context: Context) {

    private val wearableMap = mutableMapOf<String, Wearable>()

    companion object : SingletonHolder<RalverelSdk, Context>(::RalverelSdk)

    /**
     * Repeated calls with the same id return the same object, so its connection and session state
     * are shared between callers.
     */
    fun getWearable(wearableId: String): Wearable = wearableMap[wearableId] ?: getNewWearable(wearableId)

    private fun getNewWearable(wearableId: String): Wearable {
        val newDevice = MobyWearable(context, wearableId)
        wearableMap[wearableId] = newDevice

        return newDevice
    }

    fun findNearDevice(timeout: Long): DeviceDetails? {
        // A new scanner is created for every call.
        return NearDeviceScanner(context).scan(timeout)
    }

}
