package cc.ralverel.msp.mobysdk.sdk.exceptions

open class MPException : Exception()

/** The wearable sent no reply in time. */
class EmptyResponseException : MPException()

/** The wearable could not be connected. */
class NoConnectException : MPException()

/** No session is open: login first. */
class UnauthorizedException : MPException()
