/*
 * Outcome reported for one installer session: success, failure with the platform result code, or a
 * pending user confirmation carrying the intent to launch; packageName may be null.
 */
package installer

import android.content.Intent

sealed class InstallerResult {
    data class Success(val sessionId: Int, val packageName: String?) : InstallerResult()
    data class Failure(
        val sessionId: Int,
        val packageName: String?,
        val packageInstallerResult: Int
    ) : InstallerResult()

    data class NeedUserConfirm(
        val sessionId: Int,
        val packageName: String?,
        val confirmationIntent: Intent
    ) : InstallerResult()
}
