/*
 * The public states of the update flow, from checking through downloading to installed, including
 * both cancel cases.
 */
package dev.kiki.core.install

/**
 * The public status of the update flow, reported through [UpdateStateListener].
 */
enum class UpdateStatus {
    NONE,
    CHECKING,
    UP_TO_DATE,
    DOWNLOADING,
    FAILED,
    CANCELED,
    CANCELED_IMMEDIATE_UPDATE,
    DOWNLOADED,
    INSTALLING,
    INSTALLED,
}
