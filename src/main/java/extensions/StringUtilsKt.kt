/*
 * Returns the last lastN characters, so "abcdef" gives "ef" for 2. A shorter string throws
 * IllegalArgumentException.
 */
package extensions

fun String.lastChars(lastN: Int) = if (length == lastN) { this } else { require(length > lastN) { "word has less than $lastN characters!" } ; substring(length - lastN) }
