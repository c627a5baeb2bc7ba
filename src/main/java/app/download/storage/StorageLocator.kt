package app.download.storage

import android.content.Context
import java.io.File

/**
 * The shared contract of the locators: it maps a folder and a file name to an external File and
 * creates parent directories unless told not to.
 */
interface StorageLocator {
    fun getExternalFile(
        context: Context,
        storageFolderPath: String,
        fileName: String,
        createParentIfNeeded: Boolean = true
    ): File
}
