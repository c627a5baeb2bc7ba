/*
 * Tells whether any activity can handle the intent, and treats a failed lookup as not resolvable.
 */
package extensions

import android.content.Context
import android.content.Intent

fun Intent.isIntentResolvable(context: Context) : Boolean {
  return try {
    this.resolveActivity(context.packageManager) != null
  } catch (e: Exception) {
    false
  }
}
