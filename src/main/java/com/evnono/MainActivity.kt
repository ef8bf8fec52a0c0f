/*
 * Hosts the main screens in R.id.container. It switches between dashboard, audio and lyrics
 * fragments by menu id, and shows the news and classes pages by index. It sets up the drawer
 * toggle and navigation listeners, creates a StartAppHandler that is both a lifecycle observer and
 * called directly on resume, pause and destroy, and loads a rewarded video when an audio fragment
 * is shown. Back presses go to the current fragment first, and storage permission is requested on
 * the first resume that lacks it.
 */
package com.evnono

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.util.Log
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.LifecycleObserver
import app.ads.VideoAdListener
import app.audio.AudioFragment
import app.audio.BaseAdFragment
import app.audio.ClassesFragment
import app.audio.DashboardFragment
import app.audio.LyricsFragment
import app.callbacks.CountListener
import app.callbacks.DrawerNavListener
import app.callbacks.FlagListener
import app.callbacks.IndexListener
import app.callbacks.MainNavItemListener
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.navigation.NavigationView
import com.evnono.ads.StartAppHandler
import com.startapp.sdk.adsbase.StartAppAd
import unnamed.NewsListFragment

class MainActivity : AppCompatActivity(), CountListener, IndexListener, LifecycleObserver, VideoAdListener {
    /**
     * The fragment most recently chosen by switchFragment. onBackPressed consults it, and
     * onIndexChanged swaps the container only once it is set.
     */
    private var currentFragment: BaseAdFragment? = null
    /**
     * Created in onCreate after the first switchFragment call, so that call cannot load an ad.
     */
    private var startAppHandler: StartAppHandler? = null
    /**
     * Limits the prompt to once per activity instance; a recreated activity starts at false again.
     */
    private var storagePermissionAsked = false

    companion object {
        private const val DEFAULT_VALUE: Int = 0;
    }

    /**
     * Maps a menu id to a new fragment instance, replaces the container with it, and always
     * returns true. Any id not listed falls to DashboardFragment.
     */
    fun switchFragment(itemId: Int) : Boolean {
        currentFragment = when (itemId) {
            R.id.menu_gospel -> AudioFragment.newInstance("gospel")
            R.id.menu_lyrics -> LyricsFragment()
            R.id.menu_radio -> AudioFragment.newInstance("radio")
            R.id.menu_songs -> AudioFragment.newInstance("songs")
            else -> DashboardFragment();
        }
        // The lyrics fragment reports a flag: true hides the bottom navigation and false shows it
        // again.
        if (currentFragment is LyricsFragment) {
            (currentFragment as LyricsFragment).pagerListener = object : FlagListener {
                override fun onFlagChanged(flag: Boolean) {
                    val bottomNavigationView = findViewById<BottomNavigationView>(R.id.bottomNavigation);
                    bottomNavigationView.visibility = if(!flag) BottomNavigationView.VISIBLE else BottomNavigationView.GONE;
                }
            }
        }
        // A rewarded video is loaded only for audio fragments, below Android 11, and when the
        // handler's ad manager has ads enabled.
        if (currentFragment is AudioFragment && Build.VERSION.SDK_INT < Build.VERSION_CODES.R && (startAppHandler?.adManager?.adsEnabled == true)) {
            System.out.println("StartAppHandler showAd() : Start loading video");
            // The handler itself is passed as the listener for the rewarded video load.
            startAppHandler?.startAppAd?.loadAd(StartAppAd.AdMode.REWARDED_VIDEO, startAppHandler)
        }

        if (currentFragment != null) {
            supportFragmentManager.beginTransaction().replace(R.id.container, currentFragment as Fragment).commit();
        }
        return true
    }

    /**
     * The three video ad callbacks only write to the verbose log.
     */
    override fun onAdLoaded() {
        Log.v(MainActivity::class.java.simpleName, "Video started");
    }

    override fun onAdClosed() {
        Log.v(MainActivity::class.java.simpleName, "Video load failed.");
    }

    override fun onVideoCompleted() {
        Log.v(MainActivity::class.java.simpleName, "Video completed.");
    }

    /**
     * Selecting the item fires the item selection listener.
     */
    override fun onMenuItemChosen(itemId: Int) {
        // Setting selectedItemId makes the navigation view behave as if the item had been tapped.
        findViewById<BottomNavigationView>(R.id.bottomNavigation).selectedItemId = itemId
    }

    /**
     * Index 1 shows NewsListFragment and index 2 shows ClassesFragment; any other index is
     * ignored. currentFragment is not changed, so back presses still go to the fragment last
     * chosen by switchFragment.
     */
    override fun onIndexChanged(index: Int) {
        when (index) {
            1 -> {
                if (currentFragment != null) supportFragmentManager.beginTransaction().replace(R.id.container, NewsListFragment()).commit();
            }
            2 -> {
                if (currentFragment != null) supportFragmentManager.beginTransaction().replace(R.id.container, ClassesFragment()).commit();
            }
        }
    }

    /**
     * Back goes on only when the current fragment's onBackPressed allows it. Otherwise the press is
     * consumed and nothing happens.
     */
    override fun onBackPressed() {
        if (this.currentFragment != null && this.currentFragment!!.onBackPressed()) {
            super.onBackPressed()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        val toolbar: Toolbar? = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)

        // The toggle links the toolbar's home button to the drawer; syncState makes its icon match
        // the drawer's current state.
        val  toggle = ActionBarDrawerToggle(
            this,
            findViewById(R.id.drawer_layout),
            toolbar,
            R.string.navigation_drawer_open,
            R.string.navigation_drawer_close
        );

        findViewById<DrawerLayout>(R.id.drawer_layout).addDrawerListener(toggle)
        toggle.syncState()

        val navigationView: NavigationView = findViewById(R.id.nav_view)
        navigationView.setNavigationItemSelectedListener(DrawerNavListener(this))

        // menu_home is not matched in switchFragment, so this shows DashboardFragment through the
        // else branch.
        switchFragment(R.id.menu_home)
        findViewById<BottomNavigationView>(R.id.bottomNavigation)
            ?.setOnNavigationItemSelectedListener(MainNavItemListener(this@MainActivity))
        startAppHandler = StartAppHandler(this, this)
        // As an observer it also receives lifecycle events, in addition to the direct calls below.
        lifecycle.addObserver(startAppHandler!!);
    }

    override fun onResume() {
        super.onResume();

        // On Android 6 and later, storage write permission is requested once, on the first resume
        // without it; after a denial the resumes that follow do not ask again.
        if (
            !storagePermissionAsked &&
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
            checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
        ) {
            // this will request for permission when user has not granted permission for the app
            storagePermissionAsked = true
            // Request code 1 marks this prompt in the permission result.
            ActivityCompat.requestPermissions(
                this,
                arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                1

            )
        }

        // Forwarded on every resume, after the permission check.
        startAppHandler?.onResume();
    }

    override fun onPause() {
        super.onPause();

        startAppHandler?.onPause();
    }

    override fun onDestroy() {
        super.onDestroy()
        this.startAppHandler?.onDestroy()
    }
}
