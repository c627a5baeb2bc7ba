/*
 * Resolves download files for OBB storage. The external file sits in a folder named after the
 * package, beside the app's OBB directory, and storageFolderPath is ignored there. Internal and
 * temp files keep the "kiki/<folder>/<name>" layout. getExistingFile prefers an existing internal
 * file. Otherwise it tries the external path and turns any exception into null.
 */
package app.download.storage

import android.content.Context
import extensions.createParentDirs
import java.io.File

class ObbStorageLocator : StorageLocator {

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
     * With the standard obbDir of Android/obb/<package>, its parent is Android/obb, so the file
     * lands at Android/obb/<package>/<fileName>.
     */
    override fun getExternalFile(
        context: Context,
        storageFolderPath: String,
        fileName: String,
        createParentIfNeeded: Boolean
    ): File =
        File(File(context.obbDir.parentFile, context.packageName), fileName)
            .apply { if (createParentIfNeeded) createParentDirs() }

    /**
     * Temp files go to the external files directory, not the OBB directory.
     */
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
        // The internal check creates parent directories even when the file is missing.
        return if (isFileExists) {
            getInternalFile(context, storageFolderPath, fileName)
                .takeIf { it.exists() }
                ?: runCatching { getExternalFile(context, storageFolderPath, fileName) }.getOrNull()
        } else {
            null
        }
    }
}
