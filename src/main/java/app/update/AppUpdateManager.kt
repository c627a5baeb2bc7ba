package app.update

import android.app.Activity
import android.content.Context
import app.progress.DownloadProgress
import di.ServiceRegistry
import androidx.lifecycle.ViewModelProvider
import app.install.StoreOwner
import app.install.viewmodel.AppInstallViewModel
import dev.kiki.core.UpdateManager
import dev.kiki.core.install.UpdateInfoException
import dev.kiki.core.install.UpdateStateListener
import dev.kiki.core.install.UpdateStatus
import dev.kiki.core.install.model.UpdateInfoResult
import dev.kiki.core.ui.UpdateActivity
import dev.kiki.core.update.UpdateInfoListener
import dev.kiki.core.update.model.UpdateInfo
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.isActive
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch
import app.ui.state.DownloadState
import network.Result
import usecase.UpdateStateUseCase
import app.mapper.UpdateMapper

/**
 * Default [UpdateManager] that relays update state and download progress
 * to the registered listeners.
 */
class AppUpdateManager() : UpdateManager {

    private val listeners = mutableListOf<UpdateStateListener>()
    /**
     * Each service is looked up on first use. If it is not registered under its class name, the
     * cast throws. updateRepository is used in init, so it must already be registered at
     * construction.
     */
    private val updateRepository by lazy {
        ServiceRegistry.getServices()[UpdateController::class.java.name] as UpdateController
    }

    private val configRepository by lazy {
        ServiceRegistry.getServices()[ConfigRepository::class.java.name] as ConfigRepository
    }


    private val lock = Any()
    private val stateUseCase by lazy {
        ServiceRegistry.getServices()[UpdateStateUseCase::class.java.name] as UpdateStateUseCase
    }

    private var scope = MainScope()

    /**
     * The launched blocks run on the main dispatcher after init returns, so hasNewVersion() is
     * called before collection starts.
     */
    init {
        launchConfigLoad()
        observeUpdateState()
        observeDownloadProgress()
        // Once per process: the shared install view model starts the install when a download
        // completes, with or without the update screen.
        ViewModelProvider(ServiceRegistry.getServices()[StoreOwner::class.java.name] as StoreOwner, ViewModelProvider.NewInstanceFactory())[AppInstallViewModel::class.java].observeInstallStatus()
        updateRepository.hasNewVersion()
    }

    /**
     * Load config in background.
     */
    private fun launchConfigLoad() {
        scope.launch { configRepository.load() }
    }

    /**
     * Notifies every registered listener while holding the lock.
     */
    private fun notifyListeners(block: (UpdateStateListener) -> Unit) {
        // The lock is held while callbacks run. They run over a copy of the list, so a listener
        // may register or unregister from inside a callback.
        synchronized(lock) { listeners.toList().forEach(block) }
    }

    /**
     * Relays update state changes and errors to the listeners.
     */
    private fun observeUpdateState() {
        scope.launch {
            stateUseCase.observe().collect(StatusFlowCollector(this@AppUpdateManager))
        }
    }

    /**
     * Observe download progress.
     */
    private fun observeDownloadProgress() {
        scope.launch {
            updateRepository.progressFlowView.collect(ProgressFlowCollector(this@AppUpdateManager))
        }
    }

    private class StatusFlowCollector(
        private val manager: AppUpdateManager,
    ) : FlowCollector<DownloadState> {
        override suspend fun emit(value: DownloadState) {
            // The status is always sent before any error code, so listeners see FAILED and then
            // the code.
            manager.notifyListeners { it.onUpdateStatusChanged(manager.toUpdateStatus(value)) }

            if (value.isError()) {
                // DOWNLOAD_FAILED maps to 10 and FAILED_STORAGE to 11. Any other error state
                // reports the installer's own code.
                val code = manager.toErrorCode(value, manager.stateUseCase.getInstallErrorCode())
                manager.notifyListeners { it.onUpdateErrorHappened(code) }
            }
        }
    }

    private class ProgressFlowCollector(
        private val manager: AppUpdateManager,
    ) : FlowCollector<DownloadProgress> {
        override suspend fun emit(value: DownloadProgress) {
            manager.notifyListeners { it.onDownloadProgressChanged(value.totalSize, value.downloadedSize) }
        }
    }

    /**
     * Maps a download state to the public update status.
     */
    private fun toUpdateStatus(state: DownloadState): UpdateStatus = when (state) {
        DownloadState.NONE -> UpdateStatus.NONE
        DownloadState.CHECKING -> UpdateStatus.CHECKING
        DownloadState.UP_TO_DATE -> UpdateStatus.UP_TO_DATE
        DownloadState.DOWNLOADING,
        DownloadState.PREPARING-> UpdateStatus.DOWNLOADING

        DownloadState.DOWNLOAD_FAILED,
        DownloadState.FAILED_STORAGE,
        DownloadState.INSTALL_FAILED-> UpdateStatus.FAILED

        DownloadState.CANCELED -> UpdateStatus.CANCELED
        DownloadState.DISMISS_IMMEDIATE_UPDATE -> UpdateStatus.CANCELED_IMMEDIATE_UPDATE
        DownloadState.DOWNLOAD_COMPLETED -> UpdateStatus.DOWNLOADED
        DownloadState.INSTALLING -> UpdateStatus.INSTALLING
        DownloadState.INSTALLED -> UpdateStatus.INSTALLED
    }

    /**
     * Map error → code, falling back to the install error code.
     */
    private fun toErrorCode(state: DownloadState, installCode: Int): Int = when (state) {
        DownloadState.DOWNLOAD_FAILED -> DOWNLOAD_FAILED_ERROR_CODE
        DownloadState.FAILED_STORAGE -> STORAGE_FAILED_ERROR_CODE
        else -> installCode
    }

    /**
     * After cancelUpdateFlow, a new scope with both observers started again.
     */
    private fun resumeScope() {
        if (scope.isActive) return
        scope = MainScope()
        observeUpdateState()
        observeDownloadProgress()
    }

    /**
     * Check update info.
     */
    override fun checkUpdateInfoStatus(
        updateInfoListener: UpdateInfoListener,
    ) {
        resumeScope()
        scope.launch {
            when (val result = updateRepository.fetchLatestVersion()) {
                is Result.Success -> updateInfoListener.onSuccess(UpdateMapper.toUpdateInfo(result.value))
                is Result.Failure -> updateInfoListener.onFailure(UpdateMapper.toUpdateInfoException(result.error))
            }
        }
    }

    /**
     * Start update flow.
     */
    override fun startUpdateFlow(
        context: Context,
        updateInfo: UpdateInfo,
        shouldHideUi: Boolean?,
    ) {
        // A null shouldHideUi counts as showing the UI. Only an explicit true takes the silent
        // path, which restarts only when an update is available.
        if (context is Activity && context.isFinishing) return
        resumeScope()

        if (shouldHideUi == true) {
            if (updateInfo.isUpdateAvailable(context)) {
                scope.launch { updateRepository.restart() }
            }
        } else {
            context.startActivity(UpdateActivity.createIntent(context))
        }
    }

    /**
     * Start update flow, fetching the update info first when no UI is shown.
     */
    override fun startUpdateFlow(
        context: Context,
        shouldHideUi: Boolean?,
    ) {
        // This overload checks for a finishing activity only on the UI branch. On the silent path
        // the check runs in UpdateInfoListenerImpl.onSuccess, once the fetched info arrives.
        if (shouldHideUi == true) {
            checkUpdateInfoStatus(UpdateInfoListenerImpl(context, this))
        } else {
            if (context is Activity && context.isFinishing) return
            resumeScope()
            context.startActivity(UpdateActivity.createIntent(context))
        }
    }

    private class UpdateInfoListenerImpl(
        private val context: Context,
        private val manager: AppUpdateManager,
    ) : UpdateInfoListener {
        override fun onSuccess(value: UpdateInfo) {
            // Returns before notifying, so listeners get no success result for a finishing
            // activity. onFailure has no such check and always notifies.
            if (context is Activity && context.isFinishing) return
            manager.notifyListeners { it.onGetUpdateInfo(UpdateInfoResult.Success(value)) }
            if (value.isUpdateAvailable(context)) {
                manager.scope.launch { manager.updateRepository.restart() }
            }
        }

        override fun onFailure(cause: UpdateInfoException) {
            manager.notifyListeners { it.onGetUpdateInfo(UpdateInfoResult.Failure(cause)) }
        }
    }

    /**
     * Listener registration.
     */
    override fun registerListener(updateStateListener: UpdateStateListener) {
        // Duplicates are allowed. unregisterListener removes only one occurrence.
        synchronized(lock) { listeners.add(updateStateListener) }
    }

    override fun unregisterListener(updateStateListener: UpdateStateListener) {
        synchronized(lock) { listeners.remove(updateStateListener) }
    }

    /**
     * Cancel update flow.
     */
    override fun cancelUpdateFlow() {
        // Both observers stop. The next check or update flow takes a new scope (resumeScope).
        scope.cancel()
        notifyListeners { it.onUpdateStatusChanged(UpdateStatus.CANCELED) }
    }

    /**
     * Share link.
     */
    override val shareLink: String get() = configRepository.shareLink

    private companion object {
        private const val DOWNLOAD_FAILED_ERROR_CODE = 10
        private const val STORAGE_FAILED_ERROR_CODE = 11
    }
}
