/*
 * Serves the install state stream by fetching it, on every read, from the SessionFacade looked up
 * in ServiceRegistry; each registry lookup runs once, lazily, on first use.
 */
package app.install

import app.installer.SessionFacade
import di.ServiceRegistry
import installer.InstallState
import kotlinx.coroutines.flow.StateFlow
import source.StateSource

class InstallStateHolder : StateSource {

    private val dispatchers by lazy {
        ServiceRegistry.getServices()[GlobalDispatchers::class.java.name] as GlobalDispatchers
    }

    private val stateRepository by lazy {
        ServiceRegistry.getServices()[SessionFacade::class.java.name] as SessionFacade
    }

    private val storeOwner by lazy {
        ServiceRegistry.getServices()[StoreOwner::class.java.name] as StoreOwner
    }

    /**
     * The flow is nullable, so callers must handle its absence.
     */
    override val installState: StateFlow<InstallState>?
        get() = stateRepository.getStateFlow()
}
