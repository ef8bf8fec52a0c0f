/*
 * Single-method callback that passes on a new integer index.
 */
package app.callbacks

interface IndexListener {
    fun onIndexChanged(index: Int)
}
