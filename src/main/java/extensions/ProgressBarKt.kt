/*
 * Colors an indeterminate progress bar: before Lollipop it wraps the drawable with DrawableCompat,
 * tints it and sets it back; later versions apply an SRC_IN color filter in place.
 */
package extensions

import android.graphics.PorterDuff
import android.os.Build
import android.widget.ProgressBar
import androidx.core.graphics.drawable.DrawableCompat

fun ProgressBar.tintIndeterminate(color: Int) {
  if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
    val progressColor = DrawableCompat.wrap(indeterminateDrawable)
    DrawableCompat.setTint(progressColor, color)
    indeterminateDrawable = progressColor
  } else {
    indeterminateDrawable.setColorFilter(color, PorterDuff.Mode.SRC_IN)
  }
}
