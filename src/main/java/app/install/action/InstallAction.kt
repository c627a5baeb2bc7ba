/*
 * Intent actions of the install service: one starts an install, the other cancels it.
 */
package app.install.action

/**
 * The actions InstallService handles. The service compares only the text after the last dot of
 * the intent action, so an action name holds no dot.
 */
enum class InstallAction(val actionName: String) {
    CREATE_INSTALL_ACTION("CREATE_INSTALL"),
    CANCEL_INSTALL_ACTION("CANCEL_INSTALL"),
}
