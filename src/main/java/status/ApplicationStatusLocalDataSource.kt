/*
 * Persists the last app version the SDK recorded, under its own key in the preference store.
 */
package status

import app.prefs.DefaultPreferenceStore
import app.prefs.PreferenceDelegate
import di.ServiceRegistry

class ApplicationStatusLocalDataSource {
    private companion object {
        private const val PREF_KEY_STORED_VERSION = "stored_version"
    }

    /**
     * Resolved from the registry on first use, so the store must be registered before either
     * method runs.
     */
    private val settings by lazy { ServiceRegistry.getServices()[DefaultPreferenceStore::class.java.name] as DefaultPreferenceStore }

    /**
     * -1 until a version has been stored, so the first run counts as a new version.
     */
    private var version: Long by PreferenceDelegate(settings, PREF_KEY_STORED_VERSION, -1L)

    fun getStoredVersion(): Long = version

    fun setStoredVersion(version: Long) {
        this.version = version
    }
}
