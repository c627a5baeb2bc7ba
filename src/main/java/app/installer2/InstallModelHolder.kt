/*
 * Keeps the running install's model, taking a lock for every write; reads go through the volatile
 * field without locking.
 */
package app.installer2

import app.install.support.DownloadInfo
import installer.InstallationModel
import model.AppDownloaderModel

/**
 * Holds the one InstallationModel of the running install; null when no install is held.
 */
class InstallModelHolder {

    /**
     * Volatile, so getInstallationModel and isPending see the latest model from any thread without
     * taking the lock.
     */
    @Volatile
    var model: InstallationModel? = null
        private set

    fun getInstallationModel(): InstallationModel? = model

    /**
     * Replaces any model held before.
     */
    @Synchronized
    fun createModel(appDownloaderModel: AppDownloaderModel) {
        model = InstallationModel(appDownloaderModel)
    }

    /**
     * Applies the change to the held model; false when no model is held.
     */
    @Synchronized
    fun updateModel(update: InstallationModel.() -> Unit): Boolean {
        val current = model ?: return false
        // The change runs while the lock is held, so it cannot interleave with createModel or
        // clear.
        current.update()
        return true
    }

    @Synchronized
    fun clear() {
        model = null
    }

    /**
     * True while an install is held, from createModel until clear.
     */
    fun isPending(): Boolean = model != null

    companion object {
        /**
         * Builds the install model from the download description the server sent.
         */
        fun toModel(downloadInfo: DownloadInfo): AppDownloaderModel = AppDownloaderModel(downloadInfo)
    }
}
