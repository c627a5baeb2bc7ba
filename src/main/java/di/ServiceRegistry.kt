/*
 * Builds a map, shared across the process, from fully qualified class names to service instances,
 * filled by initialize in a fixed order. The services of the module registry are copied in first,
 * and each local registration then replaces any entry stored under the same key. Later steps read
 * entries that earlier steps stored: registerRequestInfo casts the Context and
 * SettingLocalDataSource back out of the map, so it has to run after registerContextServices and
 * registerDataSources. getServices hands out the backing map itself, so callers read and can
 * change the same entries that initialize wrote.
 */
package di

import android.content.Context
import android.content.res.Resources
import android.os.Build
import com.google.gson.GsonBuilder
import app.download.DownloadController
import app.download3.AppDownloader
import app.download3.ObbInstaller
import dto.DeviceInfo
import dto.InitRequest
import dto.MobileServiceType
import app.features.FeatureInfoCollector
import app.features.LibraryScanner
import app.download2.DownloadFileManager
import app.install.GlobalDispatchers
import app.install.InstallStateHolder
import app.install.PackageInfoHelper
import app.install.SdkVersionChecker
import app.install.StoreOwner
import app.installer.SessionEventRelay
import app.installer.SessionFacade
import kotlinx.coroutines.Dispatchers
import app.logging.AndroidLogWriter
import app.logging.LogDispatcher
import app.obb.download.ObbFileManager
import okhttp3.OkHttpClient
import app.prefs.AppTokenReader
import app.prefs.DefaultPreferenceStore
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import settings.SettingLocalDataSource
import app.installer2.ApkStager
import app.installer2.InstallModelHolder
import app.installer2.SaiSettings
import app.installer2.SessionInstaller
import app.installer2.SessionManager
import status.ApplicationStatusLocalDataSource
import app.install2.InstallProgressForwarder
import app.install2.InstallSessionMonitor
import app.install2.SessionInstallTracker
import app.installer.SessionStateStore
import app.update.ConfigRepository
import app.update.UpdateCache
import app.update.UpdateController
import app.update.UpdateService
import usecase.UpdateStateUseCase
import java.util.HashMap
import java.util.Locale
import java.util.concurrent.TimeUnit

object ServiceRegistry {

    /**
     * Sent as libraryVersion in the InitRequest built by registerRequestInfo.
     */
    private const val LIBRARY_VERSION = "1.0.0"

    /**
     * Holds one instance per class name, and a later assignment to the same key replaces the
     * earlier instance.
     */
    private val services: HashMap<String, Any> = hashMapOf()

    /**
     * Returns the live map rather than a copy, so entries registered afterwards are visible
     * through it.
     */
    fun getServices(): HashMap<String, Any> = services

    /** Load and register the services of the module registry. */
    private fun loadModules(context: Context) {
        // This is a different object from this ServiceRegistry despite the shared simple name; its
        // own init runs before its map is read.
        val registry = app.registry.ServiceRegistry
        registry.init(context)
        // Because this runs first, any key that a later step also registers ends up holding the
        // local instance, not the module's.
        services.putAll(registry.getServices())
    }

    private fun registerCoreServices() {
        services[DefaultPreferenceStore::class.java.name] = DefaultPreferenceStore()
        services[ApplicationStatusLocalDataSource::class.java.name] =
            ApplicationStatusLocalDataSource()
    }

    private fun registerContextServices(context: Context) {
        // The Context passed to initialize is stored as is, and registerRequestInfo later reads it
        // back under this key.
        services[Context::class.java.name] = context
        services[SdkVersionChecker::class.java.name] = SdkVersionChecker()
        // Puts the main, IO and default coroutine dispatchers behind a single registered holder.
        services[GlobalDispatchers::class.java.name] =
            GlobalDispatchers(Dispatchers.Main, Dispatchers.IO, Dispatchers.Default)
        services[StoreOwner::class.java.name] = StoreOwner()
    }

    private fun registerTheme(context: Context) {
        // Reads the theme from whichever Context initialize received, at the moment this runs.
        services[Resources.Theme::class.java.name] = context.theme
    }

    private fun registerDataSources() {
        services[DefaultPreferenceStore::class.java.name] = DefaultPreferenceStore()
        // This entry must exist before registerRequestInfo casts it out of the map to read the
        // client id.
        services[SettingLocalDataSource::class.java.name] = SettingLocalDataSource()
        services[AppTokenReader::class.java.name] = AppTokenReader()
    }

    private fun registerFileManager() {
        services[DownloadFileManager::class.java.name] = DownloadFileManager()
    }

    private fun registerStorage() {
        services[ObbFileManager::class.java.name] = ObbFileManager()
        services[DownloadController::class.java.name] = DownloadController()
    }

    private fun registerObbInstall() {
        services[AppDownloader::class.java.name] = AppDownloader()
        services[ObbInstaller::class.java.name] = ObbInstaller()
    }

    private fun registerSystemServices() {
        services[InstallModelHolder::class.java.name] = InstallModelHolder()
        // InstallSessionMonitor is registered only on API 21 and above, so on older devices its
        // key is absent and a lookup returns null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            services[InstallSessionMonitor::class.java.name] = InstallSessionMonitor()
        }
        services[InstallProgressForwarder::class.java.name] = InstallProgressForwarder()
        services[SessionInstallTracker::class.java.name] = SessionInstallTracker()
        services[SessionFacade::class.java.name] = SessionFacade()
        services[InstallStateHolder::class.java.name] = InstallStateHolder()
        services[SessionManager::class.java.name] = SessionManager()
        services[SessionEventRelay::class.java.name] = SessionEventRelay()
        services[SessionStateStore::class.java.name] = SessionStateStore()
        services[SaiSettings::class.java.name] = SaiSettings()
        services[ApkStager::class.java.name] = ApkStager()
        services[SessionInstaller::class.java.name] = SessionInstaller()
    }

    private fun registerUpdateFlow() {
        services[UpdateController::class.java.name] = UpdateController()
        services[UpdateStateUseCase::class.java.name] = UpdateStateUseCase()
    }

    private fun registerCache() {
        services[UpdateCache::class.java.name] = UpdateCache()
        services[ConfigRepository::class.java.name] = ConfigRepository()
    }

    private fun registerDeviceScanners() {
        services[FeatureInfoCollector::class.java.name] = FeatureInfoCollector()
        services[LibraryScanner::class.java.name] = LibraryScanner()
    }

    /**
     * Connecting and each read may each take up to 60 seconds before the call fails.
     */
    private fun createHttpClient(): OkHttpClient =
        OkHttpClient.Builder()
            .connectTimeout(60, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .build()

    /**
     * When no baseUrl is given the default endpoint is used; Retrofit rejects a base URL that does
     * not end in a slash.
     */
    private fun createRetrofit(
        okHttp: OkHttpClient,
        baseUrl: String = "https://api.vendor.example/sdk/",
    ): Retrofit =
        Retrofit.Builder()
            .baseUrl(baseUrl)
            .addConverterFactory(GsonConverterFactory.create(GsonBuilder().create()))
            .client(okHttp)
            .build()

    /**
     * A null server URL falls back to the default base URL; only one branch runs, so only one
     * OkHttpClient is built.
     */
    private fun registerUpdateService() {
        // A host may point the SDK at another server with the SERVER_URL meta-data.
        val retrofit = AppTokenReader().getServerUrl()?.let { createRetrofit(createHttpClient(), it) }
            ?: createRetrofit(createHttpClient())
        // Retrofit generates an implementation of the UpdateService interface, and that proxy is
        // stored rather than the Retrofit instance.
        services[UpdateService::class.java.name] = retrofit.create(UpdateService::class.java)
    }

    /**
     * Runs after every service is registered but before the theme and the InitRequest are set up.
     */
    private fun runStartupTasks() {
        LogDispatcher.addWriters(AndroidLogWriter(5))
    }

    /**
     * Collects client and device information into an [InitRequest].
     * Called last so the services it reads are already registered in [services].
     */
    private fun registerRequestInfo() {
        // The cast throws if the entry is missing or of another type, which is why this step must
        // come after the data sources are registered.
        val dataSource =
            services[SettingLocalDataSource::class.java.name] as SettingLocalDataSource
        val clientId = dataSource.getClientId()

        val ctx = services[Context::class.java.name] as Context
        // Version code of the app's own package, looked up through the Context stored earlier.
        val versionCode = PackageInfoHelper.getVersionCode(ctx)

        // Locale comes out as a language tag such as en-US, and with an empty ABI list cpu becomes
        // an empty string rather than null.
        services[InitRequest::class.java.name] = InitRequest(
            clientID = clientId,
            clientVersionCode = versionCode,
            sdkVersion = Build.VERSION.SDK_INT,
            libraryVersion = LIBRARY_VERSION,
            locale = Locale.getDefault().toLanguageTag(),
            deviceInfo = DeviceInfo(
                model = Build.MODEL,
                cpu = Build.SUPPORTED_ABIS.firstOrNull().orEmpty(),
                dpi = ctx.resources.displayMetrics.densityDpi,
                manufacturer = Build.MANUFACTURER,
                // The enum's code is private; its ordinals are the same numbers.
                mobileServiceType = MobileServiceType.OTHER.ordinal,
            ),
        )
    }

    /**
     * Each call builds new instances and stores them over the previous ones, so references
     * obtained before a second call keep pointing at the old objects.
     */
    fun initialize(context: Context) {
        // Modules go first so that the local registrations below win for any key they share.
        loadModules(context)
        registerCoreServices()
        registerContextServices(context)
        registerDataSources()
        registerFileManager()
        registerStorage()
        registerObbInstall()
        registerSystemServices()
        registerUpdateFlow()
        registerCache()
        registerDeviceScanners()
        registerUpdateService()
        runStartupTasks()              // Configure logging
        registerTheme(context)
        registerRequestInfo()          // Request metadata (requires services above)
    }

}
