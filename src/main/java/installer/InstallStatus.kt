package installer

import android.content.pm.PackageInstaller

/**
 * Wraps the platform PackageInstaller status codes and adds custom codes from 0x0076 upward; a
 * custom code equal to a platform one would be shadowed in lookups.
 */
@Suppress("unused")
enum class InstallStatus(val statusCode: Int) {
    /**
     * Installation succeeded.
     */
    STATUS_SUCCESS(PackageInstaller.STATUS_SUCCESS),

    /**
     * Generic Failure.
     */
    STATUS_FAILURE(PackageInstaller.STATUS_FAILURE),

    /**
     * Installation failed because it is blocked by something.
     */
    STATUS_FAILURE_BLOCKED(PackageInstaller.STATUS_FAILURE_BLOCKED),

    /**
     * Installation failed because it was actively aborted.
     */
    STATUS_FAILURE_ABORTED(PackageInstaller.STATUS_FAILURE_ABORTED),

    /**
     * Installation failed because one or more of the APKs was invalid.
     */
    STATUS_FAILURE_INVALID(PackageInstaller.STATUS_FAILURE_INVALID),

    /**
     * Installation failed because it conflicts with another package.
     */
    STATUS_FAILURE_CONFLICT(PackageInstaller.STATUS_FAILURE_CONFLICT),

    /**
     * Installation failed because of a storage problem.
     */
    STATUS_FAILURE_STORAGE(PackageInstaller.STATUS_FAILURE_STORAGE),

    /**
     * Installation failed because the package is incompatible.
     */
    STATUS_FAILURE_INCOMPATIBLE(PackageInstaller.STATUS_FAILURE_INCOMPATIBLE),

    // Custom codes

    /**
     * Installation failed because the user didn't allow the prompt.
     */
    STATUS_FAILURE_DISMISSED(0x0076),

    /**
     * Installation failed because we cannot create the installation session.
     */
    STATUS_FAILURE_INSTALL_CREATION(0x0077),

    /**
     * Installation failed because we are unable to write the obb file.
     */
    STATUS_FAILURE_INSTALL_OBB(0x0078),

    /**
     * Installation failed because SAI could not be used.
     */
    STATUS_FAILURE_UNABLE_TO_USE_SAI(0x0079),

    /**
     * Installation has to switch to the legacy installer.
     */
    STATUS_FAILURE_SWITCH_TO_LEGACY_INSTALLER(0x007A),

    /**
     * Installation failed because it was forced to switch to legacy installer by user.
     */
    STATUS_FAILURE_FORCED_TO_SWITCH_TO_LEGACY_INSTALLER(0x007B),

    /**
     * Installation failed because the user denied storage permission.
     */
    STATUS_FAILURE_STORAGE_PERMISSION_DENIED(0x007C);

    companion object {
        /**
         * Scans entries in declaration order, so the first match wins. An unknown code maps to
         * STATUS_FAILURE instead of throwing, so callers always get a value.
         */
        fun fromStatusCode(statusCode: Int): InstallStatus {
            for (i in entries.indices) {
                if (entries[i].statusCode == statusCode) return entries[i]
            }
            // Fallback for any code not listed here, including platform codes added later.
            return STATUS_FAILURE
        }
    }
}
