package app.download.model

/**
 * Base of the download states a part or a batch goes through; each state is a stateless object,
 * so statuses are compared by identity.
 */
sealed class DownloadStatus
