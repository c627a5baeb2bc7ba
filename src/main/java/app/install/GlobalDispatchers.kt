/*
 * Groups the main, IO and default coroutine dispatchers into one value.
 */
package app.install

import kotlinx.coroutines.CoroutineDispatcher

internal data class GlobalDispatchers(
    val main: CoroutineDispatcher,
    val io: CoroutineDispatcher,
    val default: CoroutineDispatcher,
)
