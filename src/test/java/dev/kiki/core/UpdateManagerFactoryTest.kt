/*
 * Checks that the factory returns the same manager when called twice with one context, and that
 * building the manager registers each listed service in ServiceRegistry under its Java class name.
 */
package dev.kiki.core

import app.install.GlobalDispatchers
import app.install.InstallStateHolder
import app.installer2.SaiSettings
import app.installer2.SessionInstaller
import app.update.ConfigRepository
import app.update.UpdateCache
import app.update.UpdateController
import app.update.UpdateService
import di.ServiceRegistry
import dto.InitRequest
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import usecase.UpdateStateUseCase

@RunWith(RobolectricTestRunner::class)
class UpdateManagerFactoryTest {

    @Test
    fun createBuildsEveryServiceAndKeepsOneManager() {
        val context = TestHost.start()
        val manager = UpdateManagerFactory.create(context)

        assertSame(manager, UpdateManagerFactory.create(context))
        // Registry keys are Java class names. The class name also serves as the assertion message,
        // so a failure names the service that is missing.
        listOf(
            UpdateController::class, UpdateCache::class, UpdateService::class, ConfigRepository::class,
            UpdateStateUseCase::class, SessionInstaller::class, SaiSettings::class,
            InstallStateHolder::class, GlobalDispatchers::class, InitRequest::class,
        ).forEach { assertNotNull(it.java.name, ServiceRegistry.getServices()[it.java.name]) }
    }
}
