/*
 * Groups all the DownloadParts of one install into a batch. Totals, progress and overall status
 * are recomputed from the parts on every read, because each property is a getter. createBatch
 * builds the list in a fixed order: OBB files first, then split files, then the base package last.
 * Only the base part can carry a package diff, and only when that diff's versionCode matches the
 * installed version code.
 */
package app.download.model

import android.content.Context
import app.install.PackageInfoHelper
import app.install.support.DownloadInfo
import app.install.support.PackageDiff
import app.storage.AppFileStorage
import app.storage.AppFileStorageSecondary
import app.storage.ObbFileStorage
import extensions.orZero
import java.math.BigInteger

class DownloadBatch(
    val parts: List<DownloadPart>,
) {
    /**
     * The division is done in double. For example, 250 of 1000 bytes gives 25. With a totalSize of
     * 0 the division gives NaN or Infinity, which toInt turns into 0 or Int.MAX_VALUE.
     */
    val percent get() = (downloadedSize * 100.0 / totalSize).toInt()
    /**
     * Each part reports its cached size, its diff size or its full size, depending on its mode;
     * orZero counts a missing size as 0.
     */
    val totalSize get() = parts.sumOf { it.getSize().orZero() }
    /**
     * Sums the bytes recorded through each part's addProgress.
     */
    val downloadedSize get() = parts.sumOf { it.getDownloadedBytes().orZero() }

    /**
     * Parts are checked in list order, so OBB parts come before split parts and split parts before
     * the base part.
     */
    val firstNotCompletedPart get() = parts.firstOrNull { it.state != CompletedState }
    val firstPendingPart get() = parts.firstOrNull { it.state == PendingState }
    /**
     * Returns null when the batch has no parts or more than one.
     */
    val singlePart get() = if (parts.size == 1) parts.first() else null

    val allPartsCompleted get() = parts.all { it.state == CompletedState }
    /**
     * A FinishedState part makes both this and hasStorageFailure true, while a StoppedState part
     * makes only this one true.
     */
    val hasTerminalPart get() = parts.any { it.state == StoppedState || it.state == FinishedState }
    val hasStorageFailure get() = parts.any { it.state == FinishedState }

    /**
     * Each part goes back to full-download mode, URL index 0, PendingState, and progress sized to
     * its declared download size.
     */
    fun resetAll() {
        parts.forEach { it.resetDownload() }
    }

    companion object Factory {
        /**
         * Returns a copy of the first diff whose versionCode equals the installed version code. It
         * returns null when the list is null or no entry matches.
         */
        private fun findPackageDiff(
            context: Context,
            packageDiffs: List<PackageDiff>?
        ) = PackageInfoHelper.getVersionCode(context).let { currentVersionCode ->
            packageDiffs
                ?.firstOrNull { packageDiff -> packageDiff.versionCode == currentVersionCode }
                ?.let { PackageDiff(it.urls, it.size, it.hash, it.versionCode, it.name) }
        }

        fun createBatch(context: Context, downloadInfo: DownloadInfo): DownloadBatch {
            val parts = mutableListOf<DownloadPart>()
            val obbFiles = downloadInfo.additionalFiles

            // OBB parts are added only when the flag is set and the list is non-null.
            if (downloadInfo.hasAdditionalFiles && obbFiles != null) {
                obbFiles.forEach { additionalFile ->
                    val obbFileStorage = ObbFileStorage().apply { pathSuffix = additionalFile.name }
                    // BigInteger(hash, 16) parses the hash as hexadecimal, and a non-hex string
                    // throws NumberFormatException.
                    parts += DownloadPart(
                        storageBehaviour = obbFileStorage,
                        downloadUrls = additionalFile.urls,
                        downloadHash = BigInteger(additionalFile.hash, 16),
                        name = additionalFile.name,
                        downloadSize = additionalFile.size,
                        diffDownloadInfo = null,
                    )
                }
            }

            // Split parts are added whenever the list is non-null, whatever hasAdditionalFiles
            // says.
            downloadInfo.splitFiles?.forEach { additionalFile ->
                val appFileStorage = AppFileStorage().apply { pathSuffix = additionalFile.name }
                parts += DownloadPart(
                    storageBehaviour = appFileStorage,
                    downloadUrls = additionalFile.urls,
                    downloadHash = BigInteger(additionalFile.hash, 16),
                    name = additionalFile.name,
                    downloadSize = additionalFile.size,
                    diffDownloadInfo = null,
                )
            }

            // OBB and split parts get no diff info, so they always start in full-download mode;
            // only this base part may start in diff mode.
            val diffDownloadInfo = findPackageDiff(context, downloadInfo.packageDiffs)
            // A split package stores its base under AppFileStorage with the "-Base" suffix, so it
            // is kept apart from the split files. Otherwise AppFileStorageSecondary is used.
            val storageFile = if (downloadInfo.isSplit) AppFileStorage().apply { pathSuffix = "-Base" } else AppFileStorageSecondary()
            // The base part goes last, has a null name, and uses an empty URL list when
            // downloadInfo.urls is null.
            parts += DownloadPart(
                storageBehaviour = storageFile,
                downloadUrls = downloadInfo.urls.orEmpty(),
                downloadHash = BigInteger(downloadInfo.downloadHash, 16),
                name = null,
                downloadSize = downloadInfo.size,
                diffDownloadInfo = diffDownloadInfo,
            )

            return DownloadBatch(parts)
        }
    }
}
