package app.logging

/**
 * Abstract class representing a log writer.
 * Subclasses should implement the log method to handle logging operations.
 *
 * @property level The log level; messages with a higher priority value than this are skipped.
 */
abstract class LogWriter(val level: Int) {

    /**
     * Logs a message with optional throwable and priority level.
     *
     * @param priority The priority level of the log message (1 error, 2 warning, 3 info, 4 debug, 5 verbose).
     * @param tag The tag associated with the log message, typically the class name.
     * @param throwable Optional throwable associated with the log message.
     * @param message The log message.
     */
    abstract fun log(priority: Int, tag: String?, throwable: Throwable?, message: String?)
}
