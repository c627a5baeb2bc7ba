package app.features

/**
 * Information about a system library.
 *
 * @param name The name of the library reported by the system.
 * @param type The type of the library.
 * @param versionCode The version of the library.
 */
data class LibraryInfoDomain(
  val name: String,
  val type: LibraryType,
  val versionCode: String,
)
