/*
 * Runs an update screen: it builds the list rows, fetches the latest version, and tracks download
 * status and scroll gestures for the views that observe its LiveData. loadItems shows an empty row
 * and a loading row first. It then swaps the loading row for an error row or a data row and
 * reports that row's position through changedPosition. Download state and progress come from two
 * separate flows, and postState merges them into one UpdateUiState. Scroll callbacks add up the
 * scrolled distance, and a fling or an idle stop below the threshold either snaps the card or
 * starts a check. After that, scrollLocked ignores further scrolling until the next idle state.
 */
package app.adapter

import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.recyclerview.widget.RecyclerView.SCROLL_STATE_IDLE
import androidx.recyclerview.widget.RecyclerView.SCROLL_STATE_SETTLING
import app.install.support.DownloadInfo
import app.mapper.UpdateMapper
import app.page.PageData
import app.progress.DownloadProgress
import network.Result
import usecase.UpdateStateUseCase
import app.ui.state.DownloadState
import app.ui.state.UpdateUiState
import app.update.UpdateController
import app.ui.util.getScreenHeight
import extensions.orFalse
import di.ServiceRegistry
import dev.kiki.core.R
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.launch

class UpdateViewModel : ViewModel() {

    private companion object {
        /**
         * Part of scrollThreshold past which the card is snapped instead of checked; with a 200 px
         * threshold the cut-off is 140 px.
         */
        private const val PULL_THRESHOLD_FACTOR = 0.7f
    }

    private val mutableItems = MutableLiveData<List<ListItem>>()

    val items: LiveData<List<ListItem>> get() = mutableItems

    private val mutableChangedPosition = MutableLiveData<Int>()

    val changedPosition: LiveData<Int> get() = mutableChangedPosition

    private val mutableState = MutableLiveData<UpdateUiState>()

    val state: LiveData<UpdateUiState> get() = mutableState

    private val mutableRefresh = MutableLiveData<Unit>()

    val refresh: LiveData<Unit> get() = mutableRefresh

    private val mutableReset = MutableLiveData<Unit>()

    val reset: LiveData<Unit> get() = mutableReset

    private val mutableRefreshRequest = MutableLiveData<Unit>()

    val refreshRequest: LiveData<Unit> get() = mutableRefreshRequest

    /**
     * mutableItems holds this same list object, so observers learn of in-place edits through
     * changedPosition rather than through a new list.
     */
    private val itemList = mutableListOf<ListItem>()

    private val lastIndex get() = itemList.size - 1

    /**
     * The cast fails if the registry has no UpdateController under this key.
     */
    private val repository by lazy { ServiceRegistry.getServices()[UpdateController::class.java.name] as UpdateController }

    private val stateUseCase by lazy { ServiceRegistry.getServices()[UpdateStateUseCase::class.java.name] as UpdateStateUseCase }

    /**
     * Puts the empty row at index 0 and the loading row at index 1; loadItems always replaces the
     * last row.
     */
    private fun buildItems() = listOf(
        ListItem.EmptyItem(onClickItem = ::onEmptyItemClicked),
        ListItem.LoadingItem,
    )

    private fun onEmptyItemClicked() {
        forceCheck = true
        startUpdateCheck()
    }

    private val mutableScanDone = MutableLiveData<Unit>()

    val scanDone: LiveData<Unit> get() = mutableScanDone

    private val mutableCardOffset = MutableLiveData<Int>()

    val cardOffset: LiveData<Int> get() = mutableCardOffset

    private var forceCheck = false

    /**
     * Sum of every dy since creation; only publishCardOffset resets it, pinning it to the
     * threshold.
     */
    private var scrolledDistance = 0

    private var scrollState = 0

    /**
     * Set when a check starts or a fling is caught, and cleared on the next idle scroll state.
     */
    private var scrollLocked = false

    /**
     * Threshold in pixels, read from a dimension resource and truncated to an Int.
     */
    private val scrollThreshold by lazy { (ServiceRegistry.getServices()[Context::class.java.name] as Context).resources.getDimension(R.dimen.kiki_update_threshold_view).toInt() }

    private var updateJob: Job? = null

    private var collectJobs = listOf<Job>()

    private var updateInfo: DownloadInfo? = null

    private suspend fun awaitDownloadProgress() {
        // firstOrNull suspends until the progress flow emits or completes, so this can hold up
        // loadItems.
        if (repository.isDownloading) {
            postState(DownloadState.DOWNLOADING, repository.progressFlowView.firstOrNull())
        }
    }

    // The state last posted, which a post not yet applied to [state] already holds.
    private var postedState: UpdateUiState? = null

    // Values not given are taken over from the state last posted.
    private fun postState(
        downloadState: DownloadState? = null,
        downloadProgressInfo: DownloadProgress? = null,
    ) {
        val newState = UpdateUiState().apply {
            this.downloadState = downloadState ?: postedState?.downloadState
            downloadProgress = downloadProgressInfo ?: postedState?.downloadProgress
        }
        postedState = newState
        mutableState.postValue(newState)
    }

    private fun requestRefresh() { mutableRefreshRequest.value = Unit }

    private fun maybeRequestCheck() {
        // With a 200 px threshold, a distance of 250 does nothing.
        if (scrolledDistance > scrollThreshold) return
        scheduleCheck()
    }

    // Past most of the threshold the view is snapped instead of checking again.
    private fun scheduleCheck() {
        // With threshold 200, a distance of 150 (over 140) snaps the card, and a distance of 100
        // starts a check.
        val pullThreshold = scrollThreshold * PULL_THRESHOLD_FACTOR
        when {
            scrolledDistance > pullThreshold -> publishCardOffset()
            else -> startUpdateCheck()
        }
    }

    private fun startUpdateCheck() {
        viewModelScope.launch {
            // The lock is taken before refresh suspends, and scanDone fires only after refresh
            // returns.
            scrollLocked = true
            stateUseCase.refresh()
            mutableScanDone.value = Unit
        }
    }

    private fun publishCardOffset() {
        scrolledDistance = scrollThreshold
        // Puts the card at the screen height minus the threshold in pixels.
        mutableCardOffset.value = getScreenHeight() - scrollThreshold
    }

    /**
     * Returns the Job so a later load can cancel this collector.
     */
    private fun collectDownloadProgress() =
        viewModelScope.launch {
            repository.progressFlowView.collect { downloadProgressInfo ->
                postState(downloadProgressInfo = downloadProgressInfo)
            }
        }

    private fun collectEntityStates() =
        viewModelScope.launch {
            stateUseCase.observe().collect { downloadState ->
                postState(downloadState = downloadState)
            }
        }

    fun loadItems(context: Context) {
        itemList.clear()
        itemList.addAll(buildItems())
        // Posted before the fetch so the empty and loading rows show during it.
        mutableItems.value = itemList
        viewModelScope.launch {
            val result = repository.fetchLatestVersion()
            when (result) {
                is Result.Success -> Unit
                is Result.Failure -> {
                    val err = result.error
                    // Drops the LoadingItem. changedPosition then gets lastIndex, which is 1, the
                    // position of the replaced row.
                    itemList.removeLast()
                    itemList.add(ListItem.ErrorItem(err).apply {
                        onRetry = { loadItems(context) }
                    })
                    mutableChangedPosition.value = lastIndex
                    return@launch
                }
            }

            // The cast holds because the Failure branch has already returned.
            val response = (result as Result.Success).value
            // Posts DOWNLOADING first if a download is already running, before the data row
            // appears.
            awaitDownloadProgress()
            // Stays null when the response carries no info, and processResponse is then called
            // with null.
            updateInfo = response.info()?.let { UpdateMapper.toDownloadInfo(it) }
            itemList.removeLast()
            itemList.add(ListItem.DataItem(PageData.create(
                context = context,
                updateInfo = UpdateMapper.toUpdateInfo(response)
            )).apply {
                onClose = { startUpdateCheck() }
                onReleaseNote = { mutableReset.value = Unit }
            })
            mutableChangedPosition.value = lastIndex
            // Sent after changedPosition, so the row is already replaced.
            mutableRefresh.value = Unit

            if (!UpdateMapper.toUpdateInfo(response).isUpdateAvailable(context)) {
                postState(DownloadState.UP_TO_DATE)
            } else {
                // The collectors of an earlier load stop, so each state is posted once.
                collectJobs.forEach { it.cancel() }
                collectJobs = listOf(collectEntityStates(), collectDownloadProgress())
            }
        }
    }

    fun performPrimaryAction() {
        // state.value may lag behind a postValue that has not been applied yet.
        val status = state.value?.downloadState
        // Cancels any earlier action so only one action runs at a time.
        updateJob?.cancel()
        updateJob = viewModelScope.launch {
            // A retryable state checks again; any other state, null included, hands updateInfo to
            // the controller.
            if (status?.canRetry.orFalse()) {
                startUpdateCheck()
            } else {
                repository.processResponse(updateInfo)
            }
        }
    }

    fun performSecondaryAction() {
        val status = state.value?.downloadState
        updateJob?.cancel()
        updateJob = viewModelScope.launch {
            when {
                // Install comes before retry; when neither applies, the running download is
                // cancelled.
                status?.canInstall.orFalse() -> {
                    repository.processResponse(updateInfo)
                }
                status?.canRetry.orFalse() -> {
                    startUpdateCheck()
                }
                else -> {
                    repository.cancel()
                    updateJob?.cancel()
                }
            }
        }
    }

    fun onScrolled(dy: Int) {
        if (scrollLocked) return
        // Added even when no row reacts, so the total keeps track of where the card sits.
        scrolledDistance += dy
        // Only a data row as the last row can trigger a check; error and loading rows are ignored.
        if (itemList.last() !is ListItem.ErrorItem && itemList.last() !is ListItem.LoadingItem) {
            // Only a fling down (dy < 0): the card's own scroll up into view is no fling past it.
            if (scrollState == SCROLL_STATE_SETTLING && dy < 0 && scrolledDistance < scrollThreshold) {
                scrollLocked = true
                requestRefresh()
                scheduleCheck()
            }
        }
    }

    fun onScrollStateChanged(newState: Int) {
        // Stored for the SETTLING test in onScrolled.
        scrollState = newState
        if (newState == SCROLL_STATE_IDLE) {
            // An unlocked stop may start a check, and the lock is released in every idle case.
            if (!scrollLocked) maybeRequestCheck()
            scrollLocked = false
        }
    }
}
