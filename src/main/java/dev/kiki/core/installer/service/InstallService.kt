package dev.kiki.core.installer.service

import action.InstallAction
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.annotation.MainThread
import androidx.lifecycle.LifecycleService
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import helper.AppViewModelOwner
import helper.GlobalDispatchers
import helper.IntentLauncher
import app.install.InstallStateHolder
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import model.AppDownloadModel
import registry.ServiceRegistry
import repository.SaiInstallRepository
import state.InstallState
import viewmodel.InstallViewModel
import viewmodel.StateViewModel

/**
 * LifecycleService provides the lifecycleScope that runs state collection.
 */
internal class InstallService : LifecycleService() {

    /**
     * Each registry lookup is deferred until first use; the cast fails on first access if nothing
     * is registered under that class name.
     */
    private val stateHolderLazy = lazy {
        val map = ServiceRegistry.instances()
        map[InstallStateHolder::class.java.name] as InstallStateHolder
    }
    private val repositoryLazy = lazy {
        val map = ServiceRegistry.instances()
        map[SaiInstallRepository::class.java.name] as SaiInstallRepository
    }
    private val dispatchersLazy = lazy {
        val map = ServiceRegistry.instances()
        map[GlobalDispatchers::class.java.name] as GlobalDispatchers
    }
    private val ownerLazy = lazy {
        val map = ServiceRegistry.instances()
        map[AppViewModelOwner::class.java.name] as AppViewModelOwner
    }
    private val factoryLazy = lazy { ViewModelProvider.NewInstanceFactory() }

    /**
     * The view models are keyed to the shared AppViewModelOwner, not this service, so repeated
     * gets return the same instance to every holder of that owner. NewInstanceFactory needs a
     * no-arg constructor.
     */
    private val installViewModelLazy = lazy {
        val factory = viewModelFactory
        val owner = viewModelOwner
        ViewModelProvider(owner, factory).get(InstallViewModel::class.java)
    }

    private val stateViewModelLazy = lazy {
        val factory = viewModelFactory
        val owner = viewModelOwner
        ViewModelProvider(owner, factory).get(StateViewModel::class.java)
    }
    private val stateHolder: InstallStateHolder get() = stateHolderLazy.value
    private val repository: SaiInstallRepository get() = repositoryLazy.value
    private val dispatchers: GlobalDispatchers get() = dispatchersLazy.value
    private val viewModelOwner: AppViewModelOwner get() = ownerLazy.value
    private val viewModelFactory: ViewModelProvider.Factory get() = factoryLazy.value
    private val installViewModel: InstallViewModel get() = installViewModelLazy.value
    private val stateViewModel: StateViewModel get() = stateViewModelLazy.value

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        super.onStartCommand(intent, flags, startId)
        // Only the text after the last dot is compared, e.g. "a.b.CANCEL" gives "CANCEL". A null
        // intent from a sticky restart gives null, which matches neither action.
        val intentAction = intent?.action.extractActionSuffix()

        if (intentAction == InstallAction.CREATE_INSTALL_ACTION.actionName()) {
            val extras = intent?.extras
            // A missing or non-AppDownloadModel extra ignores the command but keeps the service
            // sticky.
            val appModel = extractModel(extras) ?: return START_STICKY
            observeModel(appModel)
        } else if (intentAction == InstallAction.CANCEL_INSTALL_ACTION.actionName()) {
            cancelAll()
        }

        return START_STICKY
    }

    private fun String?.extractActionSuffix() = this?.substringAfterLast(".")

    private fun observeModel(appModel: AppDownloadModel) {
        // Collection starts only when the repository invokes this callback.
        repository.install(appModel) {
            collectInstallState(it)
        }
    }

    private fun cancelAll() {
        repository.cancel()
    }

    private fun collectInstallState(appModel: AppDownloadModel) {
        val installStateFlow = stateHolder.installState
        // Collection runs off the main thread, but each state is handled on main, as
        // handleInstallState requires.
        lifecycleScope.launch(dispatchers.background()) {
            installStateFlow?.collect {
                // main thread as callback
                withContext(dispatchers.main()) {
                    handleInstallState(it, appModel)
                }
            } ?: run {
                repository.onStateUnavailable()
            }
        }
    }

    @MainThread
    private fun handleInstallState(installationState: InstallState, appModel: AppDownloadModel) {
        when (installationState) {
            is InstallState.ProgressState -> handleProgress(installationState)
            is InstallState.ReadyState -> handleReady(appModel)
            is InstallState.FinishedState -> handleFinished(installationState)
        }
    }

    private fun handleProgress(installationState: InstallState.ProgressState) {
        installViewModel.update(installationState.progress())
    }

    private fun handleReady(appModel: AppDownloadModel) {
        stateViewModel.onReady(appModel)
    }

    /**
     * Both outcomes stop the service, and onDestroy then cancels the collection.
     */
    private fun handleFinished(installationState: InstallState.FinishedState) {
        if (installationState.isSuccessful()) {
            installViewModel.complete()
            stopService()
        } else {
            installViewModel.update(installationState.failure().message())
            stopService()
        }
    }

    private fun stopService() {
        // Passing true also removes the foreground notification.
        stopForeground(true)
        stopSelf()
    }

    override fun onDestroy() {
        // This ends any running collection before the service is torn down.
        lifecycleScope.cancel()
        super.onDestroy()
    }

    companion object InstallIntents {
        /**
         * The key must match the one written in startInstall.
         */
        private fun extractModel(bundle: Bundle?) =
            bundle?.getSerializable("app_model_key") as? AppDownloadModel

        fun startInstall(context: Context, appDownloadModel: AppDownloadModel) {

            val bundledModel = Bundle().apply {
                putSerializable("app_model_key", appDownloadModel)
            }
            IntentLauncher.launch(context, InstallAction.CREATE_INSTALL_ACTION, bundledModel)
        }
    }
}
