/*
 * Declares the suspend callbacks that report a download's start, cancellation, progress,
 * completion and failure, passing the DownloadBatch where one applies.
 */
package app.download.listener

import app.download.model.DownloadBatch

interface DownloadListener {
    suspend fun onDownloadStarted()
    suspend fun onCancelled()
    suspend fun onAllPartsCompleted(downloadComponent: DownloadBatch)
    suspend fun onDownloadFailed(downloadComponent: DownloadBatch)
    suspend fun onProgress(downloadComponent: DownloadBatch)
}
