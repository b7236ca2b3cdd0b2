/*
 * Brings up one wearable link as a chain of GATT callbacks, each step starting the next: connect()
 * opens the link, the connected state requests the MTU, the MTU result starts service discovery,
 * discovery switches on the wearable's notifications, and each finished descriptor write either
 * switches on the battery level's or reports CONNECTED. send() writes a whole frame to the write
 * characteristic. onCharacteristicChanged hands notifications to the listener as frames or battery
 * levels. The gatt field is the shared state: connect() sets it, disconnect() clears it first, and
 * a disconnect event from any other gatt is ignored.
 */
package cc.ralverel.msp.mobysdk.core.transport.ble

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.BluetoothStatusCodes
import android.content.Context
import cc.ralverel.msp.mobysdk.core.transport.ble.BluetoothDeviceDriver.Status
import java.util.UUID

/**
 * The wearable over Bluetooth LE GATT. connect() reports CONNECTING, then CONNECTED once the MTU
 * is raised (a frame goes in one write), the wearable's service is found and its notifications,
 * and the battery level's where offered, are on.
 */
class BluetoothDeviceDriverImpl(private val context: Context, private val address: String) : BluetoothDeviceDriver {

    /**
     * If it is not set before connect(), status, data and battery events are silently dropped.
     */
    private var listener: BluetoothDeviceDriver.Listener? = null

    /**
     * Volatile because it is written by the caller's thread and compared inside GATT callbacks;
     * null means there is no link.
     */
    @Volatile
    private var gatt: BluetoothGatt? = null

    private val callback = object : BluetoothGattCallback() {

        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                gatt.requestMtu(MTU)
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED && gatt == this@BluetoothDeviceDriverImpl.gatt) {
                // A lost link or a failed connection; after disconnect() the field is already null.
                disconnect()
            }
        }

        override fun onMtuChanged(gatt: BluetoothGatt, mtu: Int, status: Int) {
            gatt.discoverServices()
        }

        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
            val notify = gatt.getService(SERVICE_UUID)?.getCharacteristic(NOTIFY_UUID)
            // A missing service or characteristic, or a notification switch that does not start,
            // ends in disconnect(), so the listener gets DISCONNECTED and never CONNECTED.
            if (notify == null || !enableNotification(gatt, notify)) disconnect()
        }

        override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
            // The wearable's notifications come first, then the battery level's, one write at a time.
            val battery = gatt.getService(BATTERY_SERVICE_UUID)?.getCharacteristic(BATTERY_LEVEL_UUID)
            // Trace: the wearable's descriptor write finishes, the battery service exists and its
            // write starts, so nothing is reported yet. The battery write then finishes, its uuid
            // is not NOTIFY_UUID, and CONNECTED follows. Without a battery service, CONNECTED
            // comes on the first write.
            if (descriptor.characteristic.uuid != NOTIFY_UUID || battery == null || !enableNotification(gatt, battery)) {
                listener?.onStatusChange(Status.CONNECTED)
            }
        }

        override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, value: ByteArray) {
            when (characteristic.uuid) {
                NOTIFY_UUID -> listener?.onDataReceive(value)
                // The first byte is read unsigned, so 0xC8 gives 200, not -56.
                BATTERY_LEVEL_UUID -> listener?.onBatteryLevelReceived(value[0].toInt() and 0xFF)
            }
        }
    }

    override fun setListener(listener: BluetoothDeviceDriver.Listener) {
        this.listener = listener
    }

    override fun connect() {
        listener?.onStatusChange(Status.CONNECTING)
        // With no Bluetooth manager or adapter, the listener sees CONNECTING followed at once by
        // DISCONNECTED.
        val device = context.getSystemService(BluetoothManager::class.java)?.adapter?.getRemoteDevice(address) ?: return disconnect()
        gatt = device.connectGatt(context, false, callback, BluetoothDevice.TRANSPORT_LE)
    }

    override fun disconnect() {
        // Because gatt is cleared first, a second disconnect() call makes no GATT calls and only
        // reports DISCONNECTED again.
        val current = gatt
        gatt = null
        current?.disconnect()
        current?.close()
        listener?.onStatusChange(Status.DISCONNECTED)
    }

    override fun send(data: ByteArray): Boolean {
        // send() returns false when there is no link or the wearable has no write characteristic.
        // WRITE_TYPE_DEFAULT asks the wearable to confirm the write.
        val gatt = gatt ?: return false
        val write = gatt.getService(SERVICE_UUID)?.getCharacteristic(WRITE_UUID) ?: return false
        return gatt.writeCharacteristic(write, data, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT) ==
            BluetoothStatusCodes.SUCCESS
    }

    private fun enableNotification(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic): Boolean {
        val descriptor = characteristic.getDescriptor(CLIENT_CONFIG_UUID) ?: return false
        // The local switch must succeed before the descriptor write goes to the wearable; that
        // write's completion comes back in onDescriptorWrite.
        return gatt.setCharacteristicNotification(characteristic, true) &&
            gatt.writeDescriptor(descriptor, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE) == BluetoothStatusCodes.SUCCESS
    }

    companion object {
        /**
         * NearDeviceScanner filters its scan on SERVICE_UUID, and StandInWearable builds its
         * services from these UUIDs.
         */
        val SERVICE_UUID: UUID = UUID.fromString("5c1a0001-7e3b-4d2a-9f6e-0b8d4a2c6e10")
        val WRITE_UUID: UUID = UUID.fromString("5c1a0002-7e3b-4d2a-9f6e-0b8d4a2c6e10")
        val NOTIFY_UUID: UUID = UUID.fromString("5c1a0003-7e3b-4d2a-9f6e-0b8d4a2c6e10")
        /**
         * These are the standard GATT Battery Service, Battery Level characteristic and Client
         * Characteristic Configuration descriptor.
         */
        val BATTERY_SERVICE_UUID: UUID = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb")
        val BATTERY_LEVEL_UUID: UUID = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb")
        val CLIENT_CONFIG_UUID: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")

        /**
         * If the wearable accepts 517, one write can carry up to 514 bytes, which is the MTU minus
         * 3.
         */
        private const val MTU = 517
    }
}
