/*
 * Turns one installer result broadcast into one callback call. setCallback must run before the
 * broadcast arrives, or the result is dropped.
 */
package app.installer.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import app.installer.callback.InstallerCallback

/**
 * Receives the "action.ACTION_INSTALLER_EVENT" broadcast that a committed session sends with
 * PackageInstaller's status extras, and passes the result to the callback.
 */
class InstallEventReceiver : BroadcastReceiver() {

    private var callback: InstallerCallback? = null

    fun setCallback(callback: InstallerCallback) {
        this.callback = callback
    }

    override fun onReceive(context: Context, intent: Intent) {
        // A broadcast without a status counts as a generic failure.
        val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
        // -1 when the broadcast carries no session id.
        val sessionId = intent.getIntExtra(PackageInstaller.EXTRA_SESSION_ID, -1)
        val packageName = intent.getStringExtra(PackageInstaller.EXTRA_PACKAGE_NAME)

        when (status) {
            // The system needs the user to confirm; the intent in EXTRA_INTENT opens that screen.
            PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                @Suppress("DEPRECATION")
                val confirmationIntent = intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
                if (confirmationIntent != null) {
                    callback?.onNeedUserConfirm(sessionId, packageName, confirmationIntent)
                } else {
                    // With no confirmation intent there is nothing to show, so it counts as a
                    // failure that carries the pending-user-action status.
                    callback?.onFailure(sessionId, packageName, status)
                }
            }

            PackageInstaller.STATUS_SUCCESS -> callback?.onSuccess(sessionId, packageName)

            else -> callback?.onFailure(sessionId, packageName, status)
        }
    }
}
