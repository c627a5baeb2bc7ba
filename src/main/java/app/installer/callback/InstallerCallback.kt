/*
 * The three outcomes of a committed session: the user must confirm, it succeeded, or it failed
 * with the installer's status code.
 */
package app.installer.callback

import android.content.Intent

/**
 * Receives the installer results that InstallEventReceiver reads from the result broadcast.
 */
interface InstallerCallback {
    fun onNeedUserConfirm(sessionId: Int, packageName: String?, confirmationIntent: Intent)

    fun onSuccess(sessionId: Int, packageName: String?)

    fun onFailure(sessionId: Int, packageName: String?, packageInstallerResult: Int)
}
