package app.ui.util

import android.content.Context
import android.util.TypedValue
import androidx.annotation.AttrRes

/**
 * Resolves a theme attribute data value.
 *
 * This function retrieves the value of a theme attribute specified by [resourceId]
 * and returns its associated integer data.
 *
 * @param resourceId The resource ID of the theme attribute to resolve.
 * @return The integer data of the theme attribute.
 */
fun Context.resolveThemeAttributeData(@AttrRes resourceId: Int): Int {
    val value = TypedValue()
    // Passing true follows attribute references, so data holds the final value rather than the id
    // of another attribute.
    theme.resolveAttribute(resourceId, value, true)
    return value.data
}
