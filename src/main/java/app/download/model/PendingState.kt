/*
 * The singleton initial DownloadStatus of every DownloadPart, restored by clearProgress and
 * resetState.
 */
package app.download.model

object PendingState : DownloadStatus()
