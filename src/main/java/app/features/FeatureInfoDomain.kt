package app.features

/**
 * A system feature that is available on this device.
 *
 * @param name The name of this Feature.
 * @param versionCode The version of this feature.
 */
data class FeatureInfoDomain(
  val name: String,
  val versionCode: String,
)
