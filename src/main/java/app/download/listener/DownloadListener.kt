package app.download.listener

import app.download.model.DownloadBatch

/**
 * Callbacks are suspend functions, so implementations may suspend the calling coroutine.
 */
interface DownloadListener {
    suspend fun onAllComplete()
    suspend fun onFailure()
    suspend fun onComponentStart(downloadComponent: DownloadBatch)
    suspend fun onComponentComplete(downloadComponent: DownloadBatch)
    suspend fun onComponentFailure(downloadComponent: DownloadBatch)
}
