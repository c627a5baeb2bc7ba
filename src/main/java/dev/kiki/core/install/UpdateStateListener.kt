package dev.kiki.core.install

import dev.kiki.core.install.model.UpdateInfoResult

/**
 * 更新状态监听，所有回调都有默认的空实现。
 * updateStatus: 当前更新状态 totalBytesToDownload: 总共多少 bytesDownloaded: 下载了多少
 * errorCode: 错误码 result: 获取更新结果
 */
interface UpdateStateListener {
  fun onUpdateStatusChanged(updateStatus: UpdateStatus) {}

  /**
   * Total comes first, then downloaded bytes; e.g. (1000, 250) means a quarter is done.
   */
  fun onDownloadProgressChanged(totalBytesToDownload: Long, bytesDownloaded: Long) {}

  fun onUpdateErrorHappened(errorCode: Int) {}

  fun onGetUpdateInfo(result: UpdateInfoResult) {}
}
