package app.install

import helper.AppViewModelOwner
import helper.GlobalDispatchers
import kotlinx.coroutines.flow.StateFlow
import registry.ServiceRegistry
import source.StateSource
import state.InstallState

/**
 * Dependencies are pulled from ServiceRegistry by class name on first use, so construction does
 * not depend on registration order.
 */
class InstallStateHolder : StateSource {

    private val firstDependency by lazy {
        val map = ServiceRegistry.instances()
        map[GlobalDispatchers::class.java.name] as GlobalDispatchers
    }

    private val stateRepository by lazy {
        val map = ServiceRegistry.instances()
        map[InstallStateStore::class.java.name] as InstallStateStore
    }

    private val secondDependency by lazy {
        val map = ServiceRegistry.instances()
        map[AppViewModelOwner::class.java.name] as AppViewModelOwner
    }

    /**
     * Each read asks the store again; a null result means no state stream is available.
     */
    override val installState: StateFlow<InstallState>?
        get() = stateRepository.stateFlow()
}
