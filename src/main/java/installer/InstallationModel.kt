/*
 * Holds the installation state and progress for one download model, mirroring each assignment into
 * StateFlows that observers collect.
 */
package installer

import model.AppDownloaderModel
import kotlinx.coroutines.flow.MutableStateFlow

class InstallationModel(
    val appDownloaderModel: AppDownloaderModel
) {
    var sessionId = -1

    var state: InstallState = InstallState.Idle
        set(value) {
            field = value
            // Assigning a value equal to the current one emits nothing, since StateFlow drops
            // equal values.
            stateFlow.value = field
        }

    var progress: Int = 0
        set(value) {
            field = value
            progressFlow.value = field
        }

    val stateFlow = MutableStateFlow(state)

    val progressFlow = MutableStateFlow(progress)

    override fun toString() = "SaiInstallationModel(appDownloaderModel=$appDownloaderModel)"

    override fun hashCode() = appDownloaderModel.hashCode()

    /**
     * Equality, like hashCode, rests only on appDownloaderModel, so sessionId, state and progress
     * are ignored.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is InstallationModel) return false
        if (appDownloaderModel != other.appDownloaderModel) return false
        return true
    }


}
