package app.features

import com.google.gson.annotations.SerializedName

/**
 * A system feature that is available on this device.
 *
 * @param name The name of this Feature.
 * @param versionCode The version of this feature.
 */
data class FeatureDto (
  @field:SerializedName("name") val name: String,
  @field:SerializedName("versionCode") val versionCode: String
)
