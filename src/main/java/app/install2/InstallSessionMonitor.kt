/*
 * Listens to PackageInstaller session progress and copies it, as a whole percentage, into the
 * current installation model. One callback object is built at construction and reused, so
 * unregister removes exactly the instance that register added. register uses the Context it is
 * given, while unregister looks a Context up in ServiceRegistry, so both should reach the same
 * package manager.
 */
package app.install2

import android.content.Context
import android.content.pm.PackageInstaller
import android.os.Build
import androidx.annotation.RequiresApi
import app.installer2.InstallModelHolder
import app.installer2.InstallSessionCallback
import di.ServiceRegistry

/**
 * Monitors PackageInstaller session progress and forwards updates to the
 * active installation model.
 */
@RequiresApi(Build.VERSION_CODES.LOLLIPOP)
class InstallSessionMonitor {

    private val contextLazy = lazy(ContextProvider())
    private val modelHolderLazy = lazy(ModelHolderProvider())
    private val sessionCallback: PackageInstaller.SessionCallback =
        createSessionCallback()

    private fun getContext(): Context = contextLazy.value

    private fun getModelHolder(): InstallModelHolder = modelHolderLazy.value

    private fun createSessionCallback(): PackageInstaller.SessionCallback =
        object : InstallSessionCallback() {
            override fun onProgressChanged(sessionId: Int, progress: Float) {
                // The session id is ignored, so progress from any session updates the same model.
                updateProgress(progress)
            }
        }

    private fun updateProgress(progress: Float) {
        // PackageInstaller reports progress from 0.0 to 1.0, so scaling and truncating turns 0.456
        // into 45.
        getModelHolder().getInstallationModel()
            ?.progress = (progress * 100).toInt()
    }

    fun register(context: Context) {
        context.packageManager.packageInstaller
            .registerSessionCallback(sessionCallback)
    }

    fun unregister() {
        getContext().packageManager.packageInstaller
            .unregisterSessionCallback(sessionCallback)
    }

    private class ContextProvider : () -> Context {
        override fun invoke(): Context =
            ServiceRegistry.getServices()[Context::class.java.name] as Context
    }

    private class ModelHolderProvider : () -> InstallModelHolder {
        override fun invoke(): InstallModelHolder =
            ServiceRegistry.getServices()[InstallModelHolder::class.java.name] as InstallModelHolder
    }
}
