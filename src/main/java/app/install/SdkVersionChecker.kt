/*
 * Compares the running device's SDK level against a given minimum.
 */
package app.install

import android.os.Build

internal class SdkVersionChecker() {
    fun isAtLeastSdk(versionCode: Int): Boolean = Build.VERSION.SDK_INT >= versionCode
}
