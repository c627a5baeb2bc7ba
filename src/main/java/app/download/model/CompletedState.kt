/*
 * A singleton DownloadStatus that DownloadBatch treats as done in allPartsCompleted and
 * firstNotCompletedPart.
 */
package app.download.model

object CompletedState : DownloadStatus()
