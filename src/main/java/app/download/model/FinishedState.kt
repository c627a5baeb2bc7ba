package app.download.model

/**
 * Counted by hasTerminalPart and allPartsSucceeded in DownloadBatch.
 */
object FinishedState : DownloadStatus()
