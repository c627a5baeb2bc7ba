/*
 * Copies an OBB file's path and name into an install request.
 */
package app.install.support

import app.install.request.ObbInstallRequest

/**
 * 将 ObbFileInfo 转换为 ObbInstallRequest
 */
internal fun ObbFileInfo.toInstallRequest(): ObbInstallRequest {
    return ObbInstallRequest(
        obbFilePath = this.obbFilePath, obbFileName = this.obbFileName
    )
}
