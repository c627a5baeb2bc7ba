/*
 * Declares Idle as one stateless DownloadStatus instance shared everywhere.
 */
package app.download.model

object Idle : DownloadStatus()
