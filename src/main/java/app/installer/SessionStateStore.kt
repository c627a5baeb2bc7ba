/*
 * Reads and writes the state of the current install model, which it takes from an
 * InstallModelHolder found lazily in ServiceRegistry. Each accessor is synchronized on the store
 * instance. When no model is held, the getters return null.
 */
package app.installer

import app.installer2.InstallModelHolder
import di.ServiceRegistry
import installer.InstallState
import kotlinx.coroutines.flow.StateFlow

class SessionStateStore {

    private val modelHolderLazy: Lazy<InstallModelHolder> = lazy {
        ServiceRegistry.getServices()[InstallModelHolder::class.java.name] as InstallModelHolder
    }
    private val modelHolder get() = modelHolderLazy.value

    /**
     * InstallModel.stateFlow
     */
    @Synchronized
    fun getStateFlow(): StateFlow<InstallState>? = modelHolder.getInstallationModel()?.stateFlow

    /**
     * InstallModel.state
     */
    @Synchronized
    fun getState(): InstallState? = modelHolder.getInstallationModel()?.state

    /**
     * InstallModel.state
     */
    @Synchronized
    fun setState(state: InstallState) {
        // With no current model, the state is silently dropped.
        modelHolder.getInstallationModel()?.state = state
    }
}
