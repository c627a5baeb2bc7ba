package app.ui.util

import android.content.res.Resources

/**
 * Returns the height of the device's screen in pixels.
 *
 * This function uses the `Resources.getSystem()` method to access the device's display metrics
 * and then returns the screen height in pixels.
 *
 * @return The height of the device's screen in pixels.
 */
fun getScreenHeight(): Int {
    // System resources need no Context; the height comes from their display metrics.
    return Resources.getSystem().displayMetrics.heightPixels
}
