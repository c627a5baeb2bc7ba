/*
 * Merges two sources of install-session events into SaiSessionState events for registered
 * SessionEventListener observers. One source is the PackageInstaller callback, through
 * SessionCallbackRegistrar. The other is the InstallEventReceiver broadcast, which calls back into
 * this class as an InstallerCallback. Broadcast results are first wrapped as InstallerResult, then
 * mapped by dispatchStatus. Both paths end in dispatchCallback, which drops events that fail
 * shouldDispatch. Dependencies come lazily from ServiceRegistry by class name, and init already
 * reads the build checker, context and session manager, so they must be registered before
 * construction. cleanup undoes both registrations and forgets all observers.
 */
package app.installer

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import androidx.annotation.RequiresApi
import app.install.SdkVersionChecker
import app.installer.callback.InstallerCallback
import app.installer.receiver.InstallEventReceiver
import app.installer2.InstallModelHolder
import app.installer2.SessionManager
import di.ServiceRegistry
import installer.InstallerResult
import installer.SaiSessionState

/**
 * 安装会话事件中转器
 * 整合 SessionCallback 和 BroadcastReceiver 事件并分发
 */
class SessionEventRelay: InstallerCallback {

    /**
     * Resolved on first access; if the registry has no entry under this key, the cast of null
     * fails and throws.
     */
    private val sessionUtilsLazy: Lazy<SessionManager> = lazy {
        ServiceRegistry.getServices()[SessionManager::class.java.name] as SessionManager
    }
    private val sessionUtils get() = sessionUtilsLazy.value

    private val contextLazy: Lazy<Context> = lazy {
        ServiceRegistry.getServices()[Context::class.java.name] as Context
    }
    private val context get() = contextLazy.value

    private val buildInfoLazy: Lazy<SdkVersionChecker> = lazy {
        ServiceRegistry.getServices()[SdkVersionChecker::class.java.name] as SdkVersionChecker
    }
    private val buildInfo get() = buildInfoLazy.value

    private val modelHolderLazy: Lazy<InstallModelHolder> = lazy {
        ServiceRegistry.getServices()[InstallModelHolder::class.java.name] as InstallModelHolder
    }
    private val modelHolder get() = modelHolderLazy.value

    private val receiver = InstallEventReceiver()

    /**
     * A hash set, so adding the same observer twice keeps one copy; observers are removed only by
     * cleanup.
     */
    private val observers = hashSetOf<SessionEventListener>()

    /**
     * Stays null below API 21, where init creates nothing.
     */
    private var sessionCallback: SessionCallbackRegistrar? = null

    init {
        // 仅在 API 21+ 注册 SessionCallback 和广播接收器
        if (buildInfo.isAtLeastSdk(Build.VERSION_CODES.LOLLIPOP)) {
            // The receiver's callback is set before the receiver is registered, so every delivered
            // broadcast reaches this relay.
            receiver.setCallback(this)

            // Callback events go through the companion into dispatchCallback, so they face the
            // same shouldDispatch filter as broadcast events.
            sessionCallback  = SessionCallbackRegistrar(context, sessionUtils) { sessionId, source ->
                dispatchFromCallback(this, sessionId, source)
            }

            registerSessionCallback(context)
            registerReceiver(context)
        }
    }

    /**
     * 注册安装事件广播接收器
     */
    private fun registerReceiver(context: Context) {
        // Only intents with exactly this action reach the receiver, so senders must use the same
        // string.
        val filter = IntentFilter("action.ACTION_INSTALLER_EVENT")
        if (buildInfo.isAtLeastSdk(Build.VERSION_CODES.TIRAMISU)) {
            // On API 33+ the flag restricts the receiver to broadcasts from this app itself.
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            // Below API 33 a signature permission of this app (declared in the manifest) keeps
            // other apps from sending this action to the receiver.
            context.registerReceiver(receiver, filter, "${context.packageName}.permission.INSTALLER_EVENT", null)
        }
    }

    /**
     * 注册 PackageInstaller.SessionCallback
     */
    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    private fun registerSessionCallback(context: Context) {
        sessionCallback?.register(context)
    }

    /**
     * 中转安装会话状态
     * @param sessionId 会话 ID
     * @param sessionStatus 安装结果
     */
    private fun dispatchStatus(sessionId: Int, sessionStatus: InstallerResult) {
        // NeedUserConfirm becomes a confirmation event carrying the intent, Failure a status event
        // carrying the installer result code, and Success an idle event.
        when (sessionStatus) {
            is InstallerResult.NeedUserConfirm -> {
                val source = SaiSessionState.SessionConfirmationEvent(
                    sessionId,
                    sessionStatus.packageName,
                    sessionStatus.confirmationIntent
                )
                dispatchCallback(sessionId, source)
            }

            is InstallerResult.Failure -> {
                val source = SaiSessionState.SessionStatusEvent(
                    sessionId,
                    sessionStatus.packageName,
                    sessionStatus.packageInstallerResult
                )
                dispatchCallback(sessionId, source)
            }

            is InstallerResult.Success -> {
                val source = SaiSessionState.SessionIdleEvent(sessionId, sessionStatus.packageName)
                dispatchCallback(sessionId, source)
            }
        }
    }

    /**
     * 中转活动会话状态
     * @param sessionId 会话 ID
     * @param sessionState 活动会话状态
     */
    private fun dispatchCallback(sessionId: Int, sessionState: SaiSessionState) {
        // 仅在 API 21+ 分发事件
        if (buildInfo.isAtLeastSdk(Build.VERSION_CODES.LOLLIPOP)) {
            // For example, with no pending install and a session 42 that sessionUtils does not
            // hold, the event is dropped and no observer hears of it.
            if (shouldDispatch(sessionId)) {
                // Observers are called one by one on the thread that delivered the event.
                observers.forEach {
                    it.onSessionStateChanged(sessionId, sessionState)
                }
            }
        }
    }

    /**
     * 判断是否需要分发事件
     * 有待处理的安装，或 sessionUtils 持有该会话时分发
     *
     * @param sessionId 会话 ID
     * @return true-分发事件，false-忽略事件
     */
    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    private fun shouldDispatch(sessionId: Int): Boolean {
        // Short-circuits, so hasSession is asked only when no install is pending.
        return modelHolder.isPending() || sessionUtils.hasSession(sessionId)
    }

    /**
     * 添加安装事件观察者
     * @param observer 观察者实例
     */
    fun addObserver(observer: SessionEventListener) {
        observers.add(observer)
    }

    /**
     * 当安装需要用户确认时回调
     * @param sessionId 会话 ID
     * @param packageName 应用包名
     * @param confirmationIntent 确认 Intent
     */
    override fun onNeedUserConfirm(sessionId: Int, packageName: String?, confirmationIntent: Intent) {
        // Each broadcast callback wraps its arguments as an InstallerResult and hands it to
        // dispatchStatus.
        val installerResult =
            InstallerResult.NeedUserConfirm(sessionId, packageName, confirmationIntent)
        dispatchStatus(sessionId, installerResult)
    }

    /**
     * 当安装成功回调
     * @param sessionId 会话 ID
     * @param packageName 应用包名
     */
    override fun onSuccess(sessionId: Int, packageName: String?) {
        val installerResult = InstallerResult.Success(sessionId, packageName)
        dispatchStatus(sessionId, installerResult)
    }

    /**
     * 当安装失败时回调
     * @param sessionId 会话 ID
     * @param packageName 应用包名
     * @param packageInstallerResult 安装器结果码
     */
    override fun onFailure(sessionId: Int, packageName: String?, packageInstallerResult: Int) {
        val installerResult = InstallerResult.Failure(
            sessionId,
            packageName,
            packageInstallerResult
        )
        dispatchStatus(sessionId, installerResult)
    }

    /**
     * 清理资源
     */
    fun cleanup() {
        // Unregister only on API 21+, where the registrar was created and the receiver registered.
        sessionCallback.takeIf {
            // The null check also covers API 21+ devices, though sessionCallback is null only
            // below API 21.
            buildInfo.isAtLeastSdk(Build.VERSION_CODES.LOLLIPOP) && it != null
        }?.unregister()

        // unregisterReceiver throws if the receiver is not registered, so cleanup must run at most
        // once per relay.
        if (buildInfo.isAtLeastSdk(Build.VERSION_CODES.LOLLIPOP)) context.unregisterReceiver(receiver)
        // After this, dispatched events reach no one until observers are added again.
        observers.clear()
    }

    /**
     * Gives the registrar lambda a route into the private dispatchCallback.
     */
    companion object {
        /**
         * 中转 SessionCallback 的会话状态
         */
        fun dispatchFromCallback(relay: SessionEventRelay, sessionId: Int, source: SaiSessionState) {
            relay.dispatchCallback(sessionId, source)
        }
    }
}
