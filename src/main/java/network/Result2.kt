package network

/**
 * Outcome of an operation: either a successful value or an [ApiError].
 */
public sealed class Result2<out V> {

    public data class Success<out V>(val value: V) : Result2<V>()

    /**
     * Failure is Result2<Nothing>, so covariance lets it stand for any Result2<V>.
     */
    public data class Failure(val error:ApiError) : Result2<Nothing>()

}
