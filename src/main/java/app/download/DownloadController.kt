/*
 * Downloads the parts of a DownloadBatch one after another with okdownload and reports start,
 * progress, failure, cancellation and completion to a DownloadListener through coroutines on
 * Dispatchers.IO. startDownload stores the batch and checks free space. startNextDownload then
 * picks the next pending part, and downloadPart enqueues a task for it. The task listener adds
 * progress to the first not-completed part. When a task ends, handleTaskEnd turns the cause into a
 * new part state and calls startNextDownload again, so the batch advances until every part is
 * completed or hasTerminalPart holds. The batch, the listener and the current task are mutable
 * fields read from okdownload callback threads and from launched coroutines.
 */
package app.download

import android.content.Context
import app.download.listener.DownloadListener
import app.download.listener.TaskListener
import app.download.model.CompletedState
import app.download.model.DownloadBatch
import app.download.model.DownloadPart
import app.download.model.DownloadingState
import app.download.model.FinishedState
import app.download.model.StoppedState
import app.download.storage.TempFileType
import app.obb.download.FreeSpaceChecker
import di.ServiceRegistry
import extensions.hashMatches
import extensions.orFalse
import com.liulishuo.okdownload.DownloadTask
import com.liulishuo.okdownload.core.breakpoint.BreakpointInfo
import com.liulishuo.okdownload.core.cause.EndCause
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class DownloadController : CoroutineScope {

    /**
     * The context has no Job, so coroutines launched here have no parent that could cancel them.
     */
    override val coroutineContext: CoroutineContext get() = Dispatchers.IO

    /**
     * Assigned only in startDownload, and every other method reads it, so any other entry point
     * used before startDownload throws.
     */
    private lateinit var downloadComponent: DownloadBatch
    private var downloadListener: DownloadListener? = null

    /**
     * Looked up by class name on first use; the cast throws if the registry holds no Context under
     * that key.
     */
    private val context by lazy { ServiceRegistry.getServices()[Context::class.java.name] as Context }

    private var currentTask: DownloadTask? = null

    fun setDownloadListener(downloadListener: DownloadListener) {
        this.downloadListener = downloadListener
    }

    private fun hasEnoughSpace(): Boolean {
        var requiredSpace = 0L
        var availableSpace = 0L

        // availableSpace collects the size of every part, and requiredSpace collects only parts
        // that are present or whose storage is available. For parts of 100 and 50 bytes where only
        // the first is present, remaining is 150 - 100 = 50.
        downloadComponent.parts.forEach { part ->
            if (part.storageBehaviour.isPresent(context) || part.isStorageAvailable(context)) {
                requiredSpace += part.getSize()
            }

            availableSpace += part.getSize()
        }

        val remaining = availableSpace - requiredSpace
        return FreeSpaceChecker.hasEnoughSpace(context.filesDir, remaining)
    }

    suspend fun startDownload(downloadComponent: DownloadBatch) {
        this.downloadComponent = downloadComponent

        if (hasEnoughSpace()) {
            startNextDownload()
        } else {
            // Only the first part is marked. first() throws if the batch has no parts.
            downloadComponent.parts.first().state = FinishedState
            downloadListener?.onDownloadFailed(downloadComponent)
        }
    }

    private fun startNextDownload() {
        // Completion is checked before hasTerminalPart, so a batch that satisfies both is reported
        // as completed.
        when {
            downloadComponent.allPartsCompleted -> {
                launchSuspend { downloadListener?.onAllPartsCompleted(downloadComponent) }
            }
            downloadComponent.hasTerminalPart -> {
                launchSuspend { downloadListener?.onDownloadFailed(downloadComponent) }
            }
            else -> {
                // If no part is pending, nothing is reported and no task starts.
                val downloadablePart = downloadComponent.firstPendingPart
                if (downloadablePart != null) {
                    downloadPart(downloadablePart)
                }
            }
        }
    }

    private fun downloadPart(downloadablePart: DownloadPart) {
        val url = downloadablePart.getCurrentUrl()

        // Without a URL the part cannot be downloaded, move on to the next one
        if (url == null) {
            downloadablePart.state = StoppedState
            startNextDownload()
            return
        }

        // Full downloads and patches use separate temp file types from the part's storage
        // behaviour.
        val fileTemp = if (downloadablePart.isFullDownload()) {
            TempFileType.INTERNAL_TEMP
        } else {
            TempFileType.INTERNAL_PATCH_TEMP
        }

        val file = downloadablePart.storageBehaviour.getTempDownloadFile(context, fileTemp)

        // Uses one connection, and progress callbacks come at most every 500 ms.
        val task = DownloadTask.Builder(url, file)
            .setConnectionCount(1)
            .setFilename("")
            .setMinIntervalMillisCallbackProcess(500)
            .build()

        // Kept so that cancel() can stop the running task.
        currentTask = task

        task.enqueue(createTaskListener())

        launchSuspend { downloadListener?.onDownloadStarted() }
    }

    private fun createTaskListener() = object : TaskListener {
        override fun downloadFromBreakpoint(task: DownloadTask, info: BreakpointInfo) {
            // On resume the bytes already on disk are added, so progress includes the earlier
            // run. Like fetchProgress, this adds on the callback thread.
            downloadComponent.firstNotCompletedPart?.addProgress(info.totalOffset)
        }

        override fun fetchStart(task: DownloadTask, blockIndex: Int, contentLength: Long) {
            // firstNotCompletedPart is treated as the part this task downloads, here and in every
            // callback below.
            downloadComponent.firstNotCompletedPart?.state = DownloadingState
        }

        override fun fetchProgress(task: DownloadTask, blockIndex: Int, increaseBytes: Long) {
            // Added on the callback thread, before taskEnd can mark the part completed.
            downloadComponent.firstNotCompletedPart?.addProgress(increaseBytes)
            // Each callback launches its own coroutine on the IO pool, so onProgress calls may run
            // concurrently or out of order.
            launch {
                downloadListener?.onProgress(downloadComponent)
            }
        }

        override fun taskEnd(task: DownloadTask, cause: EndCause, realCause: Exception?) {
            // Cancelled tasks are skipped here because cancel() already notifies the listener.
            if (cause != EndCause.CANCELED) {
                handleTaskEnd(task, cause)
            }
        }
    }

    private fun handleTaskEnd(task: DownloadTask, cause: EndCause) {
        val downloadingPart = downloadComponent.firstNotCompletedPart

        if (downloadingPart == null) {
            launchSuspend { downloadListener?.onDownloadFailed(downloadComponent) }
            return
        }

        launch {
            // The hash check in resolveEndCause runs inside this coroutine, off the callback
            // thread. The CANCELED and null branches do nothing, which leaves the batch without a
            // running task.
            when (resolveEndCause(cause, task, downloadingPart)) {
                EndCause.COMPLETED -> {
                    downloadingPart.state = CompletedState
                    startNextDownload()
                }
                EndCause.CANCELED -> {
                }
                EndCause.ERROR -> {
                    // The part's state is changed only when its retries are used up. Otherwise
                    // startNextDownload chooses again from the unchanged state.
                    resetPartIfNeeded(downloadingPart)
                    startNextDownload()
                }
                EndCause.PRE_ALLOCATE_FAILED -> {
                    downloadingPart.state = FinishedState
                    startNextDownload()
                }
                null -> {
                }
                else -> {
                    downloadingPart.state = StoppedState
                    startNextDownload()
                }
            }
        }
    }

    /**
     * A COMPLETED task whose file fails the hash check becomes ERROR after its file is deleted and
     * the part is reset, CANCELED becomes null, and any other cause is returned as is.
     */
    private fun resolveEndCause(cause: EndCause, task: DownloadTask, downloadablePart: DownloadPart): EndCause? {
        return when (cause) {
            EndCause.COMPLETED -> {
                // A null file makes the check false, so it is handled like a hash mismatch.
                val isValid = task.file?.hashMatches(downloadablePart.getExpectedHash()).orFalse()

                if (!isValid) {
                    // Hash not equal, redownload
                    task.file?.delete()
                    downloadablePart.resetState()

                    EndCause.ERROR
                } else {
                    EndCause.COMPLETED
                }
            }
            EndCause.CANCELED -> null
            else -> cause
        }
    }

    private fun resetPartIfNeeded(downloadingPart: DownloadPart) {
        // Stop the part once it may not be retried any more
        if (!downloadingPart.retryCounter.canRetry()) {
            downloadingPart.state = StoppedState
        }
    }

    private fun launchSuspend(func: suspend () -> Unit) {
        launch {
            func()
        }
    }

    fun cancel() {
        // The listener is notified before the task is cancelled. The task's later CANCELED end is
        // ignored in taskEnd.
        launchSuspend { this.downloadListener?.onCancelled() }
        currentTask?.cancel()
        currentTask = null
    }
}
