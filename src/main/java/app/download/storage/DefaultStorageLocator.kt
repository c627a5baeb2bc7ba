/*
 * Maps a folder path and a file name to files under "kiki/<folder>/<name>", inside either the
 * app's internal files directory or its external files directory. Internal and temp lookups always
 * create the parent directories. External lookups create them only when createParentIfNeeded is
 * true, which is the interface default. getExistingFile prefers an internal file that already
 * exists, and otherwise returns the external path without checking whether it exists.
 */
package app.download.storage

import android.content.Context
import extensions.createParentDirs
import java.io.File

class DefaultStorageLocator : StorageLocator {

    fun getInternalFile(
        context: Context,
        storageFolderPath: String,
        fileName: String
    ): File =
        File(
            context.filesDir,
            "kiki/$storageFolderPath/$fileName"
        ).apply { createParentDirs() }

    /**
     * getExternalFilesDir(null) may return null when shared storage is unavailable; File then
     * treats the child path as relative.
     */
    override fun getExternalFile(
        context: Context,
        storageFolderPath: String,
        fileName: String,
        createParentIfNeeded: Boolean
    ): File =
        File(
            context.getExternalFilesDir(null),
            "kiki/$storageFolderPath/$fileName"
        ).apply { if (createParentIfNeeded) createParentDirs() }

    fun getInternalTempFile(
        context: Context,
        storageFolderPath: String,
        tempFileName: String
    ): File =
        File(
            context.filesDir,
            "kiki/$storageFolderPath/$tempFileName"
        ).apply { createParentDirs() }

    fun getExternalTempFile(
        context: Context,
        storageFolderPath: String,
        tempFileName: String
    ): File =
        File(
            context.getExternalFilesDir(null),
            "kiki/$storageFolderPath/$tempFileName"
        ).apply { createParentDirs() }

    fun getExistingFile(
        context: Context,
        storageFolderPath: String,
        fileName: String,
        isFileExists: Boolean
    ): File? {
        // The internal check creates parent directories as a side effect. The external fallback
        // uses the default createParentIfNeeded of true.
        return if (isFileExists) {
            getInternalFile(context, storageFolderPath, fileName)
                .takeIf { it.exists() }
                ?: getExternalFile(context, storageFolderPath, fileName)
        } else {
            // When the caller reports that no file exists, the disk is not touched.
            null
        }
    }
}
