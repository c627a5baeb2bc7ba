/*
 * Extensions that read a Result without a when.
 */
package network

/**
 * V : Any means a null result can only mean Failure.
 */
public fun <V : Any> Result<V>.getOrNull(): V? = (this as? Result.Success<V>)?.value

public fun <V : Any> Result<V>.isSuccess(): Boolean = this is Result.Success<V>
