/*
 * Maps each mobile service kind to a numeric code that is private, so only this enum can read it.
 */
package dto

internal enum class MobileServiceType(private val code: Int) {
    OTHER(0), GMS(1), HMS(2)
}
