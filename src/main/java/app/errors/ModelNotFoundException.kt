/*
 * Plain Exception that carries only a message, for a missing model.
 */
package app.errors

class ModelNotFoundException(message: String) : Exception(message)
