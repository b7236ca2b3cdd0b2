/*
 * Wraps one Bluetooth wearable in blocking calls on top of an asynchronous protocol engine. Public
 * methods hand engine work to a single-thread executor, then wait on a zero-capacity queue. A
 * delegate callback fills that queue from a short-lived thread: onSessionAction for login,
 * onResponse for scripts and datagrams. Outgoing bytes leave through onDataReady, which reads a
 * block from the engine and sends it with the device manager. Incoming bytes go back through
 * onDataReceive, and the fields msp and sessionId are shared by caller threads, the executor and
 * these callbacks.
 */
package cc.ralverel.msp.mobysdk.sdk

import android.content.Context
import android.util.Log
import cc.ralverel.msp.mobysdk.core.transport.AsyncDeviceManager
import cc.ralverel.msp.mobysdk.core.transport.ble.BluetoothDeviceDriverImpl
import cc.ralverel.msp.mobysdk.msp.AesKey
import cc.ralverel.msp.mobysdk.msp.Msp
import cc.ralverel.msp.mobysdk.msp.MspDelegate
import cc.ralverel.msp.mobysdk.msp.mobysdk.utils.logger.Logger
import cc.ralverel.msp.mobysdk.sdk.exceptions.EmptyResponseException
import cc.ralverel.msp.mobysdk.sdk.exceptions.MPException
import cc.ralverel.msp.mobysdk.sdk.exceptions.NoConnectException
import cc.ralverel.msp.mobysdk.sdk.exceptions.UnauthorizedException
import cc.ralverel.msp.mobysdk.sdk.models.Datagram
import cc.ralverel.msp.mobysdk.sdk.models.DatagramResponse
import cc.ralverel.msp.mobysdk.sdk.models.KeySpec
import cc.ralverel.msp.mobysdk.utils.extensions.toHexStringPretty
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import java.util.concurrent.SynchronousQueue
import java.util.concurrent.TimeUnit

class MobyWearable(context: Context, override val wearableId: String) : Wearable, MspDelegate, AsyncDeviceManager.DeviceManagerCallback {

    private var msp: Msp? = null
    /**
     * Has no capacity, so an offer from onSessionAction succeeds only while login is polling; a
     * session event with no waiting login is dropped after 30 seconds.
     */
    private val loginQueue = SynchronousQueue<Boolean>()
    /**
     * executeScript and sendDatagram share this queue, so each response goes to whichever caller
     * is polling when it arrives.
     */
    private val sendQueue = SynchronousQueue<DatagramResponse>()
    /**
     * Runs engine creation, session calls and block reads and writes one at a time, in the order
     * they are submitted.
     */
    private val executorService = Executors.newSingleThreadScheduledExecutor()
    private var sessionId: Byte? = null
    /**
     * Set by onNotification; the next sendDatagram drops the link and connects again before
     * sending.
     */
    private var needReconnect = false
    private val deviceManager: AsyncDeviceManager

    init {
        deviceManager = AsyncDeviceManager(BluetoothDeviceDriverImpl(context, wearableId), this)
    }

    /**
     * The setter passes the listener to the device manager first, then stores it.
     */
    var batteryLevelListener: ((Int) -> Unit)? = null
        set(value) {
            deviceManager.batteryLevelListener = value
            field = value
        }

    @Synchronized
    override fun connect(): Boolean {
        return deviceManager.connect()
    }

    override fun disconnect() {
        deviceManager.disconnect()
    }

    @Synchronized
    @Throws(Exception::class)
    override fun login(keySpec: KeySpec, macAddress: String): Boolean {
        // The previous engine is torn down on the calling thread before the executor builds a new
        // one with the given key.
        msp?.deinit()
        // get() blocks until openSession has run on the executor; any return code other than 0
        // ends login with false.
        val loginResult = executorService.submit(Callable {
            msp = Msp(macAddress, AesKey(keySpec.id, keySpec.key), this)
            msp!!.openSession(0)
        }).get()

        if (loginResult == null || loginResult != 0) {
            Log.e(TAG, "Login failed = $loginResult")
            return false
        }

        try {
            // Waits up to 30 seconds for onSessionAction; the result is true only if the device
            // reported the session as opened, and a timeout falls through to false.
            loginQueue.poll(30, TimeUnit.SECONDS)?.let { return it }
        } catch (e: Throwable) {
            return false
        }

        return false
    }

    @Synchronized
    @Throws(Exception::class)
    override fun logout(): Boolean {
        // closeSession is queued without waiting, while sessionId is cleared at once, so
        // executeScript throws UnauthorizedException even before the close has run.
        sessionId?.let { sId ->
            executorService.execute {
                msp?.closeSession(sId)
            }
        }
        sessionId = null
        return true
    }

    @Synchronized
    @Throws(Exception::class)
    override fun executeScript(scriptNumber: Int, variables: ByteArray): ByteArray {
        if (sessionId == null) {
            throw UnauthorizedException()
        }

        // Runs on the calling thread, not the executor; the command's return code is only logged.
        val commandResult = msp!!.command(sessionId!!, scriptNumber, true, variables, variables.size)
        if (Logger.isDebugEnabled()) {
            Logger.handler.d(TAG, "command result = $commandResult")
        }
        // The reply comes back through onResponse, as a datagram's does.
        return sendQueue.poll(30, TimeUnit.SECONDS)?.datagram?.data ?: throw EmptyResponseException()
    }

    @Throws(MPException::class)
    override fun sendDatagram(datagram: Datagram, timeout: Long): DatagramResponse {
        if (Logger.isDebugEnabled()) {
            Logger.handler.d(TAG, "data to send = ${datagram.data.toHexStringPretty()}")
        }

        if (Logger.isDebugEnabled()) {
            Logger.handler.d(TAG, "Need reconnect = $needReconnect")
        }

        // A notification since the last send forces a disconnect, and the connect below then
        // reopens the link.
        if (needReconnect) {
            deviceManager.disconnect()
            needReconnect = false
        }
        if (!deviceManager.connect()) {
            Log.e(TAG, "sendDatagram: cannot connect to wearable")
            throw NoConnectException()
        }

        executorService.execute {
            // Without an earlier login, an engine with no address and no key is created for
            // proxying.
            if (msp == null) {
                msp = Msp(null, null, this)
            }

            if (Logger.isDebugEnabled()) {
                Logger.handler.d(TAG, "Datagram: sessionId = ${datagram.session}, number = ${datagram.number}")
            }

            val proxyResult = msp!!.proxy(datagram.session, datagram.number, datagram.encrypted, datagram.data, datagram.data.size)
            Log.d(TAG, "proxy result = $proxyResult")
        }

        try {
            // The timeout is in milliseconds; both an empty poll and any exception, interruption
            // included, end in EmptyResponseException.
            val response = sendQueue.poll(timeout, TimeUnit.MILLISECONDS)
            Log.d(TAG, "Result $response}")
            return response ?: throw EmptyResponseException()
        } catch (e: Throwable) {
            throw EmptyResponseException()
        }
    }

    /**
     * Key lookup is not supported here: getKey always returns false, and the key count is reported
     * as -1.
     */
    override fun getKey(id: Int, keyRec: AesKey) = false

    override fun getKeysCount() = (-1).toByte()

    override fun onDataReady(size: Int) {
        executorService.execute {
            Log.d(TAG, "onDataReady: size = $size")
            // Stops quietly if there is no engine; a failed send discards the engine, so the next
            // sendDatagram builds a new one.
            val dataToSend = msp?.readDataBlock(size) ?: return@execute
            val isSendSuccess = deviceManager.sendData(dataToSend)
            if (!isSendSuccess) {
                msp?.deinit()
                msp = null
            }
        }
    }

    override fun onCommandReceived(sessionId: Byte, composite: Boolean, cmd: ByteArray, closed: Boolean): Boolean {
        Log.d(TAG, "onCommandReceived")
        return true
    }

    override fun onNotification(notification: ByteArray): Boolean {
        Log.d(TAG, "onNotification: ${notification.toHexStringPretty()}")
        // A notification only marks the link for reconnection and does not reach any caller.
        needReconnect = true
        return true
    }

    override fun onResponse(sessionId: Byte,
                            datagramId: Int,
                            encrypted: Boolean,
                            composite: Boolean,
                            interrupt: Boolean,
                            closed: Boolean,
                            response: ByteArray?): Boolean {
        Log.d(TAG, "onResponse: sessionId = $sessionId, datagramId = $datagramId, encrypted = $encrypted, " +
                "composite = $composite, interrupt = $interrupt, closed = $closed, response = ${(response ?: byteArrayOf()).toHexStringPretty()}")

        // A null payload becomes an empty array, so waiting callers always get non-null data.
        val datagram = Datagram(datagramId, sessionId, response ?: byteArrayOf(), encrypted)
        val fullResponse = DatagramResponse(datagram, interrupt, closed)
        // The offer runs on its own thread, so the callback returns without waiting for a poller;
        // an unclaimed response is dropped after 30 seconds.
        Thread {
            sendQueue.offer(fullResponse, 30, TimeUnit.SECONDS)
        }.start()

        return true
    }

    override fun onSessionAction(sessionId: Byte, opened: Boolean, composite: Boolean, timeout: Int): Boolean {
        Log.d(TAG, "onSessionAction: sessionId = $sessionId, opened = $opened, composite = $composite, timeout = $timeout")
        Thread {
            if (opened) {
                // sessionId is set before true is offered, so login's caller sees it once poll
                // returns.
                this.sessionId = sessionId
                loginQueue.offer(true, 30, TimeUnit.SECONDS)
            } else {
                loginQueue.offer(false, 30, TimeUnit.SECONDS)
            }
        }.start()

        return true
    }

    override fun onDataReceive(data: ByteArray) {
        executorService.execute {
            // Feeds received bytes to the engine on the executor, in the same order as the
            // outgoing work.
            val writeDataBlockResult = msp?.writeDataBlock(data, data.size)
            Log.d(TAG, "write data block result = $writeDataBlockResult")
        }
    }

    override fun onDisconnect() {
        // Queued behind pending engine work; afterwards executeScript throws UnauthorizedException
        // until login succeeds again.
        executorService.execute {
            msp?.deinit()
            msp = null
            sessionId = null
        }
    }

    override fun onError(sessionId: Byte, datagramId: Int, tag: Int, layer: Int, errorCode: Int): Boolean {
        Log.e(TAG, "onError: sessionId = $sessionId, datagramId = $datagramId, tag = $tag, layer = $layer, errorCode = $errorCode")
        return true
    }

    companion object {
        private const val TAG = "MobyWearable"
    }
}
