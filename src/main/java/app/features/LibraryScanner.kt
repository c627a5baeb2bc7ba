package app.features

import di.ServiceRegistry
import app.install.GlobalDispatchers
import java.io.File
import java.io.IOException
import javax.inject.Inject
import kotlinx.coroutines.withContext

class LibraryScanner private constructor(private val nativeDirectories: Array<String>) {
  private val dispatchers by
    lazy {
      ServiceRegistry.getServices()[GlobalDispatchers::class.java.name] as GlobalDispatchers
    }

  @Inject
  constructor() : this(arrayOf("/system/etc", "/vendor/etc"))

  /**
   * Retrieves the names of the libraries listed in the public.libraries*.txt files of the
   * native library directories.
   */
  suspend fun scanLibraries(): List<String> = withContext(dispatchers.io) {
    // A set, so a name listed in several files is returned once.
    val libraries = mutableSetOf<String>()
    // One IOException ends the whole scan, skipping the remaining files and directories.
    try {
      for (nativeDirectoryPath in nativeDirectories) {
        val sysNativeLibrariesRoot = File(nativeDirectoryPath)
        val files =
          if (sysNativeLibrariesRoot.isDirectory) {
            // listFiles may return null on an I/O error; that is treated like an empty directory.
            sysNativeLibrariesRoot.listFiles { _, name -> isLibraryListFile(name) }
          } else {
            null
          }
        // Scan each public.libraries*.txt file in the native library directories.
        if (!files.isNullOrEmpty()) {
          for (file in files) {
            if (file.isFile && file.canRead()) {
              libraries += readLibraryNames(file)
            }
          }
        }
      }
    } catch (exception: IOException) {
      // Keep whatever was collected before the read failure
    }
    libraries.toList()
  }

  /** Reads the library names listed in [file], without their .so suffix. */
  private fun readLibraryNames(file: File): List<String> {
    val libraryLines = file.readLines()
    // Only lines ending exactly in .so are kept, so comments and lines with trailing spaces are
    // dropped; libfoo.so becomes libfoo.
    val onSoExtension = libraryLines.filter { it.endsWith(".so") }
    return onSoExtension.map { it.removeSuffix(".so") }
  }

  /**
   * Matches, for example, public.libraries.txt and public.libraries-vendor.txt.
   */
  private fun isLibraryListFile(fileName: String): Boolean =
    fileName.contains("public.libraries") && fileName.endsWith(".txt")
}
