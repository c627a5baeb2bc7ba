/*
 * Counts retry attempts. canRetry increments before comparing, so it returns true three times and
 * then false.
 */
package app.download.model

class RetryCounter() {
    var attempts: Int = 0
        private set

    fun canRetry(): Boolean  = ++attempts < MAX_ATTEMPTS

    private companion object {
        const val MAX_ATTEMPTS = 4
    }
}
