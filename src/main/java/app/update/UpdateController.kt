/*
 * Drives an app update download: it looks up its services lazily from ServiceRegistry, turns a
 * DownloadInfo (passed in or fetched from the cache) into a DownloadBatch, and reacts to the
 * download controller's listener callbacks. processResponse publishes Idle first. It then either
 * verifies files already on disk and reports completion, or starts the batch download. When all
 * parts finish, a diff part is patched into the full file, and a failed patch triggers a fresh
 * download. Every status change goes through updateStatus, which hands it to UpdateStateUseCase
 * and then emits it on statusFlow, while progress callbacks go to progressFlow.
 */
package app.update

import android.content.Context
import app.download.DownloadController
import app.download.listener.DownloadListener
import app.download.model.CancelledState
import app.download.model.CompletedState
import app.download.model.DownloadBatch
import app.download.model.DownloadPart
import app.download.model.DownloadStatus
import app.download.model.DownloadingState
import app.download.model.FailedState
import app.download.model.FinishedState
import app.download.model.Idle
import app.download.model.StoppedState
import app.download.storage.TempFileType
import app.download2.DownloadFileManager
import app.install.PackageInfoHelper
import app.install.support.DownloadInfo
import app.obb.download.ObbFileManager
import app.prefs.AppTokenReader
import app.progress.DownloadProgress
import app.storage.AppFileStorage
import app.storage.AppFileStorageSecondary
import app.storage.ObbFileStorage
import app.installer2.InstallModelHolder
import di.ServiceRegistry
import status.ApplicationStatusLocalDataSource
import usecase.UpdateStateUseCase
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import model.AppDownloaderModel
import network.getOrNull
import network.isSuccess
import patch.apply.applyPatch
import extensions.orTrue

class UpdateController {
    /**
     * Each lazy looks up the registry by class name on first access and casts the result, so a
     * missing entry throws at that first use rather than at construction.
     */
    private val contextLazy: Lazy<Context> = lazy { ServiceRegistry.getServices()[Context::class.java.name] as Context }
    private val fileSystemHelperLazy: Lazy<ObbFileManager> = lazy { ServiceRegistry.getServices()[ObbFileManager::class.java.name] as ObbFileManager }
    private val updateStateUseCaseLazy: Lazy<UpdateStateUseCase> = lazy { ServiceRegistry.getServices()[UpdateStateUseCase::class.java.name] as UpdateStateUseCase }
    private val appStatusDataSourceLazy: Lazy<ApplicationStatusLocalDataSource> = lazy { ServiceRegistry.getServices()[ApplicationStatusLocalDataSource::class.java.name] as ApplicationStatusLocalDataSource }
    private val storageManagerLazy: Lazy<DownloadFileManager> = lazy { ServiceRegistry.getServices()[DownloadFileManager::class.java.name] as DownloadFileManager }
    private val downloaderLazy: Lazy<DownloadController> = lazy { ServiceRegistry.getServices()[DownloadController::class.java.name] as DownloadController }
    private val appTokenReaderLazy: Lazy<AppTokenReader> = lazy { ServiceRegistry.getServices()[AppTokenReader::class.java.name] as AppTokenReader }

    private val context: Context by contextLazy
    private val fileSystemHelper: ObbFileManager by fileSystemHelperLazy
    private val updateStateUseCase: UpdateStateUseCase by updateStateUseCaseLazy
    private val appStatusDataSource: ApplicationStatusLocalDataSource by appStatusDataSourceLazy
    private val storageManager: DownloadFileManager by storageManagerLazy
    private val downloader: DownloadController by downloaderLazy
    private val cache: UpdateCache by lazy { ServiceRegistry.getServices()[UpdateCache::class.java.name] as UpdateCache }
    private val appTokenReader: AppTokenReader by appTokenReaderLazy

    /**
     * With no replay or buffer, emit suspends until current subscribers take the value, and values
     * emitted with no subscriber are dropped.
     */
    private val progressFlow = MutableSharedFlow<DownloadProgress>()
    val progressFlowView: Flow<DownloadProgress> = progressFlow
    private val statusFlow = MutableSharedFlow<DownloadStatus>()
    val statusFlowView: Flow<DownloadStatus> = statusFlow
    private var installModel: AppDownloaderModel? = null
    /**
     * Only the listener callbacks below write this flag; outside code can only read it.
     */
    var isDownloading: Boolean = false
        private set

    /**
     * Accessing downloader here forces its lazy lookup, so constructing this class needs
     * DownloadController already in the registry.
     */
    init {
        downloader.setDownloadListener(createDownloadListener())
    }

    /**
     * verifyDownload decides the path: if it returns true, no download is started and completion
     * is reported right away.
     */
    private suspend fun handleDownloadInfo(downloadInfo: DownloadInfo) {
        // installModel is set before any download starts, so it reflects the latest info even if
        // the download later fails.
        installModel = InstallModelHolder.toModel(downloadInfo)
        val downloadComponent = DownloadBatch.createBatch(context, downloadInfo)
        val isDownloaded = fileSystemHelper.verifyDownload(downloadInfo)
        if (isDownloaded) {
            completeComponent(downloadComponent)
        } else {
            startComponent(downloadComponent)
        }
    }

    private suspend fun startComponent(downloadComponent: DownloadBatch) {
        downloader.startDownload(downloadComponent)
    }

    /**
     * Shared end step for batches that need no patching; the patch path repeats the same two calls
     * after a successful patch.
     */
    private suspend fun completeComponent(downloadComponent: DownloadBatch) {
        fileSystemHelper.verifyComponentFiles(downloadComponent)
        updateStatus(CompletedState)
    }

    /**
     * The patch path needs a non-null single part that is not a full download; any other batch is
     * verified and completed directly.
     */
    private suspend fun handleComponent(downloadComponent: DownloadBatch) {
        val diffPart = downloadComponent.singlePart
        if (diffPart?.isFullDownload().orTrue()) {
            completeComponent(downloadComponent)
        } else {
            applyDiffPatch(requireNotNull(diffPart), downloadComponent)
        }
    }

    /**
     * Both files come from the part's own storage behaviour: the downloaded patch is read from the
     * patch temp file and written into the internal temp file, checked against downloadHash.
     */
    private suspend fun applyDiffPatch(diffPart: DownloadPart, downloadComponent: DownloadBatch) {
        val patchFile = diffPart.storageBehaviour.getTempDownloadFile(
            context,
            TempFileType.INTERNAL_PATCH_TEMP
        )
        val outputFile = diffPart.storageBehaviour.getTempDownloadFile(
            context,
            TempFileType.INTERNAL_TEMP
        )
        val diffResult = applyPatch(context, patchFile, outputFile, diffPart.downloadHash)
        // On a failed patch, the patch file is deleted and every part is reset before restarting,
        // so the batch downloads again from scratch instead of reusing the bad patch.
        if (!diffResult.isSuccessOrIgnored()) {
            patchFile.delete()
            downloadComponent.resetAll()
            startComponent(downloadComponent)
            return
        }
        fileSystemHelper.verifyComponentFiles(downloadComponent)
        updateStatus(CompletedState)
    }

    /**
     * The true flag is passed for all three storages, which are cleared in the order secondary
     * app, app, OBB.
     */
    private fun clearStorages() {
        storageManager.clearStorage(AppFileStorageSecondary(), true)
        storageManager.clearStorage(AppFileStorage(), true)
        storageManager.clearStorage(ObbFileStorage(), true)
    }

    private fun createDownloadListener() = object : DownloadListener {

        // isDownloading stays true until a later callback other than onProgress resets it.
        override suspend fun onDownloadStarted() {
            isDownloading = true
            updateStatus(DownloadingState)

        }

        override suspend fun onCancelled() {
            isDownloading = false
            updateStatus(CancelledState)
        }

        override suspend fun onDownloadFailed(downloadComponent: DownloadBatch) {
            isDownloading = false
            updateStatus(if (downloadComponent.hasStorageFailure) FinishedState else StoppedState)
        }

        // The status is published before handleComponent, which may then publish CompletedState or
        // restart the download.
        override suspend fun onAllPartsCompleted(downloadComponent: DownloadBatch) {
            isDownloading = false
            updateStatus(FailedState)
            handleComponent(downloadComponent)
        }

        // Progress only goes to progressFlow; it changes neither isDownloading nor the stored
        // status.
        override suspend fun onProgress(downloadComponent: DownloadBatch) {
            progressFlow.emit(
                DownloadProgress(
                    downloadComponent.totalSize,
                    downloadComponent.percent,
                    downloadComponent.downloadedSize
                )
            )
        }
    }

    /**
     * The app token is read again on every call rather than cached here.
     */
    suspend fun fetchLatestVersion() = cache.fetchVersion(appTokenReader.getAppToken())

    /**
     * The use case is updated before the flow emits, and this call suspends until statusFlow
     * subscribers take the value.
     */
    suspend fun updateStatus(newStatus: DownloadStatus) {
        updateStateUseCase.updateState(newStatus)
        statusFlow.emit(newStatus)
    }

    suspend fun refreshUpdateState() {
        updateStateUseCase.refresh()
    }

    /**
     * Example: with a null argument and a failed cache fetch, subscribers see Idle and then
     * StoppedState, and installModel keeps its previous value.
     */
    suspend fun processResponse(downloadInfoResponse: DownloadInfo?) {
        updateStatus(Idle)
        if (downloadInfoResponse != null) {
            handleDownloadInfo(downloadInfoResponse)
        } else {
            val result = cache.fetchLatest(appTokenReader.getAppToken())
            if (result.isSuccess()) {
                handleDownloadInfo(requireNotNull(result.getOrNull()))
            } else {
                updateStatus(StoppedState)
            }
        }
    }

    /**
     * Any DownloadInfo given earlier is discarded, and the latest info is always fetched from the
     * cache.
     */
    suspend fun restart() {
        processResponse(null)
    }

    /**
     * CancelledState is published before the downloader is asked to cancel.
     */
    suspend fun cancel() {
        updateStatus(CancelledState)
        downloader.cancel()
    }

    fun getInstallModel(): AppDownloaderModel? {
        return installModel
    }

    /**
     * Example: if the stored version is 41 and the installed version is 42, the three storages are
     * cleared, 42 is stored and the call returns true. A second call then returns false, so only
     * the first call after an upgrade clears files.
     */
    fun hasNewVersion(): Boolean {
        val currentVersion = PackageInfoHelper.getVersionCode(context)
        val storedVersion = appStatusDataSource.getStoredVersion()
        if (currentVersion == storedVersion) {
            return false
        }
        // The installed version changed: clear the stored files and remember the new version
        clearStorages()
        appStatusDataSource.setStoredVersion(currentVersion)
        return true
    }

}
