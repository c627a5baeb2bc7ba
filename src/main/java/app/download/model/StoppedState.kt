/*
 * A singleton DownloadStatus counted by hasTerminalPart, but not by hasStorageFailure.
 */
package app.download.model

object StoppedState : DownloadStatus()
