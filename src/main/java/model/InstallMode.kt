/*
 * The two install paths; a new model starts in DEFAULT.
 */
package model

/**
 * How an update is installed: DEFAULT lets the session installer try first, LEGACY goes straight
 * to the system's package installer screen.
 */
enum class InstallMode {
    DEFAULT,
    LEGACY,
}
