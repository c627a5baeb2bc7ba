/*
 * Runs install commands in a lifecycle-aware Android service. A create intent carries an
 * AppDownloaderModel that is handed to SessionInstaller.beginInstall, whose callback starts
 * collecting the shared install state flow. Each state is passed on the main dispatcher to the
 * shared AppInstallViewModel through requestConfirmation, installApp, retryInstall or
 * handleStatus, and a finished state stops the service. A cancel intent aborts the installer.
 * Dependencies come lazily from ServiceRegistry, and collectJob lets a new collection cancel the
 * previous one.
 */
package dev.kiki.core.installer.service

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.annotation.MainThread
import androidx.lifecycle.LifecycleService
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import app.install.GlobalDispatchers
import app.install.InstallStateHolder
import app.install.StoreOwner
import app.install.action.InstallAction
import app.install.start
import app.install.viewmodel.AppInstallViewModel
import app.installer2.SessionInstaller
import di.ServiceRegistry
import installer.InstallState
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import model.AppDownloaderModel

internal class InstallService : LifecycleService() {

    /**
     * Each dependency is resolved from ServiceRegistry once, on the first read of its getter
     * below.
     */
    private val stateHolderLazy = lazy {
        ServiceRegistry.getServices()[InstallStateHolder::class.java.name] as InstallStateHolder
    }
    private val repositoryLazy = lazy {
        ServiceRegistry.getServices()[SessionInstaller::class.java.name] as SessionInstaller
    }
    private val dispatchersLazy = lazy {
        ServiceRegistry.getServices()[GlobalDispatchers::class.java.name] as GlobalDispatchers
    }
    private val ownerLazy = lazy {
        ServiceRegistry.getServices()[StoreOwner::class.java.name] as StoreOwner
    }
    private val factoryLazy = lazy { ViewModelProvider.NewInstanceFactory() }

    /**
     * The view model is keyed to the shared StoreOwner, not this service, so repeated gets return
     * the same instance to every holder of that owner. NewInstanceFactory needs a no-arg
     * constructor.
     */
    private val installViewModelLazy = lazy {
        ViewModelProvider(viewModelOwner, viewModelFactory).get(AppInstallViewModel::class.java)
    }

    private val stateHolder: InstallStateHolder get() = stateHolderLazy.value
    private val repository: SessionInstaller get() = repositoryLazy.value
    private val dispatchers: GlobalDispatchers get() = dispatchersLazy.value
    private val viewModelOwner: StoreOwner get() = ownerLazy.value
    private val viewModelFactory: ViewModelProvider.Factory get() = factoryLazy.value
    private val installViewModel: AppInstallViewModel get() = installViewModelLazy.value
    private var collectJob: Job? = null

    /**
     * Only the text after the last dot of the action is compared, so for "a.b.FOO" the match is
     * against "FOO". A null intent or an unknown action does nothing and still returns
     * START_STICKY.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        super.onStartCommand(intent, flags, startId)
        val intentAction = intent?.action.extractActionSuffix()

        if (intentAction == InstallAction.CREATE_INSTALL_ACTION.actionName) {
            val extras = intent?.extras
            // A missing or non-AppDownloaderModel extra ignores the command but keeps the service
            // sticky.
            val appModel = extractModel(extras) ?: return START_STICKY
            observeModel(appModel)
        } else if (intentAction == InstallAction.CANCEL_INSTALL_ACTION.actionName) {
            cancelAll()
        }

        return START_STICKY
    }

    /**
     * With no dot the whole action is kept, and a null action stays null.
     */
    private fun String?.extractActionSuffix() = this?.substringAfterLast(".")

    private fun observeModel(appModel: AppDownloaderModel) {
        // collectInstallState runs only when SessionInstaller invokes this callback, using the
        // model passed to it.
        repository.beginInstall(appModel) {
            collectInstallState(it)
        }
    }

    private fun cancelAll() {
        repository.abort()
    }

    private fun collectInstallState(appModel: AppDownloaderModel) {
        val installStateFlow = stateHolder.installState
        // Collection runs off the main thread, but each state is handled on main, as
        // handleInstallState requires. A new install command ends the collection of the last one.
        collectJob?.cancel()
        // Because this runs in lifecycleScope, cancelling that scope in onDestroy also ends the
        // collection.
        collectJob = lifecycleScope.launch(dispatchers.io) {
            installStateFlow?.collect {
                // main thread as callback
                withContext(dispatchers.main) {
                    handleInstallState(it, appModel)
                }
            } ?: run {
                repository.resetInstallation()
            }
        }
    }

    @MainThread
    private fun handleInstallState(installationState: InstallState, appModel: AppDownloaderModel) {
        // Any state other than these three is ignored.
        when (installationState) {
            is InstallState.UserConfirmPending -> handleConfirmationPending(installationState)
            is InstallState.Installing -> handleInstalling(appModel)
            is InstallState.Finished -> handleFinished(installationState)
            else -> {}
        }
    }

    private fun handleConfirmationPending(installationState: InstallState.UserConfirmPending) {
        installViewModel.requestConfirmation(installationState.confirmationIntent)
    }

    private fun handleInstalling(appModel: AppDownloaderModel) {
        installViewModel.installApp(appModel)
    }

    private fun handleFinished(installationState: InstallState.Finished) {
        // Both branches stop the service; the legacy case calls retryInstall instead of reporting
        // the result outcome.
        if (installationState.isLegacyInstallerNeeded) {
            installViewModel.retryInstall()
            stopService()
        } else {
            installViewModel.handleStatus(installationState.result.outcome)
            stopService()
        }
    }

    private fun stopService() {
        // Passing true also removes the foreground notification before stopSelf ends the service.
        stopForeground(true)
        stopSelf()
    }

    override fun onDestroy() {
        // Cancels any running state collection before the service is torn down.
        lifecycleScope.cancel()
        super.onDestroy()
    }

    companion object InstallIntents {
        /**
         * Yields null when the bundle is null, the key is absent, or the value is not an
         * AppDownloaderModel.
         */
        private fun extractModel(bundle: Bundle?) =
            bundle?.getSerializable("app_model_key") as? AppDownloaderModel

        fun startInstall(context: Context, appDownloadModel: AppDownloaderModel) {

            // The key must match the one extractModel reads, or the create command is ignored.
            val bundledModel = Bundle().apply {
                putSerializable("app_model_key", appDownloadModel)
            }
            start(context, InstallAction.CREATE_INSTALL_ACTION, bundledModel)
        }
    }
}
