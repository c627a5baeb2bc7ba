package app.download3

import android.content.Context
import app.download.storage.TempFileType
import app.install.GlobalDispatchers
import app.install.support.AdditionalFileInfo
import model.AppDownloaderModel
import app.obb.download.AppObbDownloadableEntity
import app.obb.download.DownloadableEntity
import app.obb.download.ObbFileManager
import app.storage.ObbFileStorage
import extensions.FlowThrottler
import extensions.moveFileProgress
import di.ServiceRegistry
import java.io.File
import java.math.BigInteger
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.distinctUntilChanged

/**
 * Moves downloaded files from temp storage into their final location and reports the overall
 * progress to registered listeners as a percentage.
 */
class AppDownloader {
    /**
     * Each dependency is looked up by class name on first access, and the cast throws then if the
     * registry holds nothing of that type.
     */
    private val context: Context by lazy { ServiceRegistry.getServices()[Context::class.java.name] as Context }
    private val dispatchers: GlobalDispatchers by lazy { ServiceRegistry.getServices()[GlobalDispatchers::class.java.name] as GlobalDispatchers }
    private val fileHelper: ObbFileManager by lazy { ServiceRegistry.getServices()[ObbFileManager::class.java.name] as ObbFileManager }

    /**
     * A set, so registering an equal listener twice notifies it once; notification order is
     * unspecified.
     */
    private val observers = HashSet<ProgressListener>()

    fun addObserver(observer: ProgressListener) {
        observers.add(observer)
    }

    // True when a file missing from storage is still present as a temp file.
    suspend fun hasObbFilesToMove(model: AppDownloaderModel): Boolean {
        if (!model.isAvailable) return false
        return withContext(dispatchers.io) {
            // A null file list yields false, and the lazy sequence stops probing storage at the
            // first match.
            model.additionalFiles
                ?.asSequence()
                ?.map { info ->
                    val storage = ObbFileStorage()
                    storage.pathSuffix = info.name
                    storage
                }
                ?.filterNot { fileHelper.hasStorageFile(it) }
                ?.any { fileHelper.hasTempFile(it) }
                ?: false
        }
    }

    suspend fun moveEntities(fileInfos: List<AdditionalFileInfo>): Boolean {
        // False when the entities cannot be built or any copy fails.
        return withContext(dispatchers.io) {
            // Empty input gives null and so false, but when every file is already present the list
            // is empty and the method returns true without copying.
            val entities = toDownloadableEntities(fileInfos) ?: return@withContext false
            // The total sums every given file, including those skipped as already present.
            val totalSize = calculateTotalSize(fileInfos)
            var totalCopiedSize = 0L
            for (entity in entities) {
                // Looked up by main/patch flag before the copy and removed only after that copy
                // succeeds.
                val destinationFile: File? = fileHelper.getExpansionFile(entity.isMainExpansionPack())
                val result = copyEntry(entity, totalSize, totalCopiedSize)
                if (result.first) {
                    // Accumulating copied bytes makes the next file's percentages start where this
                    // one ended.
                    totalCopiedSize += result.second ?: 0L
                    if (destinationFile != null) {
                        fileHelper.removeFile(destinationFile)
                    }
                }
                // The first failure stops the loop, and files already moved stay where they are.
                if (!result.first) {
                    return@withContext false
                }
            }
            true
        }
    }

    private fun calculateTotalSize(fileInfos: List<AdditionalFileInfo>): Long? {
        // Null when any size is zero or negative; the copy then falls back to the source file
        // length. An empty list sums to 0, which triggers the same fallback.
        val allPositive = fileInfos.all { it.size > 0 }
        // For sizes 100 and 0, this returns null.
        if (!allPositive) return null
        var sum = 0L
        for (info in fileInfos) {
            sum += info.size
        }
        return sum
    }

    private suspend fun copyEntry(
        downloadableEntity: DownloadableEntity,
        totalOBBsSize: Long?,
        totalOBBsCopiedSize: Long
    ): Pair<Boolean, Long?> {
        // The internal temp file is preferred, and the external one is tried only when the
        // internal one is missing.
        var sourceFile =
            fileHelper.getTempFile(downloadableEntity.storageBehaviour, TempFileType.INTERNAL_TEMP)
        if (!sourceFile.exists()) {
            sourceFile = fileHelper.getTempFile(
                downloadableEntity.storageBehaviour,
                TempFileType.EXTERNAL_TEMP
            )
        }
        if (!sourceFile.exists()) return Pair(false, null)
        // Without a destination, nothing is moved and the entry counts as failed.
        val destinationFile = downloadableEntity.getFile(context) ?: return Pair(false, null)
        return copyFileWithProgress(sourceFile, destinationFile, totalOBBsSize, totalOBBsCopiedSize)
    }

    private class ProgressCollector(
        private val collector: FlowCollector<Int>,
        private val startBytes: Long,
        private val totalBytes: Long
    ) : FlowCollector<Int> {
        override suspend fun emit(value: Int) {
            // Each emitted value is treated as bytes moved in the current file. For example,
            // startBytes 300, value 200 and totalBytes 1000 give (300+200)/1000*100 = 50. Float
            // math keeps the ratio from truncating to zero.
            collector.emit(((startBytes.toFloat() + value) / totalBytes * 100).toInt())
        }
    }

    private class ProgressFlow(
        private val flow: Flow<Int>,
        private val startBytes: Long,
        private val totalBytes: Long
    ) : Flow<Int> {
        /**
         * The wrap is lazy: nothing moves until this flow is collected.
         */
        override suspend fun collect(collector: FlowCollector<Int>) {
            flow.collect(ProgressCollector(collector, startBytes, totalBytes))
        }
    }

    private suspend fun copyFileWithProgress(
        source: File,
        destination: File,
        totalOBBsSize: Long?,
        totalOBBsCopiedSize: Long
    ): Pair<Boolean, Long> {
        // The fallback is the source's length: the destination does not exist before the move.
        val totalSize =
            if (totalOBBsSize != null && totalOBBsSize > 0) totalOBBsSize else source.length()
        // Any exception from the move or from a listener becomes false instead of propagating.
        val success =
            runCatching {
                val progressFlow: Flow<Int> =
                    FlowThrottler.throttle(source.moveFileProgress(destination), 500L)

                val emitFlow: Flow<Int> =
                    ProgressFlow(progressFlow, totalOBBsCopiedSize, totalSize).distinctUntilChanged()

                // Collection runs inside moveEntities' withContext, so listeners are called on
                // dispatchers.io.
                emitFlow.collect { notifyProgress(it) }
            }.isSuccess
        // The length is read even on failure, and the caller uses it only when success is true.
        return Pair(success, destination.length())
    }

    private fun toDownloadableEntities(fileInfos: List<AdditionalFileInfo>): List<AppObbDownloadableEntity>? {
        if (fileInfos.isEmpty()) return null
        val list = ArrayList<AppObbDownloadableEntity>(fileInfos.size)
        for (info in fileInfos) {
            val entity = AppObbDownloadableEntity()
            entity.addPathSuffix(info.name)
            // The hash is parsed as hexadecimal. A non-hex string throws here, and the exception
            // leaves moveEntities uncaught.
            entity.setDownloaderInfo(info.urls, BigInteger(info.hash, 16))
            list.add(entity)
        }
        val result = ArrayList<AppObbDownloadableEntity>()
        for (entity in list) {
            // Entities whose file already exists are dropped.
            if (!fileHelper.hasFile(entity)) {
                result.add(entity)
            }
        }
        return result
    }

    private fun notifyProgress(progress: Int) {
        for (observer in observers) {
            observer.onProgress(progress)
        }
    }
}
