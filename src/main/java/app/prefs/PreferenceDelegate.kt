/*
 * A property delegate that reads its key from the store once and then serves the cached value.
 * Each write goes to the store through apply and replaces the cache.
 */
package app.prefs

import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

class PreferenceDelegate<T>(
  private val sharedDataSource: BasePreferenceStore,
  private val key: String,
  private val defaultValue: T,
) : ReadWriteProperty<Any?, T> {
  private var loaded = false
  private var cachedValue: T = defaultValue

  override operator fun getValue(thisRef: Any?, property: KProperty<*>): T {
    // After the first read, changes made to the key through other paths are not seen.
    if (!loaded) {
      loaded = true
      cachedValue = sharedDataSource.getValue(key, defaultValue)
    }
    return cachedValue
  }

  override operator fun setValue(thisRef: Any?, property: KProperty<*>, value: T) {
    sharedDataSource.putValue(key, value)
    cachedValue = value
  }
}
