/*
 * Plays the wearable on Robolectric's Bluetooth shadows for the tests and the example. How it
 * answers frames shows nothing about a real wearable.
 */
package cc.ralverel.msp.mobysdk.stubs

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import cc.ralverel.msp.mobysdk.core.transport.ble.BluetoothDeviceDriverImpl.Companion.BATTERY_LEVEL_UUID
import cc.ralverel.msp.mobysdk.core.transport.ble.BluetoothDeviceDriverImpl.Companion.BATTERY_SERVICE_UUID
import cc.ralverel.msp.mobysdk.core.transport.ble.BluetoothDeviceDriverImpl.Companion.CLIENT_CONFIG_UUID
import cc.ralverel.msp.mobysdk.core.transport.ble.BluetoothDeviceDriverImpl.Companion.NOTIFY_UUID
import cc.ralverel.msp.mobysdk.core.transport.ble.BluetoothDeviceDriverImpl.Companion.SERVICE_UUID
import cc.ralverel.msp.mobysdk.core.transport.ble.BluetoothDeviceDriverImpl.Companion.WRITE_UUID
import org.robolectric.Shadows.shadowOf
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * A STAND-IN FOR THE WEARABLE DEVICE, not a part of the SDK. It lives on Robolectric's Bluetooth
 * shadows: it advertises the wearable's service, offers its GATT services on each connectGatt to
 * its address, and answers each frame that the SDK writes, from its own thread as a radio would.
 * It hears a write through the value set on its own characteristic or descriptor.
 */
class StandInWearable(val address: String, private val keyId: Int, private val key: ByteArray, rssi: Int, private val batteryLevel: Int) {

    /** The sessions that are open now. */
    val sessions: MutableSet<Byte> = ConcurrentHashMap.newKeySet()

    private val radio = Executors.newSingleThreadExecutor()
    private var nextSession = 0
    private var gatt: BluetoothGatt? = null

    private val notifyCharacteristic = BluetoothGattCharacteristic(NOTIFY_UUID, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0).apply {
        addDescriptor(BluetoothGattDescriptor(CLIENT_CONFIG_UUID, BluetoothGattDescriptor.PERMISSION_WRITE))
    }
    private val write = object : BluetoothGattCharacteristic(WRITE_UUID, PROPERTY_WRITE, PERMISSION_WRITE) {
        // Unlike Android's BluetoothGattCharacteristic.setValue, which stores the value, this
        // override leaves the characteristic's value unchanged. It hands the bytes to the radio
        // thread as a received frame instead.
        override fun setValue(value: ByteArray?): Boolean {
            value?.let { radio.execute { receive(it) } }
            return true
        }
    }
    private val battery = BluetoothGattCharacteristic(BATTERY_LEVEL_UUID, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0).apply {
        addDescriptor(object : BluetoothGattDescriptor(CLIENT_CONFIG_UUID, PERMISSION_WRITE) {
            // This descriptor's setValue also stores nothing, unlike Android's. The enable value
            // triggers one battery-level notification, and any other value is dropped.
            override fun setValue(value: ByteArray?): Boolean {
                if (value.contentEquals(ENABLE_NOTIFICATION_VALUE)) radio.execute { send(this@apply, byteArrayOf(batteryLevel.toByte())) }
                return true
            }
        })
    }
    private val services = listOf(
        BluetoothGattService(SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY).apply {
            addCharacteristic(write)
            addCharacteristic(notifyCharacteristic)
        },
        BluetoothGattService(BATTERY_SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY).apply { addCharacteristic(battery) })

    init {
        val adapter = BluetoothAdapter.getDefaultAdapter()
        val device = adapter.getRemoteDevice(address)
        shadowOf(device).setGattConnectionInterceptor { gatt ->
            val shadow = shadowOf(gatt)
            services.forEach(shadow::addDiscoverableService)
            shadow.allowCharacteristicNotification(notifyCharacteristic)
            shadow.allowCharacteristicNotification(battery)
            radio.execute {
                this.gatt = gatt
                shadow.notifyConnection(address)
            }
        }
        // Advertising data: one complete list of 128-bit service UUIDs, least significant byte first.
        val uuid = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN)
            .putLong(SERVICE_UUID.leastSignificantBits).putLong(SERVICE_UUID.mostSignificantBits).array()
        val record = ScanRecord.parseFromBytes(byteArrayOf(17, 0x07) + uuid)
        shadowOf(adapter.bluetoothLeScanner).addScanResult(ScanResult(device, record, rssi, 0))
    }

    /** Sends a NOTIFICATION frame. */
    fun notify(payload: ByteArray) {
        radio.execute { send(notifyCharacteristic, frame(NOTIFICATION, 0, 0, 0, 0) + payload) }
    }

    private fun receive(request: ByteArray) {
        val session = request[1]
        val flags = request[4].toInt()
        val payload = request.copyOfRange(5, request.size)
        val reply = when (request[0].toInt()) {
            OPEN -> {
                val mac = if (payload[0].toInt() == keyId) runCatching { open(payload.copyOfRange(1, payload.size)) }.getOrNull() else null
                if (mac != null && String(mac) == address) {
                    val id = (++nextSession).toByte()
                    sessions += id
                    frame(SESSION, id, request[2], request[3], 0)
                } else {
                    frame(SESSION, 0, request[2], request[3], CLOSED)
                }
            }
            CLOSE -> {
                sessions -= session
                frame(SESSION, session, 0, 0, CLOSED)
            }
            COMMAND -> if (session in sessions) {
                val encrypted = flags and ENCRYPTED != 0
                val answer = byteArrayOf(request[3]) + if (encrypted) open(payload) else payload
                frame(RESPONSE, session, request[2], request[3], flags and ENCRYPTED) + if (encrypted) seal(answer) else answer
            } else {
                frame(ERROR, session, request[2], request[3], 0) + byteArrayOf(COMMAND.toByte(), 1, 1)
            }
            DATAGRAM -> frame(RESPONSE, session, request[2], request[3], flags) + payload
            else -> return
        }
        send(notifyCharacteristic, reply)
    }

    private fun send(characteristic: BluetoothGattCharacteristic, value: ByteArray) {
        val gatt = gatt ?: return
        shadowOf(gatt).gattCallback.onCharacteristicChanged(gatt, characteristic, value)
    }

    private fun frame(type: Int, session: Byte, high: Byte, low: Byte, flags: Int) =
        byteArrayOf(type.toByte(), session, high, low, flags.toByte())

    private fun cipher(mode: Int, iv: ByteArray) = Cipher.getInstance("AES/GCM/NoPadding").apply {
        init(mode, SecretKeySpec(key, "AES"), GCMParameterSpec(128, iv))
    }

    private fun seal(data: ByteArray): ByteArray {
        val iv = ByteArray(12).also { SecureRandom().nextBytes(it) }
        return iv + cipher(Cipher.ENCRYPT_MODE, iv).doFinal(data)
    }

    private fun open(data: ByteArray) = cipher(Cipher.DECRYPT_MODE, data.copyOf(12)).doFinal(data, 12, data.size - 12)

    private companion object {
        const val OPEN = 1
        const val CLOSE = 2
        const val COMMAND = 3
        const val DATAGRAM = 4
        const val SESSION = 5
        const val RESPONSE = 6
        const val NOTIFICATION = 7
        const val ERROR = 8
        const val ENCRYPTED = 0x01
        const val CLOSED = 0x08
    }
}
