/*
 * Three install outcomes; a missing permission is told apart from other failures.
 */
package app.download3

/**
 * Outcome of installing a model's OBB files.
 */
enum class InstallResult {
    STATUS_SUCCESS,
    STATUS_FAILURE,
    STATUS_FAILURE_NO_PERMISSION,
}
