/*
 * Keeps its values in the shared preferences file named "Store".
 */
package app.prefs

class DefaultPreferenceStore : BasePreferenceStore() {

  override val preferenceName = "Store"
}
