package app.prefs

import android.content.pm.PackageManager
import com.liulishuo.okdownload.OkDownloadProvider

class AppTokenReader {

  fun getAppToken(): String {
    val applicationInfo =
      OkDownloadProvider.context.packageManager.getApplicationInfo(
        OkDownloadProvider.context.packageName,
        PackageManager.GET_META_DATA,
      )
    // Any meta-data value type is accepted through toString; a missing token throws
    // IllegalStateException.
    return applicationInfo.metaData["dev.kiki.core.APP_TOKEN"]?.toString()
      ?: error("missing appToken, please add your app token in manifest file")
  }
}
