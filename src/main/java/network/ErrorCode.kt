/*
 * Pairs error kinds with numeric codes: standard HTTP statuses, 601 and 602 beyond that range, and
 * UNKNOWN as 0.
 */
package network

public enum class ErrorCode(public val code: Int) {
    NOT_FOUND(404),
    RATE_LIMIT_EXCEEDED(429),
    INTERNAL_SERVER_ERROR(500),
    FORBIDDEN(403),
    UNVERIFIED_ACCOUNT(601),
    TOO_MANY_DEVICES(602),
    CLIENT_ERROR(400),
    UNKNOWN(0)
}
