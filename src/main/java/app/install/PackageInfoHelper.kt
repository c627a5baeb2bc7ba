/*
 * Reads this app's own PackageInfo with no flags, and derives the version code from it as a Long.
 */
package app.install

import android.content.Context
import android.content.pm.PackageInfo
import extensions.versionCodeSDKAware

object PackageInfoHelper {
    fun getPackageInfo(context: Context): PackageInfo =
        context.packageManager.getPackageInfo(context.packageName, 0)

    fun getVersionCode(context: Context): Long = getPackageInfo(context).versionCodeSDKAware()
}
