/*
 * Receives session state changes by session id, and the separate result of installing OBB files.
 */
package app.installer

import app.download3.InstallResult
import installer.SaiSessionState

/**
 * Observer of the events that SessionEventRelay dispatches.
 */
interface SessionEventListener {
    fun onSessionStateChanged(sessionId: Int, sessionState: SaiSessionState)

    fun onObbInstallationStatus(obbInstallationStatus: InstallResult)
}
