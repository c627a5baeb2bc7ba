/*
 * A serializable install description built from the server's DownloadInfo. Its install mode can
 * switch the install to the legacy path while the data stays equal.
 */
package model

import app.install.support.AdditionalFileInfo
import app.install.support.DownloadInfo
import java.io.Serializable

/**
 * What the installer needs to know of one downloaded update. Serializable, because it travels to
 * the install service and the legacy install screen in extras.
 *
 * @property isAvailable the update comes with OBB files
 * @property additionalFiles the OBB files
 * @property apkFiles names of the split APKs; null or empty for a single APK
 * @property isSaiCapable the package is a split set, so only a session install can install it and a
 * failed session has no legacy fallback
 */
data class AppDownloaderModel(
    val isAvailable: Boolean,
    val additionalFiles: List<AdditionalFileInfo>?,
    val apkFiles: List<String>?,
    val isSaiCapable: Boolean,
) : Serializable {

    /**
     * hasAdditionalFiles becomes isAvailable and isSplit becomes isSaiCapable; only the split APK
     * names are kept, not their URLs or hashes.
     */
    constructor(downloadInfo: DownloadInfo) : this(
        isAvailable = downloadInfo.hasAdditionalFiles,
        additionalFiles = downloadInfo.additionalFiles,
        apkFiles = downloadInfo.splitFiles?.map { it.name },
        isSaiCapable = downloadInfo.isSplit,
    )

    /**
     * Kept out of equals and hashCode, so switching the mode keeps the model's identity.
     */
    private var installMode: InstallMode = InstallMode.DEFAULT

    /**
     * False once the model was switched to the legacy installer.
     */
    val isSaiPreferred: Boolean get() = installMode != InstallMode.LEGACY

    /**
     * The mode is a non-transient field, so it travels with the model through Serializable extras.
     */
    fun setInstallMode(installMode: InstallMode) {
        this.installMode = installMode
    }

    /**
     * The model describes an update of the installed app (it is built from the server's update).
     */
    fun hasUpdate(): Boolean = true

    /**
     * The package can only be installed through a session.
     */
    fun isForced(): Boolean = isSaiCapable

    /**
     * Needs both the flag and a non-empty list: isAvailable true with an empty list gives false.
     */
    fun requiresObb(): Boolean = isAvailable && !additionalFiles.isNullOrEmpty()
}
