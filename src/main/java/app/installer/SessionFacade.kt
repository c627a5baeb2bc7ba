/*
 * Exposes the current install state flow by delegating to the SessionStateStore found in
 * ServiceRegistry, which is looked up on first use. The result is null when no install model is
 * held.
 */
package app.installer

import app.download3.ProgressListener
import app.install.SdkVersionChecker
import app.installer2.InstallModelHolder
import di.ServiceRegistry
import installer.InstallState
import kotlinx.coroutines.flow.StateFlow

class SessionFacade: ProgressListener {

    private val modelHolderLazy: Lazy<InstallModelHolder> = lazy {
        ServiceRegistry.getServices()[InstallModelHolder::class.java.name] as InstallModelHolder
    }

    /**
     * Resolved on the first getStateFlow call; the store must be registered under its class name
     * by then.
     */
    private val stateStoreLazy: Lazy<SessionStateStore> = lazy {
        ServiceRegistry.getServices()[SessionStateStore::class.java.name] as SessionStateStore
    }
    private val stateStore get() = stateStoreLazy.value

    private val buildInfoLazy: Lazy<SdkVersionChecker> = lazy {
        ServiceRegistry.getServices()[SdkVersionChecker::class.java.name] as SdkVersionChecker
    }

    /**
     * InstallModel.stateFlow
     */
    fun getStateFlow(): StateFlow<InstallState>? = stateStore.getStateFlow()

}
