/*
 * Checks whether a file's volume can hold a byte count plus a 5 MB margin. It measures free space
 * with StatFs on the parent directory or else the file itself.
 */
package app.obb.download

import android.os.Build
import android.os.StatFs
import java.io.File

internal object FreeSpaceChecker {

    private const val SAFETY_MARGIN = 5L * 1024 * 1024 // 5 MB

    fun hasEnoughSpace(file: File, requiredByte: Long): Boolean {
        val parentDir = file.parentFile

        val stat = when {
            parentDir?.exists() == true -> StatFs(file.parent)
            file.exists() -> StatFs(file.path)
            else -> null
        }

        // With neither path present the free space defaults to the margin, so any non-negative
        // requirement fails.
        val availableBytes = stat?.let { fs ->
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                fs.blockSizeLong * fs.availableBlocksLong
            } else {
                @Suppress("DEPRECATION")
                fs.blockSize.toLong() * fs.availableBlocks
            }
        } ?: SAFETY_MARGIN

        // The comparison is strict: needing 100 MB with 105 MB free gives 105 < 105, which is
        // false.
        return (requiredByte + SAFETY_MARGIN) < availableBytes
    }
}
