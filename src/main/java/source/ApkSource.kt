/*
 * A cursor over APK parts: call hasNext() before each next(), and read sizes and streams only
 * after next() has moved onto a part.
 */
package source

import java.io.InputStream

/**
 * The APK parts of one install, read one after another: next() moves to the following part, and
 * getSize() and openInputStream() describe the current one.
 */
interface ApkSource {
    fun hasNext(): Boolean

    fun next()

    fun getSize(): Long?

    fun openInputStream(): InputStream?

    /**
     * The size of all parts together, in bytes.
     */
    fun getTotalSize(): Float
}
