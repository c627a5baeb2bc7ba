package app.download3

/**
 * Listener to be notified about download progress.
 */
interface ProgressListener {
    /**
     * Callback invoked to notify about the progress.
     * @param progress The current progress.
     */
    fun onProgress(progress: Int) {}
}
