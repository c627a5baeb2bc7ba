/*
 * Sealed error hierarchy usable as a Throwable, so a when over it needs only three branches: HTTP
 * errors carrying an ErrorCode, and server or connection failures wrapping a cause.
 */
package network

public sealed class ApiError(override val message: String) : Throwable(message) {
    public data class Http(override val message: String, private val errorCode: ErrorCode) : ApiError(message)
    public data class Server(override val message: String, private val throwable: Throwable) : ApiError(message)
    public data class NetworkConnection(override val message: String, private val throwable: Throwable) : ApiError(message)
}
