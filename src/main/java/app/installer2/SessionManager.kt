/*
 * Works with this app's PackageInstaller to check, look up and abandon install sessions. It uses a
 * Context that is taken lazily from the ServiceRegistry.
 */
package app.installer2

import android.content.Context
import android.os.Build
import androidx.annotation.RequiresApi
import di.ServiceRegistry

class SessionManager {
    private val contextLazy by lazy { ServiceRegistry.getServices()[Context::class.java.name] as Context }

    private fun getContext(): Context {
        return contextLazy
    }

    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    fun abandonOwnSessions(): Boolean {
        // Returns false if listing or abandoning any session throws.
        return runCatching {
            getContext().packageManager.packageInstaller.apply {
                // Abandons only sessions whose appPackageName equals this app's own package name.
                mySessions.filter { it.appPackageName == getContext().packageName }.forEach { session ->
                    abandonSession(session.sessionId)
                }
            }
        }.isSuccess
    }

    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    fun getSessionPackageName(sessionId: Int): String? {
        // An unknown session id, or any failure, gives null.
        return runCatching {
            getContext().packageManager.packageInstaller.getSessionInfo(sessionId)
        }.getOrNull()?.appPackageName
    }

    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    fun resolvePackageName(packageName: String?, sessionId: Int): String? {
        // A null or blank name falls back to the package name stored in the session.
        return if (packageName.isNullOrBlank()) getSessionPackageName(sessionId) else packageName
    }

    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    fun hasSession(sessionId: Int): Boolean {
        // Only sessions in mySessions are checked.
        return getContext().packageManager.packageInstaller.mySessions.any { it.sessionId == sessionId }
    }
}
