/*
 * Resolves files with the same "kiki/<folder>/<name>" layout, under the app's internal files
 * directory or its external files directory. Internal and temp lookups always create the parent
 * directories, while external lookups create them only on request, which is the default.
 * getExistingFile returns the internal file if it exists. Otherwise it returns the external path,
 * whether or not that path exists, or null when the caller says nothing exists.
 */
package app.download.storage

import android.content.Context
import extensions.createParentDirs
import java.io.File

class FallbackStorageLocator : StorageLocator {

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
     * If getExternalFilesDir(null) returns null, the resulting File holds a relative path.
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

    fun getExternalTempFile(
        context: Context,
        storageFolderPath: String,
        tempFileName: String
    ): File =
        File(
            context.getExternalFilesDir(null),
            "kiki/$storageFolderPath/$tempFileName"
        ).apply { createParentDirs() }

    fun getInternalTempFile(
        context: Context,
        storageFolderPath: String,
        tempFileName: String
    ): File =
        File(
            context.filesDir,
            "kiki/$storageFolderPath/$tempFileName"
        ).apply { createParentDirs() }

    fun getExistingFile(
        context: Context,
        storageFolderPath: String,
        fileName: String,
        isFileExists: Boolean
    ): File? {
        // Parent directories are created on both the internal and the external path, even though
        // this method only looks up files.
        return if (isFileExists) {
            getInternalFile(context, storageFolderPath, fileName)
                .takeIf { it.exists() }
                ?: getExternalFile(context, storageFolderPath, fileName)
        } else {
            // Returns null straight away, without checking the disk.
            null
        }
    }
}
