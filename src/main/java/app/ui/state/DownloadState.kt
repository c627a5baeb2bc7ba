/*
 * Lists the update's states; the helpers tell the listeners which states are errors, and tell the
 * action when to check again and when to restart.
 */
package app.ui.state

/**
 * The state of one update as the UI and the public listeners see it.
 */
enum class DownloadState {
    NONE,
    PREPARING,
    DOWNLOADING,
    /**
     * The one state that is both an error and has canInstall set.
     */
    DOWNLOAD_FAILED,
    CHECKING,
    DOWNLOAD_COMPLETED,
    FAILED_STORAGE,
    INSTALLING,
    INSTALL_FAILED,
    CANCELED,
    INSTALLED,
    UP_TO_DATE,
    DISMISS_IMMEDIATE_UPDATE;

    /**
     * The states reported to the listeners as a failure with an error code.
     */
    fun isError(): Boolean =
        this == DOWNLOAD_FAILED || this == FAILED_STORAGE || this == INSTALL_FAILED

    /**
     * Nothing to download: the action checks for an update again.
     */
    val canRetry: Boolean
        get() = this == UP_TO_DATE

    /**
     * The download failed: the action starts the download again.
     */
    val canInstall: Boolean
        get() = this == DOWNLOAD_FAILED
}
