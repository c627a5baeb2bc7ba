/*
 * A sealed two-case outcome used by the network layer, so a when over it needs only Success and
 * Failure.
 */
package network

/**
 * Outcome of an operation: either a successful value or an [ApiError].
 */
public sealed class Result<out V> {

    public data class Success<out V>(val value: V) : Result<V>()

    /**
     * Failure is Result<Nothing>, so covariance lets it stand for any Result<V>.
     */
    public data class Failure(val error:ApiError) : Result<Nothing>()

}
