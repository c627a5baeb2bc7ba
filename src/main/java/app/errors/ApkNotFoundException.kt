/*
 * Plain Exception that carries only a message, for a missing APK.
 */
package app.errors

class ApkNotFoundException(message: String) : Exception(message)
