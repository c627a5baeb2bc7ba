package app.install.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.download3.ObbInstaller
import app.install.GlobalDispatchers
import app.installer2.SessionInstaller
import di.ServiceRegistry
import kotlinx.coroutines.launch
import model.AppDownloaderModel

class AppInstallViewModel2 : ViewModel() {
    /**
     * Services are looked up lazily on first use, so ServiceRegistry must already hold each entry
     * by then; a missing entry makes the cast throw.
     */
    private val saiInstallRepository by lazy(SaiInstallRepositoryProvider)
    private val obbRepository by lazy(ObbRepositoryProvider)
    private val dispatchers by lazy(DispatchersProvider)

    /**
     * 安装应用：先安装 OBB 文件，再把安装结果交给 SAI 安装仓库。
     *
     * @param appDownloadModel 应用下载模型
     */
    fun installApp(appDownloadModel: AppDownloaderModel) {
        // viewModelScope cancels this work when the ViewModel is cleared, so the status report
        // below may then never run.
        viewModelScope.launch(dispatchers.io) {
            var installResult = obbRepository.installObbFiles(appDownloadModel)
            // Runs only after the OBB install has returned, so the repository always sees the
            // final OBB result.
            saiInstallRepository.onObbInstallationStatus(installResult)
        }
    }

    // 以下提供者按类名从 ServiceRegistry 中取出已注册的实例
    private object SaiInstallRepositoryProvider : () -> SessionInstaller {
        override operator fun invoke(): SessionInstaller =
            ServiceRegistry.getServices()[SessionInstaller::class.java.name] as SessionInstaller
    }

    private object DispatchersProvider : () -> GlobalDispatchers {
        override operator fun invoke(): GlobalDispatchers =
            ServiceRegistry.getServices()[GlobalDispatchers::class.java.name] as GlobalDispatchers
    }

    private object ObbRepositoryProvider : () -> ObbInstaller {
        override operator fun invoke(): ObbInstaller =
            ServiceRegistry.getServices()[ObbInstaller::class.java.name] as ObbInstaller
    }
}
