/*
 * Rate-limits a flow by the elapsed-realtime clock, dropping the values in between.
 */
package extensions

import android.os.SystemClock
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

/**
 * Thins a fast flow out: a value passes only when periodMs have gone by since the last value that
 * passed; the first value always passes.
 */
object FlowThrottler {
    fun <T> throttle(flow: Flow<T>, periodMs: Long): Flow<T> = flow {
        var lastEmitted = 0L
        var first = true
        flow.collect { value ->
            val now = SystemClock.elapsedRealtime()
            // With periodMs 500 and values at 0, 200 and 600 ms, the first passes, 200 is dropped
            // and 600 passes. A dropped value is never sent later.
            if (first || now - lastEmitted >= periodMs) {
                first = false
                lastEmitted = now
                emit(value)
            }
        }
    }
}
