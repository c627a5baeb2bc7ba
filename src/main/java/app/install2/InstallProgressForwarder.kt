/*
 * Forwards download progress from the AppDownloader held in ServiceRegistry into the current
 * installation model. Construction resolves that downloader at once and registers this object as
 * its observer, so the registry must already hold it. The model holder is looked up only on the
 * first progress callback.
 */
package app.install2

import app.download3.AppDownloader
import app.download3.ProgressListener
import app.installer2.InstallModelHolder
import di.ServiceRegistry

/**
 * Bridges OBB download progress to the installation model.
 */
class InstallProgressForwarder : ProgressListener {

    private val progressSourceLazy = lazy(ProgressDataSourceProvider())
    private val modelHolderLazy = lazy(SessionModelProvider())
    private val obbSourceLazy = lazy(ObbDataSourceProvider())

    init {
        // Reading the lazy value here forces the registry lookup during construction rather than
        // deferring it.
        val obbSource = getObbSource()
        obbSource.addObserver(this)
    }

    private fun getModelHolder(): InstallModelHolder = modelHolderLazy.value

    private fun getObbSource(): AppDownloader = obbSourceLazy.value

    override fun onProgress(progress: Int) {
        // Nothing is written when no installation model is active, and the value is passed through
        // without scaling.
        getModelHolder().getInstallationModel()?.progress = progress
    }

    private class ProgressDataSourceProvider : () -> SessionInstallTracker {
        override fun invoke(): SessionInstallTracker =
            ServiceRegistry.getServices()[SessionInstallTracker::class.java.name] as SessionInstallTracker
    }

    private class SessionModelProvider : () -> InstallModelHolder {
        override fun invoke(): InstallModelHolder =
            ServiceRegistry.getServices()[InstallModelHolder::class.java.name] as InstallModelHolder
    }

    private class ObbDataSourceProvider : () -> AppDownloader {
        override fun invoke(): AppDownloader =
            ServiceRegistry.getServices()[AppDownloader::class.java.name] as AppDownloader
    }
}
