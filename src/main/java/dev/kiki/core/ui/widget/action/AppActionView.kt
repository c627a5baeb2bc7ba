/*
 * Renders an update's download and install progress as either a primary button or a progress row
 * with status text and a secondary icon button. Data arrives through appInfoLiveData, whose
 * observer calls setState; setState stores the UpdateUiState and dispatches on its DownloadState
 * to one show method per state. Those methods toggle the two areas through setVisibilities and
 * write text through setStatusText. Clicks go out through onActionButtonCommunicator, and the
 * callback is chosen from the last stored state. The observer is registered when the LiveData is
 * assigned and on attach to a window, and removed on detach, which also stops any running progress
 * animation.
 */
package dev.kiki.core.ui.widget.action

import android.animation.ValueAnimator
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.Typeface
import android.os.Build.VERSION_CODES
import android.text.Spannable
import android.text.SpannableString
import android.text.Spanned
import android.text.style.StyleSpan
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import ui.binding.AppActionViewBinding
import dev.kiki.core.R
import app.install.SdkVersionChecker
import di.ServiceRegistry
import extensions.formatFileSize
import extensions.gone
import extensions.show
import extensions.tintIndeterminate
import app.progress.DownloadProgress
import action.ActionListener
import app.ui.state.DownloadState
import app.ui.state.UpdateUiState
import app.ui.util.resolveThemeAttributeData
import kotlin.jvm.JvmOverloads

class AppActionView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet?,
    defStyleAttr: Int = 0,
) : FrameLayout(context, attrs, defStyleAttr) {

    companion object {
        private const val PROGRESS_ANIMATION_DURATION_MS = 80L
        /**
         * A progress of 0 is drawn as this value instead, so a download that has just started
         * still draws a segment.
         */
        private const val MIN_PROGRESS_PERCENT = 4
    }

    /**
     * Receives button clicks; while it is null, clicks do nothing.
     */
    internal var onActionButtonCommunicator: ActionListener? = null

    /**
     * Looked up by class name in the ServiceRegistry map on first use; the cast throws if that
     * entry is missing or of another type.
     */
    private val buildInfo: SdkVersionChecker by lazy {
        ServiceRegistry.getServices()[SdkVersionChecker::class.java.name] as SdkVersionChecker
    }

    private val progressBarColor: Int by lazy {
        viewBinding.root.context.resolveThemeAttributeData(R.attr.updateLoadingColor)
    }

    private val layoutInflater
        get() = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

    /**
     * Inflated without attaching to this view; init adds the root itself.
     */
    private val viewBinding: AppActionViewBinding by lazy {
        AppActionViewBinding.inflate(layoutInflater, this, false)
    }
    private val appInfoObserver: Observer<UpdateUiState> = Observer { app ->
        setState(app)
    }

    private var appInfo: UpdateUiState? = null

    /**
     * Assigning a new source first detaches the observer from the previous LiveData, so only one
     * source drives the view; assigning null just stops observing.
     */
    internal var appInfoLiveData: LiveData<UpdateUiState>? = null
        set(value) {
            field?.removeObserver(appInfoObserver)
            field = value
            value?.observeForever(appInfoObserver)
        }

    /**
     * Starts as NONE and is replaced on every setState; the primary button's click handler reads
     * it.
     */
    private var state: DownloadState = DownloadState.NONE

    private var progressAnimator: ValueAnimator? = null

    /**
     * Accessing viewBinding here inflates it; its root becomes the only child before the progress
     * bar is tinted and the listeners are set.
     */
    init {
        removeAllViews()
        addView(viewBinding.root)
        bindProgressBarColor()
        bindClickListeners()
    }

    private fun bindProgressBarColor() {
        viewBinding.progressbar.tintIndeterminate(progressBarColor)
    }

    private fun setState(app: UpdateUiState) {
        appInfo = app
        // Throws IllegalArgumentException when the state has no downloadState, and by then appInfo
        // has already been replaced.
        state = requireNotNull(app.downloadState)
        setViewState(state)
    }

    private fun bindClickListeners() {
        viewBinding.primaryButton.setOnClickListener {
            // FAILED_STORAGE is the only state that sends the primary click to freeUpStorage.
            when (state) {
                DownloadState.FAILED_STORAGE -> onActionButtonCommunicator?.freeUpStorage()
                else -> onActionButtonCommunicator?.primaryAction()
            }
        }

        viewBinding.downloadActionButton.setOnClickListener {
            // Sends cancelDownload in every state in which the button is visible, whichever icon
            // it shows.
            onActionButtonCommunicator?.cancelDownload()
        }
    }

    private fun setViewState(value: DownloadState) {
        when (value) {
            DownloadState.NONE                      -> showUpdateAction()
            DownloadState.PREPARING                 -> showPreparing()
            // Reads the progress of the UpdateUiState that setState has just stored; a null
            // progress leaves the views untouched.
            DownloadState.DOWNLOADING               -> setDownloadingAppState(appInfo?.downloadProgress)
            DownloadState.DOWNLOAD_FAILED           -> showFailed()
            // Both states show the same indeterminate checking row.
            DownloadState.CHECKING,
            DownloadState.DOWNLOAD_COMPLETED        -> showChecking()

            DownloadState.FAILED_STORAGE            -> showFreeUpStorage()
            DownloadState.INSTALLING                -> showInstalling()
            DownloadState.INSTALL_FAILED            -> showTryAgain()
            // Shows the primary button again without changing its text, so the button keeps the
            // label the last show method set.
            DownloadState.CANCELED                  -> setVisibilities(true)
            // Hides both the button and the progress row.
            DownloadState.INSTALLED                 -> setVisibilities(false)
            DownloadState.UP_TO_DATE                -> showUpToDate()
            else                                    -> Unit
        }
    }

    private fun showUpToDate() {
        setVisibilities(true)
        viewBinding.primaryButton.text = context.getString(R.string.kiki_no_update_available_action)
    }

    private fun showUpdateAction() {
        setVisibilities(true)
        viewBinding.primaryButton.text = context.getString(R.string.kiki_update_action)
    }

    private fun showTryAgain() {
        setVisibilities(true)
        viewBinding.primaryButton.text = context.getString(R.string.kiki_try_again)
    }

    private fun showInstalling() = viewBinding.run {
        setVisibilities(false, true)
        setStatusText(viewBinding, context.getString(R.string.kiki_installing))
        progressbar.isIndeterminate = true
        downloadActionButton.gone()
    }

    private fun showFreeUpStorage() {
        setVisibilities(true)
        viewBinding.primaryButton.text = context.resources.getString(R.string.kiki_freeup_storage_space)
    }

    private fun showChecking() = viewBinding.run {
        setVisibilities(false, true)
        // The posted block runs on a later main-thread pass, after the visibility change and the
        // indeterminate flag below are already applied.
        post {
            downloadActionButton.gone()
            setStatusText(
                viewBinding,
                context.resources.getString(R.string.kiki_download_checking),
            )
        }
        progressbar.isIndeterminate = true
    }

    private fun showPreparing() = viewBinding.run {
        setVisibilities(false, true)
        // Resets the tint, which showFailed may have turned red.
        setProgressBarColorTint(progressBarColor)
        downloadActionButton.setImageResource(R.drawable.kiki_ic_round_close_24)
        downloadActionButton.show()
        progressbar.isIndeterminate = true
        setStatusText(
            viewBinding,
            context.resources.getString(R.string.kiki_download_preparing),
        )
    }

    private fun setDownloadingAppState(progressInfo: DownloadProgress?) {
        progressInfo ?: return
        setVisibilities(false, true)
        viewBinding.downloadActionButton.show()
        updateProgress(viewBinding, progressInfo)
        val statusText = context.resources.getString(
            R.string.kiki_downloading_percentage,
            progressInfo.downloadedSize.formatFileSize(context),
            progressInfo.totalSize.formatFileSize(context),
        )
        setStatusText(viewBinding, statusText)
    }

    private fun showFailed() = viewBinding.run {
        setVisibilities(false, true)
        progressbar.isIndeterminate = false
        setProgressBarColorTint(Color.RED)
        val currentText = downloadStateTextView.text
        // A status that contains a slash is left as it is; any other status is replaced with the
        // failure message.
        if (!currentText.contains("/")) {
            setStatusText(viewBinding, context.getString(R.string.kiki_failed_download))
        }
        // Set after setStatusText, because setStatusText applies the theme's text color.
        downloadStateTextView.setTextColor(Color.RED)
        downloadActionButton.setImageResource(R.drawable.kiki_ic_round_refresh_24)
        downloadActionButton.show()
    }

    private fun setProgressBarColorTint(color: Int) {
        viewBinding.apply {
            // From Lollipop the bar takes tint lists; older versions get an SRC_IN color filter on
            // both drawables instead.
            if (buildInfo.isAtLeastSdk(VERSION_CODES.LOLLIPOP)) {
                progressbar.indeterminateTintList = ColorStateList.valueOf(color)
                progressbar.progressTintList = ColorStateList.valueOf(color)
            } else {
                progressbar.progressDrawable.setColorFilter(color, PorterDuff.Mode.SRC_IN)
                progressbar.indeterminateDrawable.setColorFilter(color, PorterDuff.Mode.SRC_IN)
            }
        }
    }

    private fun updateProgress(view: AppActionViewBinding, progressInfo: DownloadProgress?) {
        view.progressbar.isIndeterminate = false
        // A null progress info and a progress of 0 both become 4, while a value such as 37 stays
        // 37.
        var progressPercent = progressInfo?.progress ?: 0

        if (progressPercent == 0) {
            progressPercent = MIN_PROGRESS_PERCENT
        }

        // API 24 and up animate through setProgress itself; below that, a ValueAnimator steps from
        // the current value to the target over 80 ms with deceleration.
        if (buildInfo.isAtLeastSdk(VERSION_CODES.N)) {
            view.progressbar.setProgress(progressPercent, true)
        } else {
            // Cancelling the previous animator stops two animations from writing to the bar at
            // once.
            progressAnimator?.cancel()
            // On this path progress is treated as a percentage out of 100.
            view.progressbar.max = 100
            val animator = ValueAnimator.ofInt(view.progressbar.progress, progressPercent)
            animator.addUpdateListener {
                view.progressbar.progress = it.animatedValue as Int
            }
            animator.duration = PROGRESS_ANIMATION_DURATION_MS
            animator.interpolator = DecelerateInterpolator()
            progressAnimator = animator
            animator.start()
        }
    }

    private fun setStatusText(view: AppActionViewBinding, stateText: String) {
        // The theme color is resolved again on every call, which also undoes the red that
        // showFailed sets.
        val textColor = viewBinding.root.context.resolveThemeAttributeData(R.attr.updateTextColor)
        view.downloadStateTextView.apply {
            text = buildBoldSpan(stateText)
            setTextColor(textColor)
            show()
        }
    }

    private fun buildBoldSpan(text: String): Spannable {
        // Bold covers the text before the first slash; with no slash the end index is 0 and the
        // span is empty. Example: "12 MB / 40 MB" has its slash at index 6, so "12 MB " is bold.
        val textSize = text.indexOf("/").takeIf { it >= 0 } ?: 0
        return SpannableString.valueOf(text).apply {
            setSpan(StyleSpan(Typeface.BOLD), 0, textSize, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
    }

    /**
     * The progress row defaults to hidden, so setVisibilities(true) shows only the button.
     */
    private fun setVisibilities(primaryButtonVisibility: Boolean,
                                downloadViewVisibility: Boolean = false,
    ) = viewBinding.run {
        primaryButton.visibility = if (primaryButtonVisibility) View.VISIBLE else View.GONE
        progressParent.visibility = if (downloadViewVisibility) View.VISIBLE else View.GONE
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Registers the observer again after an earlier detach removed it, so a reattached view
        // resumes updates.
        appInfoLiveData?.observeForever(appInfoObserver)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        appInfoLiveData?.removeObserver(appInfoObserver)
        // Stops an animation on older API levels so it no longer writes to the bar after detach.
        progressAnimator?.cancel()
        progressAnimator = null
    }
}
