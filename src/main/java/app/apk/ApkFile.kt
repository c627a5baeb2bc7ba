/*
 * Wraps a file, reporting its length and opening a fresh stream on each call.
 */
package app.apk

import java.io.File
import java.io.FileInputStream
import java.io.InputStream

/**
 * One APK part on disk.
 */
class ApkFile(val file: File) {
    fun getSize(): Long = file.length()

    fun openInputStream(): InputStream = FileInputStream(file)
}
