/*
 * Keeps a boolean preference that says whether the SAI installer may be used. It is true by
 * default until disableSaiInstaller sets it to false.
 */
package app.installer2

import app.prefs.PreferenceDelegate
import app.prefs.DefaultPreferenceStore
import di.ServiceRegistry

class SaiSettings {
    private companion object {
        private const val PREF_KEY_SAI_AVAILABLE = "sai_available"
    }

    private val settingsLazy by lazy { ServiceRegistry.getServices()[DefaultPreferenceStore::class.java.name] as DefaultPreferenceStore }

    private fun getSettings(): DefaultPreferenceStore {
        return settingsLazy
    }

    /**
     * getSettings() runs during construction, so the preference store is resolved as soon as a
     * SaiSettings is created.
     */
    var isSaiInstallerAvailable: Boolean by PreferenceDelegate(getSettings(), PREF_KEY_SAI_AVAILABLE, true)

    fun disableSaiInstaller() {
        isSaiInstallerAvailable = false
    }
}
