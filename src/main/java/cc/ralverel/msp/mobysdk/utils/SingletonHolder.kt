package cc.ralverel.msp.mobysdk.utils

/**
 * Base for a companion object that holds the one instance of its class, created on the first
 * getInstance call from that call's argument.
 */
open class SingletonHolder<out T, in A>(private val creator: (A) -> T) {

    @Volatile
    private var instance: T? = null

    fun getInstance(arg: A): T = instance ?: synchronized(this) {
        instance ?: creator(arg).also { instance = it }
    }
}
