/*
 * Stand-in for Expo modules core's exceptions (Expo needs native libraries that do not load here).
 */
package expo.modules.kotlin.exception

open class CodedException(message: String?, cause: Throwable? = null) : Exception(message, cause) {
    constructor(cause: Throwable) : this(cause.localizedMessage, cause)
}

object Exceptions {
    class ReactContextLost : CodedException("The react context has been lost")
}
