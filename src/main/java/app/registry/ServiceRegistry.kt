/*
 * Holds one process-wide map from names to service instances; since init does nothing, entries
 * must be put into the returned map directly.
 */
package app.registry

import android.content.Context
import java.util.HashMap

object ServiceRegistry {
    private val services:HashMap<String, Any> = hashMapOf()

    fun init(context: Context) {
    }

    fun getServices(): HashMap<String, Any> = services
}
