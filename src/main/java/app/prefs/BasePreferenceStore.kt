/*
 * Wraps a private SharedPreferences file, named by each subclass, with typed get and put calls
 * that dispatch on the runtime type of the value. The context and preferences are resolved lazily,
 * so preferenceName is first read on the first get or put.
 */
package app.prefs

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import di.ServiceRegistry

abstract class BasePreferenceStore {

  private val context by
    lazy { ServiceRegistry.getServices()[Context::class.java.name] as Context }

  private val preferences by
    lazy { context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE) }

  abstract val preferenceName: String

  /**
   * Supports String, Int, Float, Double, Long and Boolean. Any other type, including a null
   * default, throws IllegalArgumentException, and the result is cast back to T unchecked.
   */
  @Suppress("UNCHECKED_CAST")
  fun <T> getValue(key: String, defaultValue: T): T =
    when (defaultValue) {
        is String -> preferences.getString(key, defaultValue)
        is Int -> preferences.getInt(key, defaultValue)
        is Float -> preferences.getFloat(key, defaultValue)
        // Doubles are stored as floats, so widen the stored value back
        is Double -> preferences.getFloat(key, defaultValue.toFloat()).toDouble()
        is Long -> preferences.getLong(key, defaultValue)
        is Boolean -> preferences.getBoolean(key, defaultValue)
        else -> throw IllegalArgumentException("getValue Type of value is not supported")
      }
      as T

  /**
   * Each call opens a new editor. With commit = true the write is saved synchronously; otherwise
   * apply() saves it in the background.
   */
  @SuppressLint("ApplySharedPref")
  fun <T> putValue(key: String, value: T, commit: Boolean = false) {

    preferences.edit().apply {
      writeToEditor(this, key, value)
      if (commit) commit() else apply()
    }
  }

  /**
   * Doubles are narrowed to Float, so 0.1 reads back as 0.10000000149011612. A null value throws
   * IllegalArgumentException.
   */
  private fun <T> writeToEditor(
    editor: SharedPreferences.Editor,
    key: String,
    value: T,
  ): SharedPreferences.Editor {
    return when (value) {
      is String -> editor.putString(key, value)
      is Int -> editor.putInt(key, value)
      is Float -> editor.putFloat(key, value)
      is Double -> editor.putFloat(key, value.toFloat())
      is Long -> editor.putLong(key, value)
      is Boolean -> editor.putBoolean(key, value)
      else -> throw IllegalArgumentException("putOnly Type of value is not supported")
    }
  }
}
