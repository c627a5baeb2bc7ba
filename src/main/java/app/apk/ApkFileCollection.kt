/*
 * Walks a fixed list of APK files with the ApkSource cursor.
 */
package app.apk

import source.ApkSource
import java.io.InputStream

/**
 * Yields the given APK files in list order.
 */
class ApkFileCollection(private val apkFiles: List<ApkFile>) : ApkSource {

    /**
     * -1 means before the first file, so getSize and openInputStream return null until next().
     * With two files, two next() calls reach index 1, and hasNext() is then 2 < 2, false.
     */
    private var index = -1

    private val current: ApkFile?
        get() = apkFiles.getOrNull(index)

    override fun hasNext(): Boolean = index + 1 < apkFiles.size

    override fun next() {
        index++
    }

    override fun getSize(): Long? = current?.getSize()

    override fun openInputStream(): InputStream? = current?.openInputStream()

    override fun getTotalSize(): Float = apkFiles.sumOf { it.getSize() }.toFloat()
}
