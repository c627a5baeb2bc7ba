/*
 * Creates one update manager on first call, after initializing the service registry; later calls
 * reuse it.
 */
package dev.kiki.core

import android.content.Context
import app.update.AppUpdateManager
import di.ServiceRegistry

object UpdateManagerFactory {
  private var instance: UpdateManager? = null

  @JvmStatic
  fun create(context: Context): UpdateManager {
    if (instance == null) {
      ServiceRegistry.initialize(context)
      instance = AppUpdateManager()
    }
    return instance!!
  }
}
