/*
 * Checks downloaded files against hex hash strings from DownloadInfo, and finds, copies and
 * deletes app and OBB files through FileStorage objects. Services come lazily from
 * ServiceRegistry, so the registry must hold a Context, a DownloadFileManager and
 * GlobalDispatchers before first use. verifyDownload runs on the IO dispatcher. It checks either
 * the secondary-storage file or the base-plus-split set, then each listed additional file, temp
 * copy first and installed expansion file second. Each check stops at the first missing file or
 * mismatch.
 */
package app.obb.download

import android.content.Context
import app.download.model.DownloadBatch
import app.download.storage.TempFileType
import app.download2.DownloadFileManager
import app.install.GlobalDispatchers
import app.install.support.DownloadInfo
import app.storage.AppFileStorage
import app.storage.AppFileStorageSecondary
import app.storage.FileStorage
import app.storage.ObbFileStorage
import di.ServiceRegistry
import kotlinx.coroutines.withContext
import extensions.createParentDirs
import extensions.hashMatches
import java.io.File
import java.math.BigInteger

class ObbFileManager {

    private val context by lazy {
        ServiceRegistry.getServices()[Context::class.java.name] as Context
    }

    private val storageManager by lazy {
        ServiceRegistry.getServices()[DownloadFileManager::class.java.name] as DownloadFileManager
    }

    private val dispatchers by lazy {
        ServiceRegistry.getServices()[GlobalDispatchers::class.java.name] as GlobalDispatchers
    }

    /**
     * Fails if secondary storage is absent or resolves no file. The hash is parsed as base 16, so
     * a non-hex string throws NumberFormatException.
     */
    private fun verifySingleFile(downloadInfo: DownloadInfo): Boolean {

        val storage = AppFileStorageSecondary()

        if (!isStorageReady(storage)) {
            return false
        }

        val file = getStorageFile(storage)

        return file?.let {
            val fileHash = downloadInfo.downloadHash.toBigInteger(16)

            file.hashMatches(fileHash)

        } ?: false
    }

    private fun verifySplitFiles(downloadInfo: DownloadInfo): Boolean {
        // requireNotNull throws on null splitFiles, and verifyDownload checks for null before
        // calling.
        val splitApkFileNames = requireNotNull(downloadInfo.splitFiles).map { it.name }

        val splitFileList = resolveSplitFiles(splitApkFileNames) ?: return false

        // Keys are name fragments: "-Base" matches the base file and each split name matches its
        // split, with all hashes parsed as hex.
        val splitHashMap = hashMapOf<String, BigInteger>(
            "-Base" to downloadInfo.downloadHash.toBigInteger(16)
        ).apply {
            requireNotNull(downloadInfo.splitFiles).forEach {
                put(it.name, it.hash.toBigInteger(16))
            }
        }

        return verifySplitHashes(splitFileList, splitHashMap)
    }

    private suspend fun verifyAdditionalFiles(downloadInfo: DownloadInfo): Boolean {

        // If two entries share a name, toMap keeps the last hash.
        val additionalFileHashMap =
            requireNotNull(downloadInfo.additionalFiles).map { it.name to it.hash }.toMap(HashMap())

        return verifyHashes(additionalFileHashMap)
    }

    private suspend fun verifyHashes(additionalFileHashMap: Map<String, String>): Boolean {

        for (storageBehaviourSuffix in additionalFileHashMap.keys) {

            // Each name gets a fresh entity, so it has its own ObbFileStorage with the file name
            // as suffix.
            val downloadableEntity = AppObbDownloadableEntity()

            downloadableEntity.addPathSuffix(storageBehaviourSuffix)

            // This goes through getTempFile, so createParentDirs runs even though only existence
            // is tested.
            val internalTempFile = getTempFile(
                downloadableEntity.storageBehaviour,
                TempFileType.INTERNAL_TEMP
            )

            val result =

                when {
                    // When an internal temp file exists, it is checked instead of the installed
                    // expansion file.
                    internalTempFile.exists() -> internalTempFile.hashMatches(
                        additionalFileHashMap[storageBehaviourSuffix]?.toBigInteger(16)
                    )

                    else -> {

                        // Only main versus non-main is passed on, so every non-main name is
                        // checked against the same expansion file.
                        val file = getExpansionFile(downloadableEntity.isMainExpansionPack())

                        if (file?.exists() == true) {
                            file.hashMatches(additionalFileHashMap[storageBehaviourSuffix]?.toBigInteger(16))
                        } else {
                            false
                        }
                    }
                }

            if (!result) {
                return false
            }
        }

        return true
    }

    private fun isStorageReady(storageBehaviour: FileStorage): Boolean {
        return storageBehaviour.isPresent(context)
    }

    private fun verifySplitHashes(
        splitFileList: List<File>,
        splitHashMap: Map<String, BigInteger>
    ): Boolean {
        // Each file takes the first key contained in its name; if several keys match, HashMap
        // iteration order decides. A missing file, or a name containing no key, fails the whole
        // check.
        splitFileList.forEach { splitFile ->

            val matchingKey = splitHashMap.keys.find { splitFile.name.contains(it) }

            if (matchingKey != null) {

                if (!(splitFile.exists() && splitFile.hashMatches(splitHashMap[matchingKey]))) {
                    return false
                }
            } else {
                return false
            }
        }
        return true
    }

    fun getTempFile(
        storageBehaviour: FileStorage,
        tempFileType: TempFileType
    ): File {
        // createParentDirs runs on every call, so existence checks through hasTempFile or
        // verifyHashes also reach it.
        val file = storageBehaviour.getTempDownloadFile(context, tempFileType)
        file.createParentDirs()
        return file
    }

    fun getStorageFile(storageBehaviour: FileStorage): File? {
        return storageBehaviour.resolveFile(context)
    }

    fun hasTempFile(storageBehaviour: FileStorage): Boolean {
        return getTempFile(storageBehaviour, TempFileType.INTERNAL_TEMP).exists()
    }

    suspend fun verifyDownload(downloadInfo: DownloadInfo) = withContext(dispatchers.io) {
        val hashMatch = when {
            downloadInfo.isSplit -> {
                // A split download without splitFiles fails without touching the file system.
                downloadInfo.splitFiles != null && verifySplitFiles(downloadInfo)
            }

            else -> {
                verifySingleFile(downloadInfo)
            }
        }

        when {
            // Additional files count only when flagged and the list is non-empty. The infix "and"
            // does not short-circuit, so they are verified even when hashMatch is already false.
            downloadInfo.hasAdditionalFiles && downloadInfo.additionalFiles.isNullOrEmpty()
                .not() -> hashMatch and verifyAdditionalFiles(
                downloadInfo
            )

            else -> hashMatch
        }
    }

    fun getExpansionFile(isMainExpansionPack: Boolean): File? {
        return ObbFileStorage().findExpansionFile(context, isMainExpansionPack)
    }

    fun deleteFiles(removeTempFiles: Boolean) {

        val storage = AppFileStorage()

        // The external file is always deleted, and the internal one only when removeTempFiles is
        // true.
        val externalFile = storage.findExternalFile(context)

        externalFile?.deleteRecursively()

        if (removeTempFiles) {

            val file = storage.findInternalFile(context)

            file?.deleteRecursively()
        }
    }

    fun hasFile(downloadableEntity: DownloadableEntity): Boolean {

        val file = downloadableEntity.getFile(context)

        return file?.exists() ?: false
    }

    fun hasStorageFile(storageBehaviour: FileStorage): Boolean {

        val file = storageBehaviour.getExternalFile(context)

        return file?.exists() ?: false

    }

    fun removeFile(file: File) {
        storageManager.deleteFile(file)
    }

    /**
     * Returns null, not an empty list, when the secondary file is unresolved or missing.
     */
    fun getFiles(): List<File>? {
        val file = AppFileStorageSecondary().resolveFile(context)

        if (file != null && file.exists()) {

            return listOf(file)
        } else {
            return null
        }
    }

    /**
     * The result lists the base file, resolved with suffix "-Base", and then the splits in the
     * given order. It is null if any file fails to resolve or does not exist.
     */
    fun resolveSplitFiles(splitNames: List<String>): List<File>? {

        val fileList = mutableListOf<File>()

        val baseFile = AppFileStorage()

        baseFile.pathSuffix = "-Base"

        val baseFileResolved = baseFile.resolveFile(context) ?: return null

        // requireNoNulls raises IllegalArgumentException for any null element.
        val resolvedSplitFiles = try {
            splitNames.map { splitPath ->
                AppFileStorage().apply { pathSuffix = splitPath }.resolveFile(context)
            }.requireNoNulls()
        } catch (e: IllegalArgumentException) {
            // One or more split files could not be resolved.
            return null
        }

        fileList.add(baseFileResolved)
        fileList.addAll(resolvedSplitFiles)

        fileList.forEach { file ->
            if (!file.exists()) {
                return null
            }
        }

        return fileList
    }

    /**
     * For each part, the internal temp file is preferred and the external one is the fallback. A
     * part with neither is skipped, and the method returns true whatever happens to any part.
     */
    suspend fun verifyComponentFiles(downloadComponent: DownloadBatch): Boolean {
        downloadComponent.parts.forEach { download ->

            val file = getTempFile(download.storageBehaviour, TempFileType.INTERNAL_TEMP)

            val validFile = when {
                file.exists() -> file

                else -> getTempFile(download.storageBehaviour, TempFileType.EXTERNAL_TEMP)
            }

            val canCopy = validFile.exists()

            if (canCopy) storageManager.copyToPart(validFile, download)
        }

        return true
    }
}
