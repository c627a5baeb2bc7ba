package app.logging

import android.util.Log
import kotlin.math.min

/**
 * A subclass of [LogWriter] that logs messages to the Android logging system using the given log level.
 * @param logLevel The log level under which the messages will be logged.
 */
class AndroidLogWriter(logLevel: Int) : LogWriter(logLevel) {

    /**
     * Formats the given message and stack trace element into a single string.
     * @param message The log message to be formatted.
     * @param element The stack trace element representing the caller of the log message.
     * @return A formatted string containing the log message and caller information.
     */
    private fun formatMessage(message: String?, element: StackTraceElement) =
        "$message  @$element"

    /**
     * Logs a verbose message with the given tag and message.
     * @param tag The tag associated with the log message.
     * @param message The log message to be logged.
     */
    private fun logVerbose(tag: String, message: String) {
        Log.v(tag, message)
    }

    /**
     * Logs an information message with the given tag and message.
     * @param tag The tag associated with the log message.
     * @param message The log message to be logged.
     */
    private fun logInfo(tag: String, message: String) {
        Log.i(tag, message)
    }

    /**
     * Logs a warning message with the given tag and message.
     * @param tag The tag associated with the log message.
     * @param message The log message to be logged.
     */
    private fun logWarning(tag: String, message: String) {
        Log.w(tag, message)
    }

    /**
     * Logs a debug message with the given tag and message.
     * @param tag The tag associated with the log message.
     * @param message The log message to be logged.
     */
    private fun logDebug(tag: String, message: String) {
        Log.d(tag, message)
    }

    /**
     * Logs an error message with the given tag and message.
     * @param tag The tag associated with the log message.
     * @param message The log message to be logged.
     */
    private fun logError(tag: String, message: String) {
        Log.e(tag, message)
    }

    /**
     * Retrieves the caller's stack trace element by looking at the current thread's stack trace.
     * @return The stack trace element representing the caller.
     */
    private fun getCallerElement(): StackTraceElement {
        val stackTrace = Thread.currentThread().stackTrace
        // Frame 10 is taken as the caller because of the fixed number of logging frames above it,
        // so adding or removing a wrapper around log shifts which frame is picked; min keeps a
        // short stack from indexing past its end.
        val subscript = min(stackTrace.size - 1, 10)
        return stackTrace[subscript]
    }

    /**
     * Extracts the tag from the given stack trace element.
     * @param element The stack trace element representing the caller.
     * @return The extracted tag.
     */
    private fun getTagFromElement(element: StackTraceElement): String {
        val className = element.className

        // lastIndexOf gives -1 when there is no dot, so the start falls to 0; for "a.b.Foo$1" the
        // start is 4 and the first $ is at 7, giving the tag "Foo".
        val classStart = className.lastIndexOf(".") + 1
        // The first $ is used, so nested and anonymous classes are tagged with their outermost
        // class name.
        val anonymousClassEnd = className.indexOf("$")

        return if (anonymousClassEnd == -1) {
            className.substring(classStart)
        } else {
            className.substring(classStart, anonymousClassEnd)
        }
    }

    /**
     * Logs a message with the given priority, tag, throwable, and message.
     * @param priority The log priority level (1 error, 2 warning, 3 info, 4 debug, 5 verbose).
     * @param tag The tag associated with the log message.
     * @param throwable The throwable associated with the log message.
     * @param message The log message to be logged.
     */
    override fun log(priority: Int, tag: String?, throwable: Throwable?, message: String?) {
        // Lower numbers are more severe, and a message passes only if its number is at most level;
        // level 3 keeps error, warning and info and drops debug and verbose.
        if (level < priority) {
            return
        }
        // The caller frame is looked up even when a tag is given, because every message carries
        // its location.
        val element = getCallerElement()
        val tagName = tag ?: getTagFromElement(element)
        val formattedMessage = formatMessage(message, element)

        // A priority outside 1..5 logs no message, but its throwable is still printed below.
        when (priority) {
            1 -> logError(tagName, formattedMessage)
            2 -> logWarning(tagName, formattedMessage)
            3 -> logInfo(tagName, formattedMessage)
            4 -> logDebug(tagName, formattedMessage)
            5 -> logVerbose(tagName, formattedMessage)
        }
        // The stack trace goes to standard error rather than through Log, so it has no tag or
        // priority.
        throwable?.printStackTrace()
    }
}
