/*
 * Reads version code and icon from package info, using the long version code on Android P and
 * later and the int code widened to Long before that.
 */
package extensions

import android.content.Context
import android.content.pm.PackageInfo
import android.graphics.drawable.Drawable
import android.os.Build

fun PackageInfo.versionCodeSDKAware() : Long {
  return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
    longVersionCode
  } else {
    versionCode.toLong()
  }
}

fun PackageInfo.getAppIcon(context: Context) : Drawable {
  return applicationInfo.loadIcon(context.packageManager)
}
