package cc.ralverel.msp.mobysdk.core.transport.ble

/** The link to one wearable: one send is one frame, one notification is one frame. */
interface BluetoothDeviceDriver {

    fun setListener(listener: Listener)

    /** Starts connecting; the outcome is reported through Listener.onStatusChange. */
    fun connect()

    fun disconnect()

    /** Returns whether the write started. */
    fun send(data: ByteArray): Boolean

    enum class Status {
        DISCONNECTED,
        CONNECTING,
        CONNECTED
    }

    interface Listener {
        fun onDataReceive(data: ByteArray)
        fun onStatusChange(status: Status)
        fun onBatteryLevelReceived(batteryLevel: Int)
    }
}
