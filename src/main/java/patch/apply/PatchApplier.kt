/*
 * Rebuilds an APK by applying a downloaded file-by-file delta to the installed APK, then checks
 * the result's hash and reports the outcome as a DiffResult. applyPatch finds the installed APK
 * and passes it to runPatch. That call yields once to observe cancellation, then applies the delta
 * on the IO dispatcher by inflating the patch stream into the result file. Files are deleted as
 * each failure or success path requires.
 */
package patch.apply

import android.content.Context
import app.download.model.DiffResult
import app.install.support.getApkFile
import extensions.hashMatches
import com.google.archivepatcher.applier.FileByFileV1DeltaApplier
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.math.BigInteger
import java.util.concurrent.CancellationException
import java.util.zip.Inflater
import java.util.zip.InflaterInputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.yield

/**
 * Applies an archive patch observing the cancellation signal.
 */
suspend fun applyPatch(
  context: Context,
  downloadedPatchFile: File,
  resultFile: File,
  hash: BigInteger?
): DiffResult {
  val installedApkFile = getApkFile(context)
  return runPatch(installedApkFile, downloadedPatchFile, resultFile, hash)
}

private suspend fun applyDeltaOnIo(
  oldFile: File,
  patchFile: File,
  resultFile: File,
) = withContext(Dispatchers.IO) {
  applyDeltaFiles(oldFile, patchFile, resultFile)
}

private fun applyDeltaFiles(
  oldFile: File,
  patchFile: File,
  patchResultFile: File,
) {
  // The true flag reads raw deflate data with no zlib header; end() in finally frees the
  // inflater's native memory even if applying throws.
  val inflater = Inflater(true)
  try {
    FileInputStream(patchFile).use { patchFileStream ->
      val inflaterStream =
        InflaterInputStream(patchFileStream, inflater, 8192)
      // The applier gets the result file's parent directory to use for its own working files.
      FileOutputStream(patchResultFile).use { patchResultFileStream ->
        FileByFileV1DeltaApplier(patchResultFile.parentFile)
          .applyDelta(oldFile, inflaterStream, patchResultFileStream)
      }
    }
  } finally {
    inflater.end()
  }
}

private suspend fun runPatch(
  existingApkFile: File?,
  downloadedPatchFile: File,
  patchResultTempFile: File,
  hash: BigInteger?
): DiffResult {
  if (null == existingApkFile) {
    // With no base APK, both files are removed so nothing stale remains.
    downloadedPatchFile.delete()
    patchResultTempFile.delete()
    return DiffResult.BASE_APK_NOT_FOUND_FAILURE
  }

  // Gives a pending cancellation a chance to stop the work before any file is read.
  yield()
  try {
    applyDeltaOnIo(
      existingApkFile,
      downloadedPatchFile,
      patchResultTempFile
    )
  } catch (e: CancellationException) {
    // Patcher has been cancelled, return cancelled state immediately.
    patchResultTempFile.delete()
    return DiffResult.PATCH_OPERATION_CANCELLED
  } catch (e: Exception) {
    // Only the partial result is removed here; the downloaded patch is kept.
    patchResultTempFile.delete()
    return DiffResult.PATCH_OPERATION_FAILURE
  }

  // The patch is deleted once applying succeeds, even if the hash check below then fails.
  downloadedPatchFile.delete()

  // Patch was successful, validate that the new file matches the expected hash.
  if (!patchResultTempFile.hashMatches(hash)) {
    patchResultTempFile.delete()
    return DiffResult.RESULT_HASH_INVALID_FAILURE
  }
  return DiffResult.SUCCESS
}
