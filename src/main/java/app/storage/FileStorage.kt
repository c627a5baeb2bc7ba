/*
 * Defines the contract for mapping an entry named by pathSuffix to its temp, internal and external
 * Files and for checking whether it exists; temp lookups default to INTERNAL_TEMP and external
 * lookups to creating the parent.
 */
package app.storage

import android.content.Context
import app.download.storage.TempFileType
import java.io.File

interface FileStorage {

  var pathSuffix: String

  fun getTempDownloadFile(context: Context, tempFileType: TempFileType = TempFileType.INTERNAL_TEMP): File

  fun getInternalTempFile(context: Context): File

  fun getExternalTempFile(context: Context): File

  fun getExternalFile(context: Context, createParentIfNeeded: Boolean = true): File?

  fun hasData(context: Context): Boolean

  fun isPresent(context: Context): Boolean

  fun resolveFile(context: Context): File?
}
