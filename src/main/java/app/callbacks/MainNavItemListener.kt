/*
 * Forwards the menu item id of each bottom-navigation selection to the main activity's
 * switchFragment, and returns true so the item shows as selected.
 */
package app.callbacks

import android.view.MenuItem
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.evnono.MainActivity

class MainNavItemListener(private val activity: MainActivity) :
    BottomNavigationView.OnNavigationItemSelectedListener {
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        activity.switchFragment(item.itemId)
        return true
    }
}
