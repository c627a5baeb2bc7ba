/*
 * Turns the system features reported by the package manager into name and version pairs. The
 * context and SDK checker come from the service registry, each resolved lazily on first use, so
 * the registry must hold both before the first collect call.
 */
package app.features

import android.content.Context
import android.content.pm.FeatureInfo
import android.os.Build
import di.ServiceRegistry
import app.install.SdkVersionChecker

/**
 *
 * Collector for system hardware feature information.
 *
 */
class FeatureInfoCollector {

  private val buildInfo by
    lazy {
      ServiceRegistry.getServices()[SdkVersionChecker::class.java.name] as SdkVersionChecker
    }

  private val context by
    lazy { ServiceRegistry.getServices()[Context::class.java.name] as Context }

  private fun FeatureInfo.toFeatureInfo(): FeatureInfoDomain {
    val versionCode =
      when {
        // A null name marks the OpenGL ES entry, whose version comes from glEsVersion and whose
        // name falls back to "openGlEsVersion".
        name != null -> {
          // FeatureInfo.version exists only from API N onward, so older platforms report "0".
          if (buildInfo.isAtLeastSdk(Build.VERSION_CODES.N)) {
            version.toString()
          } else {
            "0"
          }
        }
        else -> glEsVersion
      }
    return FeatureInfoDomain(name ?: "openGlEsVersion", versionCode)
  }

  /**
   * Retrieves system features from PackageManager and converts them into [FeatureInfoDomain]
   * instances.
   */
  fun collectFeatures(): List<FeatureInfoDomain> =
    context.packageManager.systemAvailableFeatures?.map { it.toFeatureInfo() } ?: listOf()
}
