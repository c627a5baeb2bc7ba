/*
 * Lists the possible outcomes of applying a package diff, each with a log string; SUCCESS and
 * IGNORED both count as acceptable.
 */
package app.download.model

enum class DiffResult(private val actionLogValue: String) {
    IGNORED("diff_ignored"),
    BASE_APK_NOT_FOUND_FAILURE("diff_failure_base_apk_not_found"),
    RESULT_HASH_INVALID_FAILURE("diff_failure_invalid_result_hash"),
    PATCH_OPERATION_FAILURE("diff_failure_patch_operation_failed"),
    PATCH_OPERATION_CANCELLED("diff_patch_operation_cancelled"),
    SUCCESS("success");

    /**
     * Every other value returns false, including PATCH_OPERATION_CANCELLED.
     */
    fun isSuccessOrIgnored() =
        this == SUCCESS || this == IGNORED
}
