/*
 * Turns a Bluetooth driver into a request/response channel: sendDataAndGetResult writes a packet
 * and blocks until onDataReceive hands over the next incoming bytes through a SynchronousQueue.
 * connect and sendDataAndGetResult share the object's monitor, so only one request is outstanding
 * at a time, and the next received packet is taken as its answer. Sending never connects, so the
 * caller must call connect first. connect waits on a second queue that onStatusChange fills. Each
 * request restarts an idle timer that disconnects after silence, and a disconnect unblocks both
 * waits.
 */
package cc.ralverel.msp.mobysdk.core.transport

import cc.ralverel.msp.mobysdk.core.transport.ble.BluetoothDeviceDriver
import cc.ralverel.msp.mobysdk.core.transport.ble.BluetoothDeviceDriver.Status
import cc.ralverel.msp.mobysdk.msp.mobysdk.utils.logger.Logger
import cc.ralverel.msp.mobysdk.utils.MPThread
import cc.ralverel.msp.mobysdk.utils.extensions.toHexStringPretty
import java.util.Date
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.SynchronousQueue
import java.util.concurrent.TimeUnit

internal class DeviceManager(private val ble: BluetoothDeviceDriver) : BluetoothDeviceDriver.Listener {

    private var status: Status = Status.DISCONNECTED

    private val sendQueue: SynchronousQueue<ByteArray> =
        SynchronousQueue<ByteArray>()
    private val connectQueue: SynchronousQueue<Boolean> =
        SynchronousQueue<Boolean>()
    private var idleTimer: Timer? = null

    init {
        ble.setListener(this)
    }

    var batteryLevelListener: ((Int) -> Unit)? = null
    var statusChangeListener: ((Status) -> Unit)? = null

    @Synchronized
    fun connect(): Boolean {
        // Same retry rule as AsyncDeviceManager.connect: up to three attempts of up to 30 s each, 1 s apart.
        var counter = 0
        while (counter++ <= 2) {
            if (status == Status.CONNECTED) return true
            // A transitional status returns false at once instead of starting another connection.
            if (status != Status.DISCONNECTED) return false
            Logger.d(TAG, "Try to connect...")
            ble.connect()
            try {
                val isConnected = connectQueue.poll(CONNECT_TIMEOUT_SECONDS, TimeUnit.SECONDS)
                if (isConnected != true && counter <= 3) {
                    //try again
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

    @Synchronized
    fun sendDataAndGetResult(data: ByteArray, timeout: Long = SEND_TIMEOUT_MILLISECONDS): ByteArray? {
        // Start time for the round-trip milliseconds shown in the reply log.
        val timestamp = Date().time
        Logger.d(TRANSPORT_LOG_TAG, "-->> ${data.toHexStringPretty()}", true)
        resetIdleTimer(timeout)
        // Returns null without trying to connect.
        if (status == Status.DISCONNECTED) {
            return null
        }

        var repeatCount = 0
        // Any status other than CONNECTED, such as a transitional one, skips the loop and returns
        // null.
        while (status == Status.CONNECTED) {
            val isSendSuccess: Boolean = ble.send(data)
            if (isSendSuccess) {
                var result: ByteArray? = null
                try {
                    // Gives null if nothing arrives within timeout. An empty array means
                    // onStatusChange saw a disconnect during the wait.
                    result = sendQueue.poll(timeout, TimeUnit.MILLISECONDS)
                    Logger.d(TRANSPORT_LOG_TAG, "<<-- ${result.toHexStringPretty()} [${Date().time - timestamp}]", true)
                } catch (e: InterruptedException) {
                    Logger.e(TAG, "sendDataAndGetResult: Interrupted exception", e)
                }
                // Only a non-empty reply stretches the idle deadline to 60 s; an empty or null
                // reply leaves the deadline set above.
                result?.run {
                    if (isNotEmpty()) {
                        resetIdleTimer(KEEP_ALIVE_TIME_IN_MILLISECONDS)
                    }
                }
                return result
            } else {
                Logger.d(TRANSPORT_LOG_TAG, "Send packet failed. Repeat $repeatCount of $MAX_SEND_FAILS_COUNT")
                // repeatCount is 0 through 6 at this check, so the driver gets up to seven send
                // attempts, 1 s apart, before null. The loop ends sooner if status leaves
                // CONNECTED.
                if (repeatCount > MAX_SEND_FAILS_COUNT) return null
                ++repeatCount
                MPThread.sleep(WRONG_SEND_REPEAT_TIME_MILLISECONDS)
            }
        }
        return null
    }

    override fun onDataReceive(data: ByteArray) {
        try {
            // Blocks the caller for up to 30 s until a sender polls. A packet that arrives while
            // no request is waiting is dropped after that.
            sendQueue.offer(data, SEND_TIMEOUT_MILLISECONDS, TimeUnit.MILLISECONDS)
        } catch (e: InterruptedException) {
            Logger.e(TAG, "onDataReceive: ", e)
        }
    }

    override fun onStatusChange(status: Status) {
        Logger.d(TAG, "Status = $status", true)

        setStatus(status)
        when (status) {
            Status.CONNECTED -> {
                MPThread.sleep(500)
                connectQueue.offer(true)
            }
            // Both offers below have no timeout, so each lands only if a thread is already blocked
            // in the matching poll; otherwise it returns false at once.
            Status.DISCONNECTED -> {
                //cancel waiting data from connect
                connectQueue.offer(false)
                //cancel waiting data from send
                sendQueue.offer(ByteArray(0))
            }
            else -> {
                // Ignore
            }
        }
    }

    override fun onBatteryLevelReceived(batteryLevel: Int) {
        batteryLevelListener?.invoke(batteryLevel)
    }

    /**
     * The listener runs on the same thread that delivered the status change.
     */
    private fun setStatus(value: Status) {
        this.status = value
        statusChangeListener?.invoke(value)
    }

    // Disconnects once the timeout passes without a new reset
    private fun resetIdleTimer(timeout: Long) {
        idleTimer?.run {
            cancel()
        }
        idleTimer = Timer()
        // Each call cancels the previous Timer and starts a new one, so only the most recent
        // deadline fires disconnect.
        idleTimer?.schedule(object : TimerTask() {
            override fun run() {
                disconnect()
            }
        }, timeout)
    }

    companion object {
        private val TAG = DeviceManager::class.java.simpleName
        private const val TRANSPORT_LOG_TAG = "TRANSPORT_LOG"

        private const val MAX_SEND_FAILS_COUNT = 5
        private const val SEND_TIMEOUT_MILLISECONDS: Long = 30000
        private const val WRONG_SEND_REPEAT_TIME_MILLISECONDS: Long = 1000
        private const val CONNECT_TIMEOUT_SECONDS: Long = 30
        private const val KEEP_ALIVE_TIME_IN_MILLISECONDS: Long = 60000
    }

}
