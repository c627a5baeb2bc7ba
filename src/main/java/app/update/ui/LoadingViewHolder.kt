/*
 * Binds a loading row. The base bind runs first, then the indeterminate progress bar is tinted
 * with the theme's updateLoadingColor and the background is made semi-transparent. The item is
 * never cast.
 */
package app.update.ui

import app.adapter.ListItem
import app.ui.util.resolveThemeAttributeData
import extensions.tintIndeterminate
import dev.kiki.core.R
import ui.binding.LoadingItemBinding

class LoadingViewHolder(private val view: LoadingItemBinding) :
    BaseViewHolder<ListItem>(view.root) {
    override fun bind(item: ListItem) {
        super.bind(item)
        with(view) {
            val color = root.context
                .resolveThemeAttributeData(R.attr.updateLoadingColor)
            progressbar.tintIndeterminate(color)
            // Semi-transparent dialog background
            root.background.alpha = 142
        }
    }
}
