/*
 * Copies the split APK paths and package name unchanged into a session install request.
 */
package app.install.support

import app.install.request.SaiInstallRequest

/**
 * 将 SplitApkInfo 转换为 SaiInstallRequest
 */
internal fun SplitApkInfo.toSessionRequest(): SaiInstallRequest {
    return SaiInstallRequest(
        splitApkFilePaths = this.splitApkFilePaths, packageName = this.packageName
    )
}
