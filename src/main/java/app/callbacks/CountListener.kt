package app.callbacks

/**
 * Callback for a changed count. The interface puts no bounds on it.
 */
interface CountListener {
    fun onCountChanged(count: Int)
}
