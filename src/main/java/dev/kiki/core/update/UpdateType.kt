/*
 * The two ways an update is offered; the mapper falls back to FLEXIBLE.
 */
package dev.kiki.core.update

/**
 * How an update is offered: a mandatory update is [IMMEDIATE], an optional one [FLEXIBLE].
 */
enum class UpdateType {
    FLEXIBLE,
    IMMEDIATE,
}
