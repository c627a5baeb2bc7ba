/*
 * Starts session progress monitoring during construction when the registry's SdkVersionChecker
 * reports API 21 or later, and stops it on release.
 */
package app.install2

import android.content.Context
import android.os.Build
import androidx.annotation.RequiresApi
import app.install.SdkVersionChecker
import app.installer2.InstallModelHolder
import di.ServiceRegistry

internal class SessionInstallTracker {
    private val modelHolderLazy = lazy(InstallModelProvider())
    /**
     * Stays null below API 21, which makes release do nothing there.
     */
    private var monitor: InstallSessionMonitor? = null

    init {
        val services = ServiceRegistry.getServices()
        val buildInfo = services[SdkVersionChecker::class.java.name] as SdkVersionChecker
        if (buildInfo.isAtLeastSdk(Build.VERSION_CODES.LOLLIPOP)) {
            monitor = InstallSessionMonitor()
            // Registration uses the registry Context, which is the same one InstallSessionMonitor
            // later looks up to unregister.
            val context = ServiceRegistry.getServices()[Context::class.java.name] as Context
            registerMonitor(context)
        }
    }

    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    private fun registerMonitor(context: Context) {
        monitor?.register(context)
    }

    fun release() {
        // Checks the platform version directly rather than through the registry checker, and the
        // null-safe call still skips unregistering when no monitor was created.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            monitor?.unregister()
        }
    }

    private class InstallModelProvider : () -> InstallModelHolder {
        override fun invoke(): InstallModelHolder =
            ServiceRegistry.getServices()[InstallModelHolder::class.java.name] as InstallModelHolder
    }
}
