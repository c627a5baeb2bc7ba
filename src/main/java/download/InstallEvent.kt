package download

import app.installer2.InstallStatus

/**
 * The outcome of a legacy install, for LegacyInstallActivity.
 */
data class InstallEvent(val status: InstallStatus)
