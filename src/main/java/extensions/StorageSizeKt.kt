/*
 * Formats a byte count using the unit chosen by its power of 1024. Zero or negative counts are
 * shown as 0 bytes.
 */
package extensions

import android.content.Context
import dev.kiki.core.R
import kotlin.math.log10
import kotlin.math.pow

fun Long.formatFileSize(context: Context): String {
  if (this <= 0) {
    return "${DecimalFormatter.format(0.0, context)} ${context.getString(R.string.kiki_size_bytes)}"
  }
  return intArrayOf(
    R.string.kiki_size_bytes,
    R.string.kiki_size_kbytes,
    R.string.kiki_size_mbytes,
    R.string.kiki_size_gbytes,
    R.string.kiki_size_tbytes)
      .let { sizes ->
        (log10(this.toDouble())/ log10(1024.0))
            .toInt()
            .let { index ->
              "${DecimalFormatter.format(this/(1024.0).pow(index.toDouble()), context)} ${context.getString(sizes[index])}"
            }
      }
}
