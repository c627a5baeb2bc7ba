/*
 * Plain Exception that carries only a message; it has no cause.
 */
package app.errors

class SaiUnavailableException(message: String) : Exception(message)
