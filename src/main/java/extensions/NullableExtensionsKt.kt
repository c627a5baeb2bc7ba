/*
 * Fallbacks that turn a null receiver into zero, false or true.
 */
package extensions

fun Long?.orZero(): Long = this ?: 0L

fun Boolean?.orFalse(): Boolean = this ?: false

fun Boolean?.orTrue(): Boolean = this ?: true
