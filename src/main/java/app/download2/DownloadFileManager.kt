/*
 * Deletes and moves the files of a download part at locations given by a FileStorage. It fetches
 * the Context lazily from the ServiceRegistry on first use. clearStorage removes the resolved file
 * and, optionally, the temp files, while copyToPart moves a source file to the part's external
 * location.
 */
package app.download2

import android.content.Context
import app.download.model.DownloadPart
import app.install.SdkVersionChecker
import app.storage.FileStorage
import di.ServiceRegistry
import java.io.File
import extensions.moveFile

/**
 * Part's Download/Copy/Delete/Clear File Manager
 */
class DownloadFileManager {

    // Services are looked up by class name in the registry
    private val contextLazy: Lazy<Context> = lazy {
       // The first access of context throws if the registry holds no Context under this key.
       ServiceRegistry.getServices()[Context::class.java.name] as Context
    }

    private val buildInfoLazy: Lazy<SdkVersionChecker> = lazy {
       ServiceRegistry.getServices()[SdkVersionChecker::class.java.name] as SdkVersionChecker
    }

    private val context: Context get() = contextLazy.value

    fun clearStorage(
        storageBehaviour: FileStorage,
        removeTempFiles: Boolean
    ) {
        // A null from resolveFile skips deletion, and the Boolean result of delete is ignored.
        storageBehaviour.resolveFile(context)?.delete()
        // The internal and external temp files are each removed only if they exist.
        if (removeTempFiles) {
            val tempFileInternal = storageBehaviour.getInternalTempFile(context)

            if (tempFileInternal.exists()) {
                tempFileInternal.delete()
            }

            val tempFileExternal = storageBehaviour.getExternalTempFile(context)
            if (tempFileExternal.exists()) {
                tempFileExternal.delete()
            }
        }
    }

    private suspend fun copyFile(source: File, destination: File): Boolean {
        // Delegates to moveFile and returns its Boolean as the outcome.
        return source.moveFile(destination)
    }

    suspend fun copyToPart(
        sourceFile: File,
        downloadablePart: DownloadPart
    ): Boolean {
        // Without an external file, returns false and leaves the source untouched.
        val externalFile = downloadablePart.storageBehaviour.getExternalFile(context)
            ?: return false

        return copyFile(sourceFile, externalFile)
    }

    fun deleteFile(file: File): Boolean {
        // Any exception thrown by delete is reported as false, the same as an unsuccessful delete.
        return try {
            file.delete()
        } catch (e: Exception) {
            false
        }
    }
}
