/*
 * okdownload calls the task callbacks once per task and the connect and fetch ones once per block,
 * identified by blockIndex; with these bodies those events pass unnoticed.
 */
package app.download.listener

import com.liulishuo.okdownload.DownloadListener
import com.liulishuo.okdownload.DownloadTask
import com.liulishuo.okdownload.core.breakpoint.BreakpointInfo
import com.liulishuo.okdownload.core.cause.ResumeFailedCause

/**
 * okdownload's listener with empty bodies for the callbacks the download controller ignores;
 * downloadFromBreakpoint, fetchStart, fetchProgress and taskEnd stay to be implemented.
 */
interface TaskListener : DownloadListener {
    override fun taskStart(task: DownloadTask) {}

    override fun connectTrialStart(task: DownloadTask, requestHeaderFields: Map<String, List<String>>) {}

    override fun connectTrialEnd(task: DownloadTask, responseCode: Int, responseHeaderFields: Map<String, List<String>>) {}

    /**
     * Called when a stored breakpoint cannot be resumed and the file restarts from byte zero; the
     * cause says why, and it is ignored here too.
     */
    override fun downloadFromBeginning(task: DownloadTask, info: BreakpointInfo, cause: ResumeFailedCause) {}

    override fun connectStart(task: DownloadTask, blockIndex: Int, requestHeaderFields: Map<String, List<String>>) {}

    override fun connectEnd(task: DownloadTask, blockIndex: Int, responseCode: Int, responseHeaderFields: Map<String, List<String>>) {}

    override fun fetchEnd(task: DownloadTask, blockIndex: Int, contentLength: Long) {}
}
