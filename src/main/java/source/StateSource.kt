/*
 * Exposes the install's state flow to observers, which must handle null.
 */
package source

import installer.InstallState
import kotlinx.coroutines.flow.StateFlow

/**
 * Gives the state stream of the running install; null when no install is held.
 */
interface StateSource {
    val installState: StateFlow<InstallState>?
}
