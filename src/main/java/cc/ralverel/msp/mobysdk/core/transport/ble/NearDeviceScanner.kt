package cc.ralverel.msp.mobysdk.core.transport.ble

import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.os.ParcelUuid
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/** An LE scan for devices that advertise the wearable's service. */
class NearDeviceScanner(private val context: Context) {

    /**
     * Blocks until the first wearable is seen, or for timeout milliseconds; null when none is
     * seen or Bluetooth is off.
     */
    fun scan(timeout: Long): DeviceDetails? {
        val scanner = context.getSystemService(BluetoothManager::class.java)?.adapter?.bluetoothLeScanner ?: return null
        val found = LinkedBlockingQueue<DeviceDetails>()
        val callback = object : ScanCallback() {
            override fun onScanResult(callbackType: Int, result: ScanResult) {
                found.offer(DeviceDetails(result.device.address, result.rssi))
            }
        }
        val filter = ScanFilter.Builder().setServiceUuid(ParcelUuid(BluetoothDeviceDriverImpl.SERVICE_UUID)).build()
        scanner.startScan(listOf(filter), ScanSettings.Builder().build(), callback)
        try {
            return found.poll(timeout, TimeUnit.MILLISECONDS)
        } finally {
            scanner.stopScan(callback)
        }
    }
}
