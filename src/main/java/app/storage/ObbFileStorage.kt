/*
 * Maps an OBB-type entry named by pathSuffix to Files through ObbStorageLocator, and finds main or
 * patch expansion files inside the external location. Only the plain temp name is used, so the
 * patch-temp types get no separate path. External lookups are wrapped so that a failure yields
 * null, and isPresent and findExpansionFile treat that null as absent.
 */
package app.storage

import android.content.Context
import app.download.storage.ObbStorageLocator
import app.download.storage.StorageType
import app.download.storage.TempFileType
import java.io.File

class ObbFileStorage : FileStorage {

  private val storageType = StorageType.OBB
  private val fileHelper = ObbStorageLocator()
  private fun tempName() = "${pathSuffix}_temp${storageType.fileExtension}"

  override var pathSuffix: String = ""

  fun getFileName() = "$pathSuffix${storageType.fileExtension}"

  /**
   * Only EXTERNAL_TEMP selects the external temp file; INTERNAL_TEMP and both patch types fall
   * through to the else branch.
   */
  override fun getTempDownloadFile(context: Context, tempFileType: TempFileType): File =
    if (tempFileType == TempFileType.EXTERNAL_TEMP) {
      getExternalTempFile(context)
    } else {
      getInternalTempFile(context)
    }

  override fun getInternalTempFile(context: Context): File =
    fileHelper.getExternalTempFile(
      context,
      storageType.folderName,
      tempName(),
    )

  private fun getInternalFile(context: Context): File =
    fileHelper.getInternalFile(
      context,
      storageType.folderName,
      getFileName(),
    )

  override fun getExternalTempFile(context: Context): File =
    fileHelper.getExternalTempFile(
      context,
      storageType.folderName,
      tempName(),
    )

  /**
   * runCatching catches any exception from the locator and turns it into null, which is why this
   * override, unlike the APP classes, returns File?.
   */
  override fun getExternalFile(context: Context, createParentIfNeeded: Boolean): File? =
    runCatching {
      fileHelper.getExternalFile(
        context,
        storageType.folderName,
        getFileName(),
        createParentIfNeeded,
      )
    }.getOrNull()

  override fun hasData(context: Context): Boolean =
    getTempDownloadFile(context).parentFile?.let { dir -> dir.exists() && !dir.list().isNullOrEmpty() } ?: false

  override fun isPresent(context: Context): Boolean {
    // A null external file does not equal true, so it counts as absent.
    return getInternalFile(context).exists() || getExternalFile(context)?.exists() == true
  }

  override fun resolveFile(context: Context): File? =
    fileHelper.getExistingFile(
      context,
      storageType.folderName,
      getFileName(),
      isPresent(context),
    )

  fun findExpansionFile(
    context: Context,
    isMainExpansionPack: Boolean = true,
    createParentIfNeeded: Boolean = true,
  ): File? {
    val prefix = if (isMainExpansionPack) {
      "main"
    } else {
      "patch"
    }
    // The external file is treated as a directory here. listFiles returns null when it is not a
    // directory or cannot be read, and that ends the search with null.
    val file = getExternalFile(context, createParentIfNeeded)
    val fileList = file?.listFiles() ?: return null

    // Return the first file whose name starts with the expansion prefix
    for (obbFile in fileList) {
      val fileName = obbFile.name
      if (fileName.startsWith(prefix, ignoreCase = true)) {
        return obbFile
      }
    }
    return null
  }
}
