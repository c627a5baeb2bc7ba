/*
 * Gives the same APP-type mapping from pathSuffix to internal, external, temp and patch-temp Files
 * as the other APP storage class, but builds every path through DefaultStorageLocator. Names are
 * recomputed from pathSuffix on each call, so pathSuffix must be set before any lookup. hasData,
 * isPresent and resolveFile check the locations that this locator returns.
 */
package app.storage

import android.content.Context
import app.download.storage.DefaultStorageLocator
import app.download.storage.StorageType
import app.download.storage.TempFileType
import java.io.File

class AppFileStorageSecondary : FileStorage {

  private val storageType = StorageType.APP
  private val fileHelper = DefaultStorageLocator()

  override var pathSuffix: String = ""

  private fun getTempName() = "${pathSuffix}_temp${storageType.fileExtension}"

  private fun getPatchTempName() = "${pathSuffix}_patch_temp${storageType.fileExtension}"

  private fun getInternalFile(context: Context): File =
    fileHelper.getInternalFile(
      context,
      storageType.folderName,
      getFileName(),
    )

  /**
   * Patch temp files use the locator's temp-file methods with the patch-temp name, so they differ
   * from the regular temp file only by name.
   */
  private fun getInternalPatchTempFile(context: Context): File =
    fileHelper.getInternalTempFile(
      context,
      storageType.folderName,
      getPatchTempName(),
    )

  private fun getExternalPatchTempFile(context: Context): File =
    fileHelper.getExternalTempFile(
      context,
      storageType.folderName,
      getPatchTempName(),
    )

  fun getFileName() = "$pathSuffix${storageType.fileExtension}"

  /**
   * The when is exhaustive over the four TempFileType values, so adding a value forces a mapping
   * here.
   */
  override fun getTempDownloadFile(context: Context, tempFileType: TempFileType): File =
    when (tempFileType) {
      TempFileType.EXTERNAL_TEMP -> getExternalTempFile(context)
      TempFileType.INTERNAL_TEMP -> getInternalTempFile(context)
      TempFileType.INTERNAL_PATCH_TEMP -> getInternalPatchTempFile(context)
      TempFileType.EXTERNAL_PATCH_TEMP -> getExternalPatchTempFile(context)
    }

  override fun getInternalTempFile(context: Context): File =
    fileHelper.getInternalTempFile(
      context,
      storageType.folderName,
      getTempName(),
    )

  override fun getExternalTempFile(context: Context): File =
    fileHelper.getExternalTempFile(
      context,
      storageType.folderName,
      getTempName(),
    )

  override fun getExternalFile(context: Context, createParentIfNeeded: Boolean): File =
    fileHelper.getExternalFile(
      context,
      storageType.folderName,
      getFileName(),
      createParentIfNeeded,
    )

  /**
   * Looks at the folder holding the default INTERNAL_TEMP file and returns true only if that
   * folder exists and its listing is non-null and non-empty.
   */
  override fun hasData(context: Context): Boolean =
    getTempDownloadFile(context).parentFile?.let { dir -> dir.exists() && !dir.list().isNullOrEmpty() } ?: false

  /**
   * The internal location is tried first, and the external lookup uses the default
   * createParentIfNeeded of true.
   */
  override fun isPresent(context: Context): Boolean =
    getInternalFile(context).exists() || getExternalFile(context).exists()

  /**
   * isPresent is evaluated before the call, and its result is passed to the locator along with the
   * name.
   */
  override fun resolveFile(context: Context): File? =
    fileHelper.getExistingFile(
      context,
      storageType.folderName,
      getFileName(),
      isPresent(context),
    )
}
