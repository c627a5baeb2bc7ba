/*
 * SHA-1 hashing, moving files with byte-count progress, and building shareable URIs for files.
 * Hashing reads the file through a 16 KiB buffer. A move first tries a rename and otherwise copies
 * in 1 KiB chunks, reporting the running byte total to a suspend callback, which callers can
 * ignore or collect as a Flow.
 */
package extensions

import android.content.Context
import android.net.Uri
import android.os.Build
import androidx.core.content.FileProvider
import app.install.SdkVersionChecker
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.math.BigInteger
import java.security.MessageDigest
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

/**
 * Gives the digest as a non-negative BigInteger (signum 1), or null if hashing fails, for example
 * on a missing or unreadable file.
 */
fun File.computeHash(): BigInteger? {
  val buffer = ByteArray(1024 * 16)
  return try { BigInteger(1, digestFile(buffer)) } catch (e: Exception) { null }
}

/**
 * A null expected hash skips the check and passes. A non-null hash fails when the file cannot be
 * hashed, because computeHash then returns null.
 */
fun File.hashMatches(hash: BigInteger?): Boolean = hash == null || hash == computeHash()

private fun File.digestFile(buffer: ByteArray): ByteArray {
  val digest = MessageDigest.getInstance("SHA-1")
  FileInputStream(this).use { fis ->
    var n = fis.read(buffer)
    // Stops when read returns -1 at end of file, or 0. Each chunk feeds only the n bytes actually
    // read.
    while (n > 0) {
      digest.update(buffer, 0, n)
      n = fis.read(buffer)
    }
  }
  return digest.digest()
}

fun File.createParentDirs() {
  try {
    val parent = this.parentFile
    if (parent != null && !parent.exists()) {
      parent.mkdirs()
    }
  } catch (e: Exception) {
  }
}

suspend fun File.moveFile(destination: File) = moveFileWithCallback(destination) {}

suspend fun File.moveFileProgress(destination: File): Flow<Int> = flow {
  // A failed move keeps the source and ends the flow with an error, so the collector sees it.
  if (!moveFileWithCallback(destination) { emit(it) }) throw IOException("cannot move $this to $destination")
  delete()
}

suspend fun File.moveFileWithCallback(destination: File, progressChange: suspend (Int) -> Unit) : Boolean = moveFileInternal(destination, progressChange)

/**
 * Any failure other than cancellation returns false rather than throwing.
 */
private suspend fun File.moveFileInternal(destination: File, progressChange: suspend (Int) -> Unit): Boolean {
  var from: InputStream? = null
  var to: OutputStream? = null
  try {
    if (destination.parentFile == null) throw IllegalStateException("parent file is null")
    // Missing parent directories are created first so that both rename and copy can create the
    // destination.
    destination.createParentDirs()
    // When both paths are on the same filesystem, a rename avoids copying. On success, progress
    // jumps straight to the whole file's length.
    if (this.renameTo(destination)) {
      progressChange(destination.length().toInt())
      return true
    }
    from = FileInputStream(this)
    to = FileOutputStream(destination)
    var downloadedSize = 0
    val buffer = ByteArray(1024)
    var read = from.read(buffer)
    while (read != -1) {
      to.write(buffer, 0, read)
      downloadedSize += read
      read = from.read(buffer)
      // The callback receives the running byte total: a 2500-byte file reports 1024, 2048, then
      // 2500.
      progressChange(downloadedSize)
    }
    // The source is deleted only once all of it was copied.
    delete()
    return true
  } catch (e: CancellationException) {
    throw e
  } catch (e: Exception) {}
  finally {
    from?.close()
    to?.flush()
    to?.close()
  }
  return false
}

/**
 * From Android N this returns a FileProvider content URI whose authority is the package name plus
 * a fixed suffix; earlier versions get a plain file URI.
 */
internal fun File.toShareUri(buildInfo: SdkVersionChecker, context: Context): Uri {
  return if (buildInfo.isAtLeastSdk(Build.VERSION_CODES.N)) {
    FileProvider.getUriForFile(context, "${context.applicationContext.packageName}.kiki.core.provider", this)
  } else {
    Uri.fromFile(this)
  }
}
