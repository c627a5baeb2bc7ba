package network

/**
 * V : Any means a null result can only mean Failure.
 */
public fun <V : Any> Result2<V>.getOrNull(): V? = (this as? Result2.Success<V>)?.value

public fun <V : Any> Result2<V>.isSuccess(): Boolean = this is Result2.Success<V>
