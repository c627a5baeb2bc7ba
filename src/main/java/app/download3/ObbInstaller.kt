package app.download3

import di.ServiceRegistry
import model.AppDownloaderModel
import app.install.support.AdditionalFileInfo

/**
 * ObbInstaller handles the installation of OBB files.
 * It checks the app's additional file info and moves the associated downloaded obb files.
 *
 * @constructor Creates an instance of ObbInstaller.
 */
class ObbInstaller {
    /**
     * Data source used to move the downloaded obb files, taken from the [ServiceRegistry].
     */
    private val dataSource by lazy {
        // Looked up lazily on first download, so the registry only has to hold the entry by then;
        // the cast throws if the key is absent or maps to another type.
        ServiceRegistry.getServices()[AppDownloader::class.java.name] as AppDownloader
    }

    /**
     * Moves the downloaded obb files described by the given additional file info into place.
     *
     * @param appAdditionalFileDownloadInfoList List of additional file info.
     * @return True if the obb files were moved successfully, false otherwise.
     */
    private suspend fun moveFiles(appAdditionalFileDownloadInfoList: List<AdditionalFileInfo>): Boolean {
        return dataSource.moveEntities(appAdditionalFileDownloadInfoList)
    }

    /**
     * Installs the obb files associated with the given app.
     *
     * @param appDownloaderModel The app containing associated obb files.
     * @return STATUS_SUCCESS if the obb files were installed successfully, STATUS_FAILURE otherwise.
     */
    suspend fun installObbFiles(appDownloaderModel: AppDownloaderModel): InstallResult {
        val appAdditionalFileDownloadInfoList = appDownloaderModel.additionalFiles

        // A null or empty list is reported as failure rather than as success with nothing to do.
        if (appAdditionalFileDownloadInfoList.isNullOrEmpty())
            return InstallResult.STATUS_FAILURE

        // The move result alone decides the outcome; no further step follows it here.
        return if (!moveFiles(appAdditionalFileDownloadInfoList)) {
            InstallResult.STATUS_FAILURE
        } else {
            InstallResult.STATUS_SUCCESS
        }
    }
}
