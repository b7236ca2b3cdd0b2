/*
 * An answer datagram, with the interrupt and closed flags that came with it.
 */
package cc.ralverel.msp.mobysdk.sdk.models

class DatagramResponse(val datagram: Datagram, val interrupt: Boolean, val closed: Boolean)
