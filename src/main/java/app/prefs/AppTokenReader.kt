/*
 * Reads the app token and optional server URL from the application's manifest meta-data, looked up
 * through OkDownloadProvider's context.
 */
package app.prefs

import android.content.pm.PackageManager
import android.os.Bundle
import com.liulishuo.okdownload.OkDownloadProvider

class AppTokenReader {

  /**
   * error() throws IllegalStateException when the token key is absent.
   */
  fun getAppToken(): String =
    metaData()["dev.kiki.core.APP_TOKEN"]?.toString()
      ?: error("missing appToken, please add your app token in manifest file")

  /**
   * The update server's base URL, or null for the built-in one.
   */
  fun getServerUrl(): String? = metaData()["dev.kiki.core.SERVER_URL"]?.toString()

  private fun metaData(): Bundle {
    val applicationInfo =
      OkDownloadProvider.context.packageManager.getApplicationInfo(
        OkDownloadProvider.context.packageName,
        PackageManager.GET_META_DATA,
      )
    // Absent meta-data yields an empty Bundle, so lookups return null instead of failing.
    return applicationInfo.metaData ?: Bundle()
  }
}
