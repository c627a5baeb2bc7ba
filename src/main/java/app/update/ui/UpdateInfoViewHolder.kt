/*
 * Fills an update dialog row from a ListItem.DataItem: the name, a bold version, an optional
 * download size, the release note, the description and the app's own icon. Taps on close and on
 * the release note go to the item's nullable callbacks, so a missing callback makes the tap do
 * nothing. The release-note label is then recolored from the theme's updateButtonColor.
 */
package app.update.ui

import android.graphics.Typeface
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.view.View
import androidx.core.view.isVisible
import app.adapter.ListItem
import app.install.PackageInfoHelper
import app.ui.util.resolveThemeAttributeData
import extensions.getAppIcon
import extensions.invisible
import dev.kiki.core.R
import ui.binding.UpdateInfoItemBinding

class UpdateInfoViewHolder(
    private val view: UpdateInfoItemBinding,
) : BaseViewHolder<ListItem>(view.root) {
    override fun bind(item: ListItem) {
        item as ListItem.DataItem
        with(view) {
            name.text = item.data.name
            setVersionText(view, item.data.version)
            // Hidden when the size is null or empty, but the text is set in both cases.
            downloadSize.isVisible = item.data.downloadSize?.isNotEmpty() ?: false
            downloadSize.text = item.data.downloadSize
            releaseNoteTextView.text = item.data.releaseNote
            description.text = item.data.description
            // The icon comes from this app's own package info on every bind, not from the item.
            icon.setImageDrawable(
                PackageInfoHelper.getPackageInfo(root.context)
                    .getAppIcon(root.context),
            )
            // For mandatory updates the close button is hidden and gets no listener.
            if (item.data.isMandatory) {
                closeButton.invisible()
            } else {
                closeButton.setOnClickListener { onCloseClick(item, it) }
            }
            // The button shows only when releaseNote is neither null nor empty, but its listener
            // is attached in every case.
            releaseNoteButton.isVisible = !item.data.releaseNote.isNullOrEmpty()
            releaseNoteButton.setOnClickListener { onReleaseNoteClick(item, it) }
            // Semi-transparent dialog background
            root.background.alpha = 142
        }
        // Runs after the with block and replaces the release-note button's text with the colored
        // label on every bind.
        setActionText(view)
    }

    /**
     * Colors the whole string with a span from 0 to length. SPAN_EXCLUSIVE_EXCLUSIVE keeps text
     * inserted at either end from taking the color.
     */
    private fun setActionText(binding: UpdateInfoItemBinding) {
        val color = binding.root.context
            .resolveThemeAttributeData(R.attr.updateButtonColor)
        binding.releaseNoteButton.text =
            SpannableString(
                binding.root.context.getString(R.string.kiki_release_note_action),
            ).apply {
                setSpan(
                    ForegroundColorSpan(color),
                    0,
                    length,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE,
                )
            }
    }

    /**
     * Makes the whole version string bold with a single span from 0 to its length.
     */
    private fun setVersionText(
        binding: UpdateInfoItemBinding,
        versionText: String,
    ) {
        binding.version.text =
            SpannableString(versionText).apply {
                setSpan(
                    StyleSpan(Typeface.BOLD),
                    0,
                    length,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE,
                )
            }
    }

    private companion object {
        fun onCloseClick(
            item: ListItem,
            view: View,
        ) {
            item as ListItem.DataItem
            item.onClose?.invoke()
        }

        fun onReleaseNoteClick(
            item: ListItem,
            view: View,
        ) {
            item as ListItem.DataItem
            item.onReleaseNote?.invoke()
        }
    }
}
