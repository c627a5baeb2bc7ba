/*
 * A singleton DownloadStatus value marking a download as cancelled, shared by every part.
 */
package app.download.model

object CancelledState : DownloadStatus()
