/*
 * Checks UpdateStateUseCase's mapping of download statuses and install steps to DownloadState
 * values, and the flags each DownloadState reports. The state is read by taking the first value
 * observe() emits, so the use case must emit its current state to a new collector at once. One use
 * case instance is shared by the steps of a test, so each step builds on the state the previous
 * step left.
 */
package usecase

import app.download.model.CancelledState
import app.download.model.CompletedState
import app.download.model.DownloadingState
import app.download.model.FailedState
import app.download.model.FinishedState
import app.download.model.Idle
import app.download.model.PendingState
import app.download.model.StoppedState
import app.ui.state.DownloadState
import app.ui.state.DownloadState.CANCELED
import app.ui.state.DownloadState.CHECKING
import app.ui.state.DownloadState.DOWNLOADING
import app.ui.state.DownloadState.DOWNLOAD_COMPLETED
import app.ui.state.DownloadState.DOWNLOAD_FAILED
import app.ui.state.DownloadState.FAILED_STORAGE
import app.ui.state.DownloadState.INSTALLED
import app.ui.state.DownloadState.INSTALLING
import app.ui.state.DownloadState.INSTALL_FAILED
import app.ui.state.DownloadState.NONE
import app.ui.state.DownloadState.PREPARING
import app.ui.state.DownloadState.UP_TO_DATE
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UpdateStateUseCaseTest {
    private val useCase = UpdateStateUseCase()
    private fun state() = runBlocking { useCase.observe().first() }

    @Test
    fun everyDownloadStatusBecomesItsStateAndOthersAreIgnored() = runBlocking {
        // mapOf keeps insertion order, so the entries run in the order written and CANCELED is the
        // state left behind by the last one.
        mapOf(
            Idle to PREPARING, DownloadingState to DOWNLOADING, FailedState to CHECKING,
            CompletedState to DOWNLOAD_COMPLETED, StoppedState to DOWNLOAD_FAILED,
            FinishedState to FAILED_STORAGE, CancelledState to CANCELED,
        ).forEach { (status, state) ->
            useCase.updateState(status)
            assertEquals(status.toString(), state, state())
        }
        // PendingState has no mapping, so the state must stay the CANCELED set by the last map
        // entry.
        useCase.updateState(PendingState)
        assertEquals(CANCELED, state())
    }

    @Test
    fun installStepsSetTheirStatesAndKeepTheInstallersCode() = runBlocking {
        // Called with no status, updateState marks the install as started.
        useCase.updateState()
        assertEquals(INSTALLING, state())
        useCase.onFailure(-3)
        // Pairing the state with the error code checks both at once; the installer's -3 must come
        // back unchanged.
        assertEquals(INSTALL_FAILED to -3, state() to useCase.getInstallErrorCode())
        useCase.onSuccess()
        assertEquals(INSTALLED, state())
        useCase.resetState()
        assertEquals(NONE, state())
    }

    @Test
    fun failuresAreErrorsADownloadFailureCanBeRestartedAndUpToDateRetries() {
        val all = DownloadState.values()
        // values() lists the constants in declaration order, so each expected list must follow
        // that order as well.
        assertEquals(listOf(DOWNLOAD_FAILED, FAILED_STORAGE, INSTALL_FAILED), all.filter { it.isError() })
        assertEquals(listOf(DOWNLOAD_FAILED), all.filter { it.canInstall })
        assertEquals(listOf(UP_TO_DATE), all.filter { it.canRetry })
    }
}
