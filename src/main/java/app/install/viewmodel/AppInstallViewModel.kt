/*
 * Drives app installation for a screen. It watches the update controller's status flow and, when a
 * download completes, either starts the install service directly or posts the model as a legacy
 * install event for the UI. Install results passed to handleStatus update the shared update state,
 * and confirmation intents become activity launch requests. currentModel keeps the last model
 * started, so retryInstall can reuse it. Dependencies are looked up in the service registry on
 * first use, so the registry must hold them before then.
 */
package app.install.viewmodel

import android.content.Context
import android.content.Intent
import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.download.model.CompletedState
import app.download3.ObbInstaller
import app.install.SdkVersionChecker
import app.install.GlobalDispatchers
import app.install.SingleLiveEvent
import app.installer2.InstallStatus
import app.installer2.SessionInstaller
import app.update.UpdateController
import dev.kiki.core.installer.service.InstallService
import di.ServiceRegistry
import kotlinx.coroutines.launch
import model.ActivityLaunchRequest
import model.AppDownloaderModel
import model.InstallMode
import usecase.UpdateStateUseCase

class AppInstallViewModel : ViewModel() {
    // Dependencies are resolved lazily from the registry by class name.
    private val context: Context by lazy {
        // The cast runs on first access, not at construction, so a missing or wrongly typed
        // registry entry throws only when this property is first read.
        ServiceRegistry.getServices()[Context::class.java.name] as Context
    }
    private val buildInfo: SdkVersionChecker by lazy {
        ServiceRegistry.getServices()[SdkVersionChecker::class.java.name] as SdkVersionChecker
    }
    private val installRepository: SessionInstaller by lazy {
        ServiceRegistry.getServices()[SessionInstaller::class.java.name] as SessionInstaller
    }
    private val dispatchers: GlobalDispatchers by lazy {
        ServiceRegistry.getServices()[GlobalDispatchers::class.java.name] as GlobalDispatchers
    }

    private val mutableLegacyInstall = SingleLiveEvent<AppDownloaderModel>()
    val legacyInstall: LiveData<AppDownloaderModel> = mutableLegacyInstall
    private val mutableMessage = SingleLiveEvent<Any>()
    private val message: LiveData<Any> = mutableMessage
    private val mutableCancelEvent = SingleLiveEvent<Unit>()
    private val cancelEvent: LiveData<Unit> = mutableCancelEvent
    private val mutableConfirmation = SingleLiveEvent<ActivityLaunchRequest>()
    val confirmation: LiveData<ActivityLaunchRequest> = mutableConfirmation
    /**
     * Set only by startInstall. While it is null, retryInstall does nothing and requireModel
     * throws.
     */
    private var currentModel: AppDownloaderModel? = null

    private val updateStateUseCase: UpdateStateUseCase by lazy {
        ServiceRegistry.getServices()[UpdateStateUseCase::class.java.name] as UpdateStateUseCase
    }

    private var statusText: String = ""
    private var autoInstall: Boolean = true

    private val updateRepository: UpdateController by lazy {
        ServiceRegistry.getServices()[UpdateController::class.java.name] as UpdateController
    }
    private val obbRepository: ObbInstaller by lazy {
        ServiceRegistry.getServices()[ObbInstaller::class.java.name] as ObbInstaller
    }

    private fun requireModel(): AppDownloaderModel {
        return currentModel ?: throw IllegalArgumentException("Required value was null.")
    }


    private fun startInstall(appDownloaderModel: AppDownloaderModel) {
        currentModel = appDownloaderModel
        // updateState runs in a separate coroutine, so it may finish after the routing below has
        // already chosen a path.
        viewModelScope.launch {
            updateStateUseCase.updateState()
        }

        if (shouldInstallDirectly(requireModel())) {
            launchInstallService(requireModel())
        } else {
            // Any active session is aborted before the legacy path is used.
            installRepository.abort()
            mutableLegacyInstall.postValue(requireModel())
        }
    }

    private fun shouldInstallDirectly(appDownloaderModel: AppDownloaderModel): Boolean {
        // An active session wins over every other flag and also switches the model to legacy mode.
        // For example, a forced update goes legacy while a session is active.
        if (installRepository.isSessionActive()) {
            appDownloaderModel.setInstallMode(InstallMode.LEGACY)
            return false
        }

        // With no active session, the install is direct if the model has an update, is forced, or
        // needs OBB files and SAI is supported. A model that matches none of these goes to the
        // legacy event.
        return appDownloaderModel.hasUpdate() ||
                appDownloaderModel.isForced() ||
                (installRepository.isSaiSupported() && appDownloaderModel.requiresObb())
    }

    private fun launchInstallService(appToInstall: AppDownloaderModel) {
        InstallService.startInstall(context, appToInstall)
    }

    fun observeInstallStatus() {
        viewModelScope.launch {
            // Each call launches another collector that runs until the ViewModel is cleared, so
            // calling this twice makes every completed download start the install twice. Only
            // CompletedState acts, and a null installModel is ignored.
            updateRepository.statusFlowView.collect { status ->
                if (status == CompletedState) {
                    updateRepository.getInstallModel()?.let {
                        startInstall(it)
                    }
                }
            }
        }
    }

    /**
     * CANCELLED and UNKNOWN are checked before isSuccess and isFailure, so they take priority. A
     * status that matches no branch changes nothing.
     */
    fun handleStatus(installStatus: InstallStatus) {
        viewModelScope.launch {
            when {
                installStatus == InstallStatus.CANCELLED -> {
                    updateRepository.refreshUpdateState()
                    updateStateUseCase.resetState()
                }

                installStatus == InstallStatus.UNKNOWN -> {
                    mutableLegacyInstall.reset()
                }

                installStatus.isSuccess -> {
                    updateStateUseCase.onSuccess()
                }

                installStatus.isFailure -> {
                    updateStateUseCase.onFailure(installStatus.statusCode)
                }
            }
        }
    }

    fun requestConfirmation(confirmationIntent: Intent) {
        // These extras mark the request as not from an unknown source and name this app's package
        // as the installer.
        confirmationIntent.putExtra("android.intent.extra.NOT_UNKNOWN_SOURCE", true)
        confirmationIntent.putExtra("android.intent.extra.INSTALLER_PACKAGE_NAME", context.packageName)
        val request = ActivityLaunchRequest(confirmationIntent, REQUEST_INSTALL_CONFIRMATION)
        viewModelScope.launch {
            updateStateUseCase.updateState()
        }
        // The value is set directly rather than posted, so this method must be called on the main
        // thread.
        mutableConfirmation.value = request
    }

    fun cancelInstall() {
        installRepository.resumePendingSession()
    }

    fun retryInstall() {
        currentModel?.let {
            startInstall(it)
        }
    }

    fun refreshUpdates() {
        viewModelScope.launch {
            updateRepository.refreshUpdateState()
        }
    }

    /**
     * 安装应用：先安装 OBB 文件，再把安装结果交给 SAI 安装仓库。
     *
     * @param appDownloadModel 应用下载模型
     */
    fun installApp(appDownloadModel: AppDownloaderModel) {
        // OBB files are installed on the IO dispatcher. Their result is passed to the session
        // installer only after installObbFiles returns.
        viewModelScope.launch(dispatchers.io) {
            val installResult = obbRepository.installObbFiles(appDownloadModel)
            installRepository.onObbInstallationStatus(installResult)
        }
    }

    companion object {
        /**
         * Request code carried by the confirmation launch request, so the confirmation result can
         * be matched to it.
         */
        const val REQUEST_INSTALL_CONFIRMATION = 1400
    }
}
