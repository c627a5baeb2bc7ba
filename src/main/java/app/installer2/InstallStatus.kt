/*
 * Maps each installation outcome to a numeric code, a lowercase name string and a string resource
 * for the message shown to the user, so one typed value carries all three. Codes fall into bands:
 * 1 and 0 for success, -1 to -28 and -100 to -125 for package install failures, -200 to -212 for
 * failures around the installer itself, 1000 and 1001 for generic failure and cancellation, and
 * 5512 for UNKNOWN. Most failures share one generic failure message, while a few point at a
 * specific resource. The isSuccess and isFailure properties classify entries by identity, not by
 * code band.
 */
package app.installer2

import androidx.annotation.StringRes
import dev.kiki.core.R

/**
 * Enum class representing the status codes for package installation.
 * @property statusCode Integer representing the status code for the installation status.
 * @property status String naming the installation status.
 * @property installationMessage Integer representing the string resource ID of the installation message.
 */
enum class InstallStatus(
    val statusCode: Int,
    private val status: String,
    @StringRes private val installationMessage: Int
) {

    /**
     * Unknown installation status.
     */
    UNKNOWN(
        5512,
        "unknown",
        R.string.kiki_installation_status_canceled_message
    ),

    /**
     * Install success status.
     */
    SUCCESS(
        1,
        "success",
        R.string.kiki_installation_status_success_message
    ),
    /**
     * Second success entry, with code 0. It reuses the "success" name and the success message of
     * SUCCESS, so the name string alone cannot tell the two apart and only statusCode can;
     * isSuccess treats both as success.
     */
    SUCCESS_UNKNOWN(
        0,
        "success",
        R.string.kiki_installation_status_success_message
    ),

    /**
     * Installation failed errors.
     */
    INSTALL_FAILED_ALREADY_EXISTS(
        -1,
        "install_failed_already_exists",
        R.string.kiki_installation_status_failure_message
    ),
    /**
     * One of the few failures with a specific message. It shares the sai_invalid resource with
     * STATUS_FAILURE_INVALID (-206), so both show the same text to the user.
     */
    INSTALL_FAILED_INVALID_APK(
        -2,
        "install_failed_invalid_apk",
        R.string.kiki_installation_status_sai_invalid
    ),
    /**
     * Like most entries in this band, it falls back to the generic failure message.
     */
    INSTALL_FAILED_INVALID_URI(
        -3,
        "install_failed_invalid_uri",
        R.string.kiki_installation_status_failure_message
    ),
    /**
     * Shares the sai_storage message with STATUS_FAILURE_STORAGE (-207).
     */
    INSTALL_FAILED_INSUFFICIENT_STORAGE(
        -4,
        "install_failed_insufficient_storage",
        R.string.kiki_installation_status_sai_storage
    ),
    /**
     * The only entry that points at the duplicate-package message resource.
     */
    INSTALL_FAILED_DUPLICATE_PACKAGE(
        -5,
        "install_failed_duplicate_package",
        R.string.kiki_installation_status_failure_duplicate_package
    ),
    INSTALL_FAILED_NO_SHARED_USER(
        -6,
        "install_failed_no_shared_user",
        R.string.kiki_installation_status_failure_message
    ),
    /**
     * Shares the sai_incompatible message with STATUS_FAILURE_INCOMPATIBLE (-208).
     */
    INSTALL_FAILED_UPDATE_INCOMPATIBLE(
        -7,
         "install_failed_update_incompatible",
        R.string.kiki_installation_status_sai_incompatible
    ),
    INSTALL_FAILED_SHARED_USER_INCOMPATIBLE(
        -8,
        "install_failed_shared_user_incompatible",
        R.string.kiki_installation_status_failure_message
    ),
    INSTALL_FAILED_MISSING_SHARED_LIBRARY(
        -9,
        "install_failed_missing_shared_library",
        R.string.kiki_installation_status_failure_message
    ),
    INSTALL_FAILED_REPLACE_COULDNT_DELETE(
        -10,
        "install_failed_replace_couldnt_delete",
        R.string.kiki_installation_status_failure_message
    ),
    INSTALL_FAILED_DEXOPT(
        -11,
        "install_failed_dexopt",
        R.string.kiki_installation_status_failure_message
    ),
    INSTALL_FAILED_OLDER_SDK(
        -12,
        "install_failed_older_sdk",
        R.string.kiki_installation_status_failure_message
    ),
    INSTALL_FAILED_CONFLICTING_PROVIDER(
        -13,
        "install_failed_conflicting_provider",
        R.string.kiki_installation_status_failure_message
    ),
    INSTALL_FAILED_NEWER_SDK(
        -14,
        "install_failed_newer_sdk",
        R.string.kiki_installation_status_failure_message
    ),
    INSTALL_FAILED_TEST_ONLY(
        -15,
         "install_failed_test_only",
        R.string.kiki_installation_status_failure_message
    ),
    INSTALL_FAILED_CPU_ABI_INCOMPATIBLE(
        -16,
        "install_failed_cpu_abi_incompatible",
        R.string.kiki_installation_status_failure_message
    ),
    INSTALL_FAILED_MISSING_FEATURE(
        -17,
        "install_failed_missing_feature",
        R.string.kiki_installation_status_failure_message
    ),
    INSTALL_FAILED_CONTAINER_ERROR(
        -18,
        "install_failed_container_error",
        R.string.kiki_installation_status_failure_message
    ),
    INSTALL_FAILED_INVALID_INSTALL_LOCATION(
        -19,
        "install_failed_invalid_install_location",
        R.string.kiki_installation_status_failure_message
    ),
    INSTALL_FAILED_MEDIA_UNAVAILABLE(
        -20,
        "install_failed_media_unavailable",
        R.string.kiki_installation_status_failure_message
    ),
    INSTALL_FAILED_VERIFICATION_TIMEOUT(
        -21,
        "install_failed_verification_timeout",
        R.string.kiki_installation_status_failure_message
    ),
    INSTALL_FAILED_VERIFICATION_FAILURE(
        -22,
        "install_failed_verification_failure",
        R.string.kiki_installation_status_failure_message
    ),
    INSTALL_FAILED_PACKAGE_CHANGED(
        -23,
        "install_failed_package_changed",
        R.string.kiki_installation_status_failure_message
    ),
    INSTALL_FAILED_UID_CHANGED(
        -24,
        "install_failed_uid_changed",
        R.string.kiki_installation_status_failure_message
    ),
    INSTALL_FAILED_VERSION_DOWNGRADE(
        -25,
        "install_failed_version_downgrade",
        R.string.kiki_installation_status_failure_message
    ),
    INSTALL_FAILED_PERMISSION_MODEL_DOWNGRADE(
        -26,
        "install_failed_permission_model_downgrade",
        R.string.kiki_installation_status_failure_message
    ),
    INSTALL_FAILED_SANDBOX_VERSION_DOWNGRADE(
        -27,
        "install_failed_sandbox_version_downgrade",
        R.string.kiki_installation_status_failure_message
    ),
    /**
     * Last entry of the first failure band. Codes from -1 down to -28 run without gaps, each one
     * lower than the one before.
     */
    INSTALL_FAILED_MISSING_SPLIT(
        -28,
        "install_failed_missing_split",
        R.string.kiki_installation_status_failure_message
    ),

    /**
     * Installation failed parse errors.
     */
    INSTALL_PARSE_FAILED_NOT_APK(
        -100,
        "install_parse_failed_not_apk",
        R.string.kiki_installation_status_failure_message
    ),
    /**
     * Parse failures continue downward from -100, one step per entry. As with most entries, the
     * name string is the enum name in lower case.
     */
    INSTALL_PARSE_FAILED_BAD_MANIFEST(
        -101,
        "install_parse_failed_bad_manifest",
        R.string.kiki_installation_status_failure_message
    ),
    INSTALL_PARSE_FAILED_UNEXPECTED_EXCEPTION(
        -102,
        "install_parse_failed_unexpected_exception",
        R.string.kiki_installation_status_failure_message
    ),
    INSTALL_PARSE_FAILED_NO_CERTIFICATES(
        -103,
        "install_parse_failed_no_certificates",
        R.string.kiki_installation_status_failure_message
    ),
    INSTALL_PARSE_FAILED_INCONSISTENT_CERTIFICATES(
        -104,
        "install_parse_failed_inconsistent_certificates",
        R.string.kiki_installation_status_failure_message
    ),
    INSTALL_PARSE_FAILED_CERTIFICATE_ENCODING(
        -105,
        "install_parse_failed_certificate_encoding",
        R.string.kiki_installation_status_failure_message
    ),
    INSTALL_PARSE_FAILED_BAD_PACKAGE_NAME(
        -106,
        "install_parse_failed_bad_package_name",
        R.string.kiki_installation_status_failure_message
    ),
    INSTALL_PARSE_FAILED_BAD_SHARED_USER_ID(
        -107,
        "install_parse_failed_bad_shared_user_id",
        R.string.kiki_installation_status_failure_message
    ),
    INSTALL_PARSE_FAILED_MANIFEST_MALFORMED(
        -108,
        "install_parse_failed_manifest_malformed",
        R.string.kiki_installation_status_failure_message
    ),
    INSTALL_PARSE_FAILED_MANIFEST_EMPTY(
        -109,
        "install_parse_failed_manifest_empty",
        R.string.kiki_installation_status_failure_message
    ),
    /**
     * Although its name starts with INSTALL_FAILED, this entry and the ones after it keep counting
     * down in the same -100 band as the parse failures, so the band is set by the code, not by the
     * prefix.
     */
    INSTALL_FAILED_INTERNAL_ERROR(
        -110,
        "install_failed_internal_error",
        R.string.kiki_installation_status_failure_message
    ),
    INSTALL_FAILED_USER_RESTRICTED(
        -111,
        "install_failed_user_restricted",
        R.string.kiki_installation_status_failure_message
    ),
    INSTALL_FAILED_DUPLICATE_PERMISSION(
        -112,
        "install_failed_duplicate_permission",
        R.string.kiki_installation_status_failure_message
    ),
    INSTALL_FAILED_NO_MATCHING_ABIS(
        -113,
        "install_failed_no_matching_abis",
        R.string.kiki_installation_status_failure_message
    ),
    INSTALL_FAILED_NO_NATIVE_LIBRARIES(
        -114,
        "install_failed_no_native_libraries",
        R.string.kiki_installation_status_failure_message
    ),
    INSTALL_FAILED_ABORTED(
        -115,
        "install_failed_aborted",
        R.string.kiki_installation_status_failure_message
    ),
    INSTALL_FAILED_INSTANT_APP_INVALID(
        -116,
        "install_failed_instant_app_invalid",
        R.string.kiki_installation_status_failure_message
    ),
    INSTALL_FAILED_BAD_DEX_METADATA(
        -117,
        "install_failed_bad_dex_metadata",
        R.string.kiki_installation_status_failure_message
    ),
    INSTALL_FAILED_BAD_SIGNATURE(
        -118,
        "install_failed_bad_signature",
        R.string.kiki_installation_status_failure_message
    ),
    INSTALL_FAILED_OTHER_STAGED_SESSION_IN_PROGRESS(
        -119,
        "install_failed_other_staged_session_in_progress",
        R.string.kiki_installation_status_failure_message
    ),
    INSTALL_FAILED_MULTIPACKAGE_INCONSISTENCY(
        -120,
        "install_failed_multipackage_inconsistency",
        R.string.kiki_installation_status_failure_message
    ),
    INSTALL_FAILED_WRONG_INSTALLED_VERSION(
        -121,
        "install_failed_wrong_installed_version",
        R.string.kiki_installation_status_failure_message
    ),
    INSTALL_FAILED_PROCESS_NOT_DEFINED(
        -122,
        "install_failed_process_not_defined",
        R.string.kiki_installation_status_failure_message
    ),
    /**
     * The INSTALL_PARSE prefix returns at -123, still inside the same band.
     */
    INSTALL_PARSE_FAILED_ONLY_COREAPP_ALLOWED(
        -123,
        "install_parse_failed_only_coreapp_allowed",
        R.string.kiki_installation_status_failure_message
    ),
    INSTALL_PARSE_FAILED_RESOURCES_ARSC_COMPRESSED(
        -124,
        "install_parse_failed_resources_arsc_compressed",
        R.string.kiki_installation_status_failure_message
    ),
    INSTALL_PARSE_FAILED_SKIPPED(
        -125,
        "install_parse_failed_skipped",
        R.string.kiki_installation_status_failure_message
    ),
    /**
     * Start of the -200 band. From here the name string drops the STATUS part of the enum name, so
     * INSTALL_STATUS_FAILURE_BLOCKED is stored as "install_failed_blocked", and any match on the
     * string must use that form.
     */
    INSTALL_STATUS_FAILURE_BLOCKED(
        -200,
        "install_failed_blocked",
        R.string.kiki_installation_status_failure_message
    ),
    /**
     * Has its own conflict message rather than the generic failure text.
     */
    INSTALL_STATUS_FAILURE_CONFLICT(
        -201,
        "install_failed_conflict",
        R.string.kiki_installation_status_sai_conflict
    ),
    INSTALL_STATUS_FAILURE_INSTALLER_DISMISS(
        -202,
        "install_failed_installer_dismiss",
        R.string.kiki_installation_status_failure_message
    ),
    /**
     * Points at a storage-permission message, which is separate from the storage-space message
     * used by -4 and -207.
     */
    INSTALL_STATUS_FAILURE_STORAGE_PERMISSION_DENIED(
        -203,
        "install_failed_storage_permission_denied",
        R.string.kiki_installation_status_failure_storage_permission_denied
    ),
    /**
     * A failed expansion pack copy shows the obb install failure message.
     */
    INSTALL_STATUS_FAILURE_EXPANSION_PACK_COPY(
        -204,
        "install_failed_expansion_pack_copy",
        R.string.kiki_installation_status_failure_obb_install_failure
    ),
    /**
     * Its name string, "install_failed_unresolved_confirm_activity", does not follow the enum name
     * at all, and its message is the unresolved-intent resource.
     */
    STATUS_FAILURE_UNABLE_TO_USE_INSTALLER(
        -205,
        "install_failed_unresolved_confirm_activity",
        R.string.kiki_installation_status_failure_unresolved_intent
    ),
    /**
     * The entries from -206 to -208 repeat the messages of -2, -4 and -7 in that order, so the
     * same text can come from either band.
     */
    STATUS_FAILURE_INVALID(
        -206,
        "install_failed_invalid",
        R.string.kiki_installation_status_sai_invalid
    ),
    STATUS_FAILURE_STORAGE(
        -207,
        "install_failed_storage",
        R.string.kiki_installation_status_sai_storage
    ),
    STATUS_FAILURE_INCOMPATIBLE(
        -208,
        "install_failed_incompatible",
        R.string.kiki_installation_status_sai_incompatible
    ),
    /**
     * The only entry that uses the sai_creation message.
     */
    STATUS_FAILURE_INSTALL_CREATION(
        -209,
        "install_failed_install_creation",
        R.string.kiki_installation_status_sai_creation
    ),
    STATUS_FAILURE_INSTALL_INTENT_NOT_FOUND(
        -210,
        "install_failed_install_intent_not_found",
        R.string.kiki_installation_status_failure_message
    ),
    /**
     * The two legacy-installer entries at -211 and -212 differ only in code and name. Both show
     * the generic failure message.
     */
    STATUS_FAILURE_SWITCH_TO_LEGACY_INSTALLER(
        -211,
        "install_failed_switch_to_legacy_installer",
        R.string.kiki_installation_status_failure_message
    ),
    STATUS_FAILURE_FORCED_TO_SWITCH_TO_LEGACY_INSTALLER(
        -212,
        "install_failed_forced_to_switch_to_legacy_installer",
        R.string.kiki_installation_status_failure_message
    ),

    /**
     * Generic failure sits outside every negative band, at 1000, and it is the single entry for
     * which isFailure is true.
     */
    FAILURE(1000, "failure", R.string.kiki_installation_status_failure_message),

    /**
     * Cancellation at 1001 uses the canceled message, which is the same resource UNKNOWN uses. Its
     * name string is "cancelled_by_user", not the enum name in lower case.
     */
    CANCELLED(1001, "cancelled_by_user", R.string.kiki_installation_status_canceled_message);

    /**
     * Checks if the installation status is a success.
     * @return `true` if the installation status is a success, `false` otherwise.
     */
    val isSuccess: Boolean
        get() {
            // Compares entries by identity, so only SUCCESS (code 1) and SUCCESS_UNKNOWN (code 0)
            // give true. UNKNOWN, CANCELLED and every negative code give false.
            return this == SUCCESS || this == SUCCESS_UNKNOWN
        }

    /**
     * Checks if the installation status is a failure.
     * @return `true` if the installation status is a failure, `false` otherwise.
     */
    val isFailure: Boolean
        get() {
            // Only FAILURE gives true. For example, INSTALL_FAILED_INVALID_APK (-2) is false here
            // and also false for isSuccess, so !isSuccess is the test that holds for it and for
            // every other specific failure code.
            return this == FAILURE
        }

    companion object {
    }
}
