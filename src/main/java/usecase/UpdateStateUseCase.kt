/*
 * Keeps one current DownloadState and publishes every assignment on a replaying shared flow, so a
 * collector that starts late first receives the latest state. Download statuses arrive through
 * updateState(status), and install progress through updateState(), onSuccess and onFailure.
 * refresh re-emits the current value. Every write goes through setState, which records the value
 * before emitting it, so refresh and getInstallErrorCode read what was set last.
 */
package usecase

import app.download.model.CancelledState
import app.download.model.CompletedState
import app.download.model.DownloadStatus
import app.download.model.DownloadingState
import app.download.model.FailedState
import app.download.model.FinishedState
import app.download.model.Idle
import app.download.model.StoppedState
import app.ui.state.DownloadState
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow

/**
 * The state machine of one update: download statuses and install results become the
 * [DownloadState] that the UI and the listeners observe.
 */
class UpdateStateUseCase {

    /**
     * Replays the current state to a new collector; every change (and every refresh) is emitted.
     */
    private val stateFlow = MutableSharedFlow<DownloadState>(replay = 1)

    @Volatile
    private var currentState: DownloadState = DownloadState.NONE

    @Volatile
    private var installErrorCode: Int = 0

    fun observe(): Flow<DownloadState> = stateFlow

    private suspend fun setState(state: DownloadState) {
        currentState = state
        // With replay 1 and no extra buffer, emit can suspend while a slow collector still holds
        // the previous value, which delays the caller.
        stateFlow.emit(state)
    }

    /**
     * Maps a download status to its state.
     */
    suspend fun updateState(status: DownloadStatus) {
        // The mapping goes by this table, not by the names: FailedState gives CHECKING, and
        // FinishedState gives FAILED_STORAGE. Any status not listed returns early, which emits
        // nothing and leaves currentState unchanged.
        val state = when (status) {
            Idle -> DownloadState.PREPARING
            DownloadingState -> DownloadState.DOWNLOADING
            FailedState -> DownloadState.CHECKING
            CompletedState -> DownloadState.DOWNLOAD_COMPLETED
            StoppedState -> DownloadState.DOWNLOAD_FAILED
            FinishedState -> DownloadState.FAILED_STORAGE
            CancelledState -> DownloadState.CANCELED
            else -> return
        }
        setState(state)
    }

    /**
     * The install has started.
     */
    suspend fun updateState() {
        setState(DownloadState.INSTALLING)
    }

    /**
     * Emits the current state again.
     */
    suspend fun refresh() {
        // Unlike a StateFlow, a SharedFlow does not drop an equal value, so collectors receive the
        // same state a second time.
        setState(currentState)
    }

    suspend fun resetState() {
        setState(DownloadState.NONE)
    }

    suspend fun onSuccess() {
        setState(DownloadState.INSTALLED)
    }

    /**
     * The code is kept for the listeners, which read it when INSTALL_FAILED arrives.
     */
    suspend fun onFailure(code: Int) {
        // The code is stored before the emission, so a listener that reacts to INSTALL_FAILED
        // reads this code and not an older one.
        installErrorCode = code
        setState(DownloadState.INSTALL_FAILED)
    }

    fun getInstallErrorCode(): Int = installErrorCode
}
