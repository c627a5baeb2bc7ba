/*
 * Maps one APP-type storage entry, named by pathSuffix, to concrete Files in internal and external
 * app storage. Every path is built by FallbackStorageLocator from the type's folder name and a
 * file name derived from pathSuffix plus the type's extension. Names are rebuilt from pathSuffix
 * on each call, so it must be set before any lookup, and changing it redirects all later paths.
 * The presence and data checks inspect the locations the locator returns. findExternalFile and
 * findInternalFile look up the type's folder itself under a fixed subdirectory.
 */
package app.storage

import android.content.Context
import app.download.storage.FallbackStorageLocator
import app.download.storage.StorageType
import app.download.storage.TempFileType
import java.io.File

class AppFileStorage : FileStorage {

  private val storageType = StorageType.APP
  private val fileHelper = FallbackStorageLocator()

  override var pathSuffix: String = ""

  /**
   * Temp and patch-temp names share the final name's extension and differ only by the inserted
   * marker; a suffix "x" with extension ".e" gives "x_temp.e" and "x_patch_temp.e".
   */
  private fun getTempName() = "${pathSuffix}_temp${storageType.fileExtension}"

  private fun getPatchTempName() = "${pathSuffix}_patch_temp${storageType.fileExtension}"

  private fun getInternalFile(context: Context): File =
    fileHelper.getInternalFile(
      context,
      storageType.folderName,
      getFileName(),
    )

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
   * Each of the four TempFileType values has its own location, and the when is exhaustive, so a
   * new enum value will not compile here until it is mapped.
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
   * Checks the parent folder of the default INTERNAL_TEMP file, not the temp file itself. The
   * result is true only when that folder exists and lists at least one entry, and a null listing
   * after an I/O error counts as no data.
   */
  override fun hasData(context: Context): Boolean =
    getTempDownloadFile(context).parentFile?.let { dir -> dir.exists() && !dir.list().isNullOrEmpty() } ?: false

  /**
   * The internal file is checked first, and getExternalFile is called with createParentIfNeeded
   * left at its default of true.
   */
  override fun isPresent(context: Context): Boolean =
    getInternalFile(context).exists() || getExternalFile(context).exists()

  /**
   * Presence is computed first and handed to the locator together with the folder and file name;
   * the nullable result comes straight from getExistingFile.
   */
  override fun resolveFile(context: Context): File? =
    fileHelper.getExistingFile(
      context,
      storageType.folderName,
      getFileName(),
      isPresent(context),
    )

  /**
   * Returns the type's folder, which is a directory rather than the named file, under the fixed
   * subfolder of external app files, or null when it is not on disk.
   */
  fun findExternalFile(context: Context): File? {
    // Locate the storage folder under external app storage, if it exists
    val externalDir = File(context.getExternalFilesDir(null), "kiki")
    val externalFileLocation = File(externalDir, storageType.folderName)
    return externalFileLocation.takeIf(File::exists)
  }

  /**
   * Does the same lookup as findExternalFile, but rooted at context.filesDir, the internal app
   * files directory.
   */
  fun findInternalFile(context: Context): File? {
    val internalDir = File(context.filesDir, "kiki")
    val internalFileLocation = File(internalDir, storageType.folderName)
    return internalFileLocation.takeIf(File::exists)
  }
}
