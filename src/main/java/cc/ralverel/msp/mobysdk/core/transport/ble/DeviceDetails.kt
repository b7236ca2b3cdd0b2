package cc.ralverel.msp.mobysdk.core.transport.ble

/** A wearable seen by a scan: its address, the id for RalverelSdk.getWearable, and its RSSI in dBm. */
data class DeviceDetails(val address: String, val rssi: Int)
