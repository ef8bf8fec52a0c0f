/*
 * Single-method callback that passes on a change to a boolean flag.
 */
package app.callbacks

interface FlagListener {
    fun onFlagChanged(flag: Boolean)
}
