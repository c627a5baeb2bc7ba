/*
 * Wraps a FileStorage so that its path suffix serves as the entity's path and its external file as
 * the entity's file. setDownloaderInfo builds a DownloadPart that shares the same storage object.
 */
package app.obb.download

import android.content.Context
import app.download.model.DownloadPart
import app.storage.FileStorage
import java.io.File
import java.math.BigInteger

open class DownloadableEntity(
    val storageBehaviour: FileStorage
) {

    private var downloaderInfo: DownloadPart? = null

    fun setDownloaderInfo(
        downloadUrls: List<String>,
        downloadHash: BigInteger?,
        downloadSize: Long = 0
    ): DownloadableEntity {

        // Replaces any earlier info on each call; diffDownloadInfo is always null here.
        downloaderInfo = DownloadPart(
            storageBehaviour = storageBehaviour,
            downloadUrls = downloadUrls,
            downloadHash = downloadHash,
            downloadSize = downloadSize,
            diffDownloadInfo = null,
        )

        // Returning this lets callers chain setup onto construction.
        return this
    }

    /**
     * Overwrites the storage suffix rather than appending to it, and getPath reads it back.
     */
    fun addPathSuffix(pathSuffix: String) {
        storageBehaviour.pathSuffix = pathSuffix
    }

    fun getPath(): String {
        return storageBehaviour.pathSuffix
    }

    fun getFile(context: Context): File? {
        return storageBehaviour.getExternalFile(context)
    }
}
