/*
 * Carries byte totals and an integer progress, and is Serializable for Java serialization.
 */
package app.progress

import java.io.Serializable

class DownloadProgress(
    val totalSize: Long,
    val progress: Int,
    val downloadedSize: Long
) : Serializable
