/*
 * Sealed installer lifecycle states, from Idle through session creation, user confirmation and
 * verification to a terminal result; Finished wraps such a result, and the base-class properties
 * classify a state or its wrapped result.
 */
package installer

import android.content.Intent

sealed class InstallState {

    object Idle : InstallState()

    object Installing : InstallState()

    /**
     * Defaults to STATUS_SUCCESS when no status is given.
     */
    data class Success(val saiAppInstallationStatus: InstallStatus = InstallStatus.STATUS_SUCCESS) : InstallState()

    data class Failure(val sessionId: Int, val saiAppInstallationStatus: InstallStatus) : InstallState() {

        /**
         * A dismissed prompt counts as aborted too.
         */
        val isAborted: Boolean
            get() = saiAppInstallationStatus == InstallStatus.STATUS_FAILURE_ABORTED || isDismissed

        val isDismissed: Boolean
            get() = saiAppInstallationStatus == InstallStatus.STATUS_FAILURE_DISMISSED

    }

    data class Finished(val result: InstallState, val isUiNotifiable: Boolean) : InstallState()

    object Verifying : InstallState()

    data class UserConfirmPending(
        val sessionId: Int,
        val confirmationIntent: Intent,
        val committedSessionProgress: Int
    ) : InstallState()

    data class UserConfirmed(val sessionId: Int) : InstallState()

    data class Created(val sessionId: Int) : InstallState()

    data class NeedsLegacyInstaller(
        val saiAppInstallationStatus: InstallStatus = InstallStatus.STATUS_FAILURE_SWITCH_TO_LEGACY_INSTALLER
    ) : InstallState()

    /**
     * Aborted or dismissed failures are excluded, whether bare or wrapped in Finished.
     */
    val isFailure: Boolean
        get() = (this is Finished && result is Failure && !result.isAborted) || (this is Failure && !isAborted)

    val isSuccess: Boolean
        get() = this is Finished && result is Success || this is Success

    val isLegacyInstallerNeeded: Boolean
        get() = this is Finished && result is NeedsLegacyInstaller

    /**
     * Branches are checked in order, so Finished wrapping an aborted Failure matches none and
     * yields UNKNOWN, while a bare aborted Failure gives CANCELLED.
     */
    val outcome: app.installer2.InstallStatus
        get() = when {
            isSuccess -> app.installer2.InstallStatus.SUCCESS
            this is Failure && (isAborted || isDismissed) -> app.installer2.InstallStatus.CANCELLED
            isFailure -> app.installer2.InstallStatus.FAILURE
            else -> app.installer2.InstallStatus.UNKNOWN
        }
}
