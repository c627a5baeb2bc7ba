/*
 * Plain Exception that carries only a message, for missing progress.
 */
package app.errors

class ProgressNotFoundException(message: String) : Exception(message)
