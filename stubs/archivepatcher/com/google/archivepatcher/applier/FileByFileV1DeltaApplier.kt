/*
 * Stand-in for com.google.archivepatcher's FileByFileV1DeltaApplier, which is not served here.
 * It keeps the one constructor and the applyDelta call that patch/apply/PatchApplier.kt uses, and
 * hands the delta work to io.sigpipe:jbsdiff: the (already inflated) delta stream is read as one
 * bsdiff patch of the whole old file, not as archive-patcher's file-by-file format.
 */
package com.google.archivepatcher.applier

import io.sigpipe.jbsdiff.Patch
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

/**
 * tempDir is never read in this stub; archive-patcher's applier writes its temporary files into
 * that directory.
 */
class FileByFileV1DeltaApplier(private val tempDir: File?) {

    /**
     * Writes the new file to newBlobOut and closes it; any patch failure is an IOException.
     */
    @Throws(IOException::class)
    fun applyDelta(oldBlob: File, deltaIn: InputStream, newBlobOut: OutputStream) {
        val oldBytes = oldBlob.readBytes()
        val patchBytes = deltaIn.use { it.readBytes() }
        newBlobOut.use { out ->
            try {
                Patch.patch(oldBytes, patchBytes, out)
            } catch (e: IOException) {
                throw e
            } catch (e: Exception) {
                throw IOException("patch could not be applied", e)
            }
            out.flush()
        }
    }
}
