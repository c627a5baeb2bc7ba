package dev.kiki.core

import android.content.Context
import androidx.annotation.NonNull
import androidx.annotation.Nullable
import dev.kiki.core.install.UpdateStateListener
import dev.kiki.core.update.UpdateInfoListener
import dev.kiki.core.update.model.UpdateInfo

/**
 * The nullable shouldHideUi parameters default to null, so callers may omit them.
 */
interface UpdateManager {
    /**
     * Check update
     * */
    fun checkUpdateInfoStatus(@NonNull updateInfoListener: UpdateInfoListener)

    /**
     * Starts the update flow.
     * */
    fun startUpdateFlow(@NonNull context: Context, @Nullable shouldHideUi: Boolean? = null)


    /**
     * Starts the update flow for the given [UpdateInfo].
     */
    fun startUpdateFlow(
        @NonNull context: Context,
        @NonNull updateInfo: UpdateInfo,
        @Nullable shouldHideUi: Boolean? = null
    )

    /**
     * Register [UpdateStateListener] to listen the
     * install/download progress
     */
    fun registerListener(@NonNull updateStateListener: UpdateStateListener)

    /**
     * UnRegister [UpdateStateListener] to stop listening the
     * install/download progress
     */
    fun unregisterListener(@NonNull updateStateListener: UpdateStateListener)

    /**
     * This takes no listener or context and returns nothing.
     */
    fun cancelUpdateFlow()

    /**
     * This is exposed as a read-only property that implementations must supply.
     */
    val shareLink: String
}
