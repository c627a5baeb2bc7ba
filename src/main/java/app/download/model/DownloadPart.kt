/*
 * Tracks one file's download: its state, which URL to fetch, the hash to verify, its size and its
 * byte progress. A part built with diff info starts in diff mode. resolveUrl serves the first diff
 * URL only while no retry attempt has been counted. After that it calls clearProgress, which
 * switches the part to full-download mode for good and restarts at the first full URL.
 */
package app.download.model

import android.content.Context
import app.install.support.PackageDiff
import app.progress.DownloadProgress
import app.storage.FileStorage
import java.math.BigInteger

open class DownloadPart(
    val storageBehaviour: FileStorage,
    private val downloadUrls: List<String>,
    val downloadHash: BigInteger?,
    private val name: String? = null,
    private val downloadSize: Long = 0L,
    private val diffDownloadInfo: PackageDiff?,
) {
    var state: DownloadStatus = PendingState
    private var cachedSize = 0L
    /**
     * isDiff is fixed when the part is built. useFullDownload starts as its opposite, and only
     * clearProgress changes it, always to true.
     */
    private val isDiff = diffDownloadInfo != null
    private var useFullDownload: Boolean = !isDiff
    private var urlIndex = 0
    val retryCounter = RetryCounter()
    private var progress = DownloadProgress(0, 0, 0)

    /**
     * The !! cannot throw here, because canUseDiff is false when diffDownloadInfo is null. In the
     * other branch, clearProgress sets useFullDownload, so getCurrentUrl returns a full URL and
     * does not recurse again.
     */
    private fun resolveUrl(): String? = if (canUseDiff()) {
        diffDownloadInfo!!.urls[urlIndex]
    } else {
        clearProgress()
        getCurrentUrl()
    }

    private fun canUseDiff(): Boolean {
        val max = diffDownloadInfo?.urls?.size ?: 0
        // Once retryCounter.canRetry has been called, attempts is at least 1, so the diff is
        // abandoned on the next URL lookup.
        return urlIndex < max && urlIndex == 0 && retryCounter.attempts == 0
    }

    private fun getUrlAtIndex() = downloadUrls.getOrNull(urlIndex)
    private fun clearProgress() {
        cachedSize = 0
        useFullDownload = true
        urlIndex = 0
        state = PendingState
        progress = DownloadProgress(downloadSize, 0, 0)
    }
    /**
     * In diff mode the patch's hash is checked instead of the full file's hash.
     */
    fun getExpectedHash() = if (useFullDownload) downloadHash else diffDownloadInfo?.hash
    fun getCurrentUrl() = if (useFullDownload) getUrlAtIndex() else resolveUrl()
    /**
     * Uses cachedSize when it is positive. The !! is reached only in diff mode, which requires
     * diffDownloadInfo to be non-null.
     */
    fun getSize() = cachedSize.takeIf { it > 0 } ?: if (isFullDownload()) downloadSize else diffDownloadInfo!!.size

    fun addProgress(newDownloadedSize: Long) {
        val downloadedSize = progress.downloadedSize + newDownloadedSize
        // Always uses the full downloadSize, even in diff mode. For example, 300 of 1200 bytes
        // gives 25. A downloadSize of 0 produces NaN or Infinity before toInt.
        val percentage = (downloadedSize.toFloat() * 100 / downloadSize).toInt()

        progress = DownloadProgress(
            totalSize = downloadSize,
            percentage,
            downloadedSize
        )
    }

    fun getDownloadedBytes() = progress.downloadedSize
    fun resetDownload() = clearProgress()
    fun isStorageAvailable(context: Context) = storageBehaviour.hasData(context)
    /**
     * Unlike resetDownload, this keeps the current mode and URL index and zeroes the progress
     * total.
     */
    fun resetState() {
        state = PendingState
        progress = DownloadProgress(0, 0, 0)
    }
    fun isFullDownload() = useFullDownload
}
