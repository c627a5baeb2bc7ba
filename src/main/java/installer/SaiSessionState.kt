/*
 * A sealed set of installer session events, so a when over them must handle every case. Created
 * and idle events carry only ids, the unknown event a success flag, the confirmation event the
 * intent to show the user, and the status event the installer's status code.
 */
package installer

import android.content.Intent

/**
 * A session event from PackageInstaller, from its SessionCallback or from the installer result
 * broadcast; packageName may be null.
 */
sealed class SaiSessionState {
    data class SessionCreatedEvent(val sessionId: Int, val packageName: String?) : SaiSessionState()

    data class SessionUnknownEvent(
        val sessionId: Int,
        val packageName: String?,
        val isSuccess: Boolean
    ) : SaiSessionState()

    data class SessionConfirmationEvent(
        val sessionId: Int,
        val packageName: String?,
        val confirmationIntent: Intent
    ) : SaiSessionState()

    data class SessionStatusEvent(
        val sessionId: Int,
        val packageName: String?,
        val statusCode: Int
    ) : SaiSessionState()

    data class SessionIdleEvent(val sessionId: Int, val packageName: String?) : SaiSessionState()
}
