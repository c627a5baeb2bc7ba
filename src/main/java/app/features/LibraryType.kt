package app.features

/**
 * System library types.
 *
 * @param code The type code
 */
enum class LibraryType(val code: Int) {
  /** The library is unknown or could not be categorized.  */
  TYPE_UNKNOWN(0),

  /** Libraries for the Native Development Kit (NDK).  */
  NDK(1),

  /** Built-in system libraries.  */
  BUILT_IN(2),

  /** Dynamic libraries.  */
  DYNAMIC(3),

  /** Static libraries.  */
  STATIC(4),
}
