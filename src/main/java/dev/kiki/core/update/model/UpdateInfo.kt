/*
 * Describes a release on offer and decides whether it is newer than the installed app by comparing
 * version codes.
 */
package dev.kiki.core.update.model

import android.content.Context
import extensions.versionCodeSDKAware
import dev.kiki.core.update.UpdateType
import app.install.PackageInfoHelper

class UpdateInfo(
    val availableVersionCode: Long = -1,
    val updateType: UpdateType,
    val name: String,
    val description: String,
    val releaseNotes: List<String>,
    val availableVersionName: String,
    val downloadSize: Long,
) {
    fun isUpdateAvailable(context: Context): Boolean {
        val currentVersionCode = PackageInfoHelper.getPackageInfo(context).versionCodeSDKAware()
        // The comparison is strict, so an offered code equal to the installed one reports no
        // update.
        return availableVersionCode > currentVersionCode
    }
}
