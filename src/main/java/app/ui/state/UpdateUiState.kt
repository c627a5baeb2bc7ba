/*
 * Mutable holder that the sheet reads; both fields stay null until they are set.
 */
package app.ui.state

import app.progress.DownloadProgress

/**
 * What the update sheet shows: the state of the update and, while downloading, its progress.
 */
class UpdateUiState {
    var downloadState: DownloadState? = null
    var downloadProgress: DownloadProgress? = null
}
