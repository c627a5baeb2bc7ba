package app.install

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.core.content.ContextCompat
import app.install.action.InstallAction

/**
 * Launches the install service with the given action.
 *
 * @param context is the current context.
 * @param action is what action will run.
 * @param extra will be put it to `Intent`.
 * @param startAsForeground is false: `Context.startService` is used.
 */
fun start(
    context: Context,
    action: InstallAction,
    extra: Bundle? = null,
    startAsForeground: Boolean = false,
) {
    // Example: actionName "x" gives "dev.kiki.core.installer.service.InstallService.launcher.x".
    val startIntent = Intent(getLauncherAction(action)).apply {
        // An explicit component plus the own package keeps the intent inside this app.
        setComponent(ComponentName(context, "dev.kiki.core.installer.service.InstallService"))
        `package` = context.packageName
        extra?.let { putExtras(it) }
    }
    if (startAsForeground) {
        // A service started this way must call startForeground soon after, or the system stops the
        // app.
        ContextCompat.startForegroundService(context, startIntent)
    } else {
        context.startService(startIntent)
    }
}

private fun getLauncherAction(action: InstallAction) =
    "dev.kiki.core.installer.service.InstallService.launcher.${action.actionName}"
