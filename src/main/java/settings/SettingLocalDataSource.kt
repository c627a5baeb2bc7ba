/*
 * Keeps one random client id in the preference store, so the same id is returned across runs.
 */
package settings

import app.prefs.DefaultPreferenceStore
import app.prefs.PreferenceDelegate
import di.ServiceRegistry
import java.util.UUID

class SettingLocalDataSource {
    private companion object {
        private const val PREF_KEY_CLIENT_ID = "client_id"
    }

    /**
     * Looked up in the registry on first use, so the store must be registered before the id is
     * read.
     */
    private val settings by lazy { ServiceRegistry.getServices()[DefaultPreferenceStore::class.java.name] as DefaultPreferenceStore }

    /**
     * Empty until the first getClientId() stores one.
     */
    private var storedClientId: String by PreferenceDelegate(settings, PREF_KEY_CLIENT_ID, "")

    /**
     * Made once, then the stored id is returned on every later call and run.
     */
    fun getClientId(): String {
        // A random UUID string is never empty, so this check passes only once.
        if (storedClientId.isEmpty()) {
            storedClientId = UUID.randomUUID().toString()
        }
        return storedClientId
    }
}
