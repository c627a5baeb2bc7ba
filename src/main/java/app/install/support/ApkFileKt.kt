/*
 * Resolves the current app's own installed APK file from its package manager record.
 */
package app.install.support

import android.content.Context
import java.io.File

internal fun getApkFile(context: Context): File? {
    val packageManager = context.applicationContext.packageManager
    return try {
        val applicationInfo = packageManager.getApplicationInfo(context.packageName, 0)
        File(applicationInfo.publicSourceDir)
    } catch (e: Exception) {
        // Any lookup failure gives null.
        null
    }
}
