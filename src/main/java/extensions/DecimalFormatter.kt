/*
 * Formats numbers with the pattern #.## and the locale's symbols: 1.5 gives "1.5", 2.0 gives "2",
 * and under a German locale 1.5 gives "1,5".
 */
package extensions

import android.content.Context
import android.os.Build
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale

/**
 * Formats sizes with at most two decimals, in the digits and separators of the context's locale.
 */
object DecimalFormatter {
    fun format(value: Double, context: Context): String =
        DecimalFormat("#.##", DecimalFormatSymbols.getInstance(locale(context))).format(value)

    private fun locale(context: Context): Locale {
        val configuration = context.resources.configuration
        // From API 24 the configuration holds a list of locales, and the first entry is the
        // primary one.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            configuration.locales[0]
        } else {
            @Suppress("DEPRECATION")
            configuration.locale
        }
    }
}
