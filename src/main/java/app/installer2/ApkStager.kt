/*
 * Writes each part of an ApkSource into a PackageInstaller session under sequential names and
 * reports staging progress as a fraction of the source's total size. It also lists and deletes
 * split files through an ObbFileManager, which is fetched lazily from the ServiceRegistry.
 * stageApk drives the per-part loop and hands each stream to copyStream. copyStream writes the
 * bytes and adds them to one running counter that all parts share.
 */
package app.installer2

import android.content.pm.PackageInstaller
import android.os.Build
import androidx.annotation.RequiresApi
import app.obb.download.ObbFileManager
import di.ServiceRegistry
import source.ApkSource
import java.io.File
import java.io.InputStream
import java.io.OutputStream
import kotlin.jvm.internal.Ref

class ApkStager {
    private val helperLazy by lazy { ServiceRegistry.getServices()[ObbFileManager::class.java.name] as ObbFileManager }

    private fun getHelper(): ObbFileManager {
        return helperLazy
    }

    private companion object {
        private const val COPY_BUFFER_SIZE = 1024 * 1024
    }

    private suspend fun copyStream(
        input: InputStream,
        totalCopied: Ref.LongRef,
        session: PackageInstaller.Session,
        totalSize: Float,
        output: OutputStream
    ) {
        var read: Int
        val buffer = ByteArray(COPY_BUFFER_SIZE)
        // The loop stops on end of stream, where read returns -1, and also on a 0-byte read. Each
        // chunk is at most COPY_BUFFER_SIZE bytes.
        while (input.read(buffer).also { read = it } > 0) {
            output.write(buffer, 0, read)
            // The counter carries over from earlier parts, so progress keeps rising across parts
            // instead of resetting. For example, with a 4 MB total and one 1 MB chunk already
            // copied, progress is 0.25.
            totalCopied.element += read.toLong()
            session.setStagingProgress(totalCopied.element.toFloat() / totalSize)
        }
    }

    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    suspend fun stageApk(session: PackageInstaller.Session, source: ApkSource): Boolean {
        val totalSize = source.getTotalSize()
        val totalCopied = Ref.LongRef()
        var partIndex = 0
        session.setStagingProgress(0f)
        // Any exception from opening, writing or syncing a part turns into false. The return false
        // below also exits stageApk directly.
        return runCatching {
            while (source.hasNext()) {
                source.next()
                source.openInputStream().use { input ->
                    val sizeBytes = source.getSize() ?: 0L
                    // A part without a stream or a known size aborts staging
                    if (input == null || sizeBytes == 0L) {
                        return false
                    }
                    // Parts are named 0.apk, 1.apk and so on, in the order the source yields them.
                    val name = String.format("%d.apk", partIndex++)
                    session.openWrite(name, 0L, sizeBytes).use { out ->
                        copyStream(input, totalCopied, session, totalSize, out)
                        // Syncs the written bytes to disk while the session stream is still open.
                        session.fsync(out)
                    }
                }
            }
            session.setStagingProgress(1f)
        }.isSuccess
    }

    /**
     * A null or empty list returns every file the helper holds. Otherwise only the named splits
     * are resolved.
     */
    suspend fun loadSplitFiles(splitNames: List<String>?): List<File>? {
        return if (splitNames.isNullOrEmpty()) {
            getHelper().getFiles()
        } else {
            getHelper().resolveSplitFiles(splitNames)
        }
    }

    fun clearStaging() {
        getHelper().deleteFiles(true)
    }
}
