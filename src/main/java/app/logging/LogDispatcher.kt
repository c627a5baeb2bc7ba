package app.logging

/**
 * Singleton object responsible for dispatching log messages to multiple log writers.
 * Log writers can be added using the addWriters method.
 * Log messages can be dispatched using the dispatch method.
 */
object LogDispatcher {
    private val writers = mutableListOf<LogWriter>()

    /**
     * Add one or more log writers to the dispatcher.
     * @param writer One or more log writers to be added.
     */
    fun addWriters(vararg writer: LogWriter) {
        // Writers are only appended, never removed, and each later dispatch reaches them in the
        // order they were added.
        synchronized(writers) {
            writers.addAll(writer)
        }
    }

    /**
     * Dispatches a log message to all registered log writers.
     *
     * @param priority The priority level of the log message (1 error, 2 warning, 3 info, 4 debug, 5 verbose).
     * @param tag The tag associated with the log message, typically the class name.
     * @param throwable Optional throwable associated with the log message.
     * @param message The log message.
     */
    fun dispatch(priority: Int, tag: String?, throwable: Throwable?, message: String?) {
        // No level check happens here; each writer filters by its own level, so one message can
        // reach some writers and not others.
        synchronized(writers) { writers.forEach { it.log(priority, tag, throwable, message) } }
    }

    /**
     * Logs an exception as a warning to all registered log writers.
     *
     * @param throwable The throwable instance representing the exception.
     */
    fun logException(throwable: Throwable) {
        // Priority 2 is warning; the null tag lets each writer choose its own.
        dispatch(2, null, throwable, null)
    }
}
