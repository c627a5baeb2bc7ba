/*
 * Wraps one PackageInstaller session callback and turns its events into SaiSessionState events.
 * The callback object forwards onCreated and onFinished through the companion dispatch functions
 * to the private handlers. Each handler looks up the session's package name through
 * SessionManager, wraps it in an event and passes it to the dispatchCallbackFunc given at
 * construction. register attaches the callback through the Context it is passed, while unregister
 * detaches it through the Context given at construction.
 */
package app.installer

import android.content.Context
import androidx.annotation.RequiresApi
import app.installer2.InstallSessionCallback
import app.installer2.SessionManager
import installer.SaiSessionState

@RequiresApi(android.os.Build.VERSION_CODES.LOLLIPOP)
class SessionCallbackRegistrar(
    private val context: Context,
    private val packageInstallerSessionUtils: SessionManager,
    private val dispatchCallbackFunc: (Int, SaiSessionState) -> Unit
) {

    /**
     * Built once per registrar, so unregister removes the same object that register added.
     */
    private val sessionCallback = createSessionCallback()

    /**
     * 创建 PackageInstaller.SessionCallback 实例
     */
    private fun createSessionCallback() = object : InstallSessionCallback() {
        override fun onCreated(sessionId: Int) {
            // this@SessionCallbackRegistrar names the enclosing registrar, not the anonymous
            // callback object.
            dispatchCreated(this@SessionCallbackRegistrar, sessionId)
        }

        override fun onFinished(sessionId: Int, success: Boolean) {
            dispatchFinished(this@SessionCallbackRegistrar, sessionId, success)
        }
    }

    /**
     * 处理 SessionCallback.onCreated
     */
    private fun onSessionCreated(sessionId: Int) {
        // The package name is taken from SessionManager when the event arrives, not from the
        // callback, which supplies only the ID.
        val packageName = packageInstallerSessionUtils.getSessionPackageName(sessionId)
        val source = SaiSessionState.SessionCreatedEvent(sessionId, packageName)
        dispatchCallbackFunc(sessionId, source)
    }

    /**
     * 处理 SessionCallback.onFinished
     */
    private fun onSessionFinished(sessionId: Int, isSuccess: Boolean) {
        val packageName = packageInstallerSessionUtils.getSessionPackageName(sessionId)
        // Every finished session becomes a SessionUnknownEvent, whether or not it succeeded; the
        // success flag travels inside the event instead of choosing a different event type.
        val source = SaiSessionState.SessionUnknownEvent(
            sessionId,
            packageName,
            isSuccess
        )
        dispatchCallbackFunc(sessionId, source)
    }

    /**
     * 注册 PackageInstaller.SessionCallback
     */
    fun register(context: Context) {
        val installer = context.packageManager.packageInstaller
        installer.registerSessionCallback(sessionCallback)
    }

    /**
     * 注销 PackageInstaller.SessionCallback
     */
    fun unregister() {
        val installer = context.packageManager.packageInstaller
        installer.unregisterSessionCallback(sessionCallback)
    }

    /**
     * Route callback events into the private handlers of the registrar that is passed in.
     */
    companion object {
        /**
         * SessionCallback.onCreated
         */
        fun dispatchCreated(registrar: SessionCallbackRegistrar, sessionId: Int) {
            // 触发会话创建事件
            registrar.onSessionCreated(sessionId)
        }

        /**
         * SessionCallback.onFinished
         */
        fun dispatchFinished(registrar: SessionCallbackRegistrar, sessionId: Int, isSuccess: Boolean) {
            // 触发会话结束事件
            registrar.onSessionFinished(sessionId, isSuccess)
        }
    }
}
