package app.download.model

/**
 * Counted by hasTerminalPart and hasStorageFailure in DownloadBatch.
 */
object FinishedState : DownloadStatus()
