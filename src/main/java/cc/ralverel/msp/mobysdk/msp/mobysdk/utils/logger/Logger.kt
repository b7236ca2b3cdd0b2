package cc.ralverel.msp.mobysdk.msp.mobysdk.utils.logger

import android.util.Log

/**
 * The SDK's log. Debug output is off until enabled for the tag MobySdk
 * (adb shell setprop log.tag.MobySdk DEBUG); errors are always written.
 */
object Logger {

    private const val TAG = "MobySdk"

    /** Writes straight to android.util.Log; its callers check isDebugEnabled() first. */
    val handler = LogHandler

    fun isDebugEnabled() = Log.isLoggable(TAG, Log.DEBUG)

    /** A verbose message (raw frames, status changes) goes out at the verbose level. */
    fun d(tag: String, message: String, verbose: Boolean = false) {
        if (!isDebugEnabled()) return
        if (verbose) Log.v(tag, message) else handler.d(tag, message)
    }

    fun e(tag: String, message: String, throwable: Throwable) {
        Log.e(tag, message, throwable)
    }

    object LogHandler {
        fun d(tag: String, message: String) {
            Log.d(tag, message)
        }
    }
}
