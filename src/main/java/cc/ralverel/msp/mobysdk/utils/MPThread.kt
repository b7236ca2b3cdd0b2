package cc.ralverel.msp.mobysdk.utils

object MPThread {

    /**
     * Sleeps without throwing: an interrupt ends the sleep early and stays set on the thread.
     */
    fun sleep(millis: Long) {
        try {
            Thread.sleep(millis)
        } catch (e: InterruptedException) {
            Thread.currentThread().interrupt()
        }
    }
}
