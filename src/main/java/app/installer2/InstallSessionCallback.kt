/*
 * Gives empty defaults for the five PackageInstaller.SessionCallback methods, which the platform
 * class declares abstract; usable only from API 21, where PackageInstaller exists.
 */
package app.installer2

import android.content.pm.PackageInstaller
import android.os.Build
import androidx.annotation.RequiresApi

/**
 * A PackageInstaller.SessionCallback with empty bodies, so a subclass overrides only the events
 * it needs.
 */
@RequiresApi(Build.VERSION_CODES.LOLLIPOP)
abstract class InstallSessionCallback : PackageInstaller.SessionCallback() {
    override fun onCreated(sessionId: Int) {}

    override fun onBadgingChanged(sessionId: Int) {}

    override fun onActiveChanged(sessionId: Int, active: Boolean) {}

    override fun onProgressChanged(sessionId: Int, progress: Float) {}

    override fun onFinished(sessionId: Int, success: Boolean) {}
}
