/*
 * Wraps a Bluetooth driver as a one-way transport. sendData connects on demand, retries failed
 * writes and returns only whether the driver accepted the bytes. Incoming bytes go straight to the
 * callback and are not matched to any request. connect blocks on a SynchronousQueue that
 * onStatusChange fills from the driver's side, so the two meet only while a connect call is
 * waiting. Every send restarts an idle timer that disconnects once it fires.
 */
package cc.ralverel.msp.mobysdk.core.transport

import cc.ralverel.msp.mobysdk.core.transport.ble.BluetoothDeviceDriver
import cc.ralverel.msp.mobysdk.core.transport.ble.BluetoothDeviceDriver.Status
import cc.ralverel.msp.mobysdk.msp.mobysdk.utils.logger.Logger
import cc.ralverel.msp.mobysdk.utils.MPThread
import cc.ralverel.msp.mobysdk.utils.extensions.toHexStringPretty
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.SynchronousQueue
import java.util.concurrent.TimeUnit

internal class AsyncDeviceManager(
    private val ble: BluetoothDeviceDriver,
    private val callback: DeviceManagerCallback
) : BluetoothDeviceDriver.Listener {

    var batteryLevelListener: ((Int) -> Unit)? = null
    var statusChangeListener: ((Status) -> Unit)? = null

    /**
     * Every assignment notifies statusChangeListener, even when the value repeats; onStatusChange
     * is the only writer.
     */
    private var status: Status = Status.DISCONNECTED
        set(value) {
            field = value
            statusChangeListener?.invoke(value)
        }

    private val sendQueue: SynchronousQueue<ByteArray> =
        SynchronousQueue<ByteArray>()
    /**
     * This queue has no capacity. A plain offer from onStatusChange lands only while connect is
     * blocked in poll; otherwise the signal is dropped.
     */
    private val connectQueue: SynchronousQueue<Boolean> =
        SynchronousQueue<Boolean>()
    private var idleTimer: Timer? = null

    init {
        ble.setListener(this)
    }

    @Synchronized
    @Suppress("BooleanMethodIsAlwaysInverted")
    fun connect(): Boolean {
        // counter is 0, 1 and 2 at the check, so there are at most three ble.connect attempts. A
        // result other than true (false, or null after a 30 s poll timeout) disconnects and waits
        // 1 s before the next attempt, and after the third the loop exits with false.
        var counter = 0
        while (counter++ <= 2) {
            if (status == Status.CONNECTED) {
                return true
            }
            // A transitional status returns false at once rather than starting a second
            // connection.
            if (status != Status.DISCONNECTED) {
                return false
            }

            Logger.d(TAG, "Try to connect...")
            ble.connect()
            try {
                val isConnected = connectQueue
                    .poll(CONNECT_TIMEOUT_SECONDS, TimeUnit.SECONDS)

                if (isConnected != true && counter <= 3) {
                    // try again
                    ble.disconnect()
                    Thread.sleep(WRONG_SEND_REPEAT_TIME_MILLISECONDS)
                    continue
                }
                return isConnected ?: false
            } catch (ex: InterruptedException) {
                return false
            }
        }
        return false
    }

    fun disconnect() {
        Logger.d(TRANSPORT_LOG_TAG, "Disconnect")
        ble.disconnect()
    }

    /**
     * timeout only sets the idle-disconnect delay; the send itself never waits for a reply.
     */
    fun sendData(data: ByteArray, timeout: Long = SEND_TIMEOUT_MILLISECONDS): Boolean {
        Logger.d(TRANSPORT_LOG_TAG, "-->> ${data.toHexStringPretty()}", true)
        resetIdleTimer(timeout)

        var repeatCount = 1
        // repeatCount starts at 1 and the bound is 3, so the driver is asked to send at most
        // twice, 1 s apart, before false is returned.
        while (repeatCount < MAX_SEND_FAILS_COUNT) {
            if (status == Status.DISCONNECTED && !connect()) {
                return false
            }

            val isSendSuccess = ble.send(data)
            if (isSendSuccess) {
                return true
            } else {
                Logger.d(TRANSPORT_LOG_TAG, "Send packet failed. Repeat $repeatCount of $MAX_SEND_FAILS_COUNT")
                if (repeatCount >= MAX_SEND_FAILS_COUNT) return false
                ++repeatCount
                MPThread.sleep(WRONG_SEND_REPEAT_TIME_MILLISECONDS)
            }
        }
        return false
    }

    override fun onDataReceive(data: ByteArray) {
        Logger.d(TRANSPORT_LOG_TAG, "<<-- ${data.toHexStringPretty()}")
        callback.onDataReceive(data)
    }

    override fun onStatusChange(status: Status) {
        Logger.d(TAG, "Status = $status", true)

        this.status = status
        when (status) {
            Status.CONNECTED -> {
                // The 500 ms pause runs on the caller of onStatusChange before the blocked connect
                // is released.
                MPThread.sleep(500)
                connectQueue.offer(true)
            }
            Status.DISCONNECTED -> {
                // Cancel waiting data from connect
                connectQueue.offer(false)
                // Cancel waiting data from send
                sendQueue.offer(ByteArray(0))
                callback.onDisconnect()
            }
            else -> {
                // Ignore
            }
        }
    }

    override fun onBatteryLevelReceived(batteryLevel: Int) {
        batteryLevelListener?.invoke(batteryLevel)
    }

    // Disconnects once the timeout passes without a new reset
    private fun resetIdleTimer(timeout: Long) {
        idleTimer?.run {
            cancel()
        }
        // A fresh Timer with its own thread replaces the cancelled one on every reset, so only the
        // latest deadline can disconnect.
        idleTimer = Timer()
        idleTimer?.schedule(object : TimerTask() {
            override fun run() {
                disconnect()
            }
        }, timeout)
    }

    interface DeviceManagerCallback {
        fun onDataReceive(data: ByteArray)
        fun onDisconnect()
    }

    companion object {
        private val TAG = AsyncDeviceManager::class.java.simpleName
        private const val TRANSPORT_LOG_TAG = "TRANSPORT_LOG"

        private const val MAX_SEND_FAILS_COUNT = 3
        private const val SEND_TIMEOUT_MILLISECONDS: Long = 30_000
        private const val WRONG_SEND_REPEAT_TIME_MILLISECONDS: Long = 1_000
        private const val CONNECT_TIMEOUT_SECONDS: Long = 30
        private const val KEEP_ALIVE_TIME_IN_MILLISECONDS: Long = 60_000
    }

}
