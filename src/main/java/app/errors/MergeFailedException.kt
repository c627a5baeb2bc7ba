/*
 * Plain Exception that carries only a message, for a failed merge.
 */
package app.errors

class MergeFailedException(message: String) : Exception(message)
