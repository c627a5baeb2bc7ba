package app.features

import com.google.gson.annotations.SerializedName

/**
 * Information about a system library.
 *
 * @param name The name of the library reported by the system.
 * @param type The type code of the library.
 * @param versionCode The version of the library.
 */
data class LibraryDto(
  @field:SerializedName("name") val name: String,
  @field:SerializedName("type") val type: Int,
  @field:SerializedName("versionCode") val versionCode: String,
)
