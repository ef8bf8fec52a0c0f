package app.callbacks

/**
 * Callback for a bottom-navigation item to show, given by its menu item id (an R.id value).
 */
interface CountListener {
    fun onMenuItemChosen(itemId: Int)
}
