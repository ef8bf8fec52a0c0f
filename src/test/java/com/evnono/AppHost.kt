package com.evnono

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import apiserver.ApiServer
import app.network.ApiService
import okhttp3.OkHttpClient
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import retrofit2.Retrofit
import java.net.ServerSocket

/**
 * Runs the app under Robolectric as Android would: against the API replacement, started once for
 * the JVM, with the host settings that a device gives and the JVM does not.
 */
object AppHost {
    const val TRACK_MILLIS = 3000

    fun prepare() {
        synchronized(System::class.java) {
            if (System.getProperty("api.baseUrl") == null) {
                System.setProperty("api.baseUrl", ApiServer().start().baseUrl)
            }
        }
        ShadowMediaPlayer.setMediaInfoProvider { _: DataSource -> ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0) }
    }

    /** Replies arrive on other threads: idles the main looper (unless told not to) until the condition holds. */
    fun waitFor(what: String, idle: Boolean = true, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 15000
        while (true) {
            if (idle) shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what")
            Thread.sleep(20)
        }
    }

    /** The app's own HTTP client (ApiService's), whose requests the helpers below wait for. */
    private val client by lazy {
        val retrofit = ApiService.ApiServiceFactory::class.java.getDeclaredField("retrofit").apply { isAccessible = true }.get(null)
        (retrofit as Retrofit).callFactory() as OkHttpClient
    }

    /** Idles the main looper until every request of the app has ended and its reply has run. */
    fun settle() = waitFor("the requests") { client.dispatcher().runningCallsCount() == 0 && shadowOf(Looper.getMainLooper()).isIdle }

    /**
     * Runs `block` as on a device that has just lost its network: the requests sent before are answered
     * (their replies wait on the main looper) and those that `block` sends fail to connect.
     */
    fun offline(block: () -> Unit) {
        waitFor("the requests sent before", idle = false) { client.dispatcher().runningCallsCount() == 0 }
        val proxy = mapOf("http.proxyHost" to "127.0.0.1", "http.nonProxyHosts" to "",
            "http.proxyPort" to ServerSocket(0).use { it.localPort }.toString())   // a port that nothing listens on
        client.connectionPool().evictAll()
        proxy.forEach { (key, value) -> System.setProperty(key, value) }
        try {
            block()
            settle()
        } finally {
            proxy.keys.forEach { System.clearProperty(it) }
        }
    }

    /**
     * Taps the dashboard's `tile` and loses the network just after the screen's first request: its
     * first page comes (the list then holds `firstPageRows` rows) and the page after it fails.
     */
    fun openWithItsSecondPageFailing(main: MainActivity, tile: Int, list: Int, firstPageRows: Int): RecyclerView {
        main.findViewById<View>(tile).performClick()
        main.supportFragmentManager.executePendingTransactions()     // the first page is asked for
        val shown = main.findViewById<RecyclerView>(list)
        offline {
            waitFor("the first page") { shown.adapter!!.itemCount == firstPageRows }
            rows(shown)                                               // its row near the end asks for the next
        }
        return shown
    }

    /** Destroys the view of the main screen's shown fragment and makes it again, as a return from the back stack does. */
    fun showAgain(main: MainActivity) = main.supportFragmentManager.run {
        val shown = findFragmentById(R.id.container)!!
        beginTransaction().detach(shown).commitNow()
        beginTransaction().attach(shown).commitNow()
    }

    fun <T : Activity> start(type: Class<T>, intent: Intent? = null): T {
        prepare()
        return Robolectric.buildActivity(type, intent).setup().get()
    }

    /** Starts the activity that `from` started, as Android would. */
    fun follow(from: Activity): Activity {
        var next: Intent? = null
        waitFor("an activity to start") { next = shadowOf(from).nextStartedActivity; next != null }
        val type = Class.forName(next!!.component!!.className).asSubclass(Activity::class.java)
        return Robolectric.buildActivity(type, next).setup().get()
    }

    /** The launcher activity from the manifest's launcher intent, followed to the main screen. */
    fun launchMain(): MainActivity {
        prepare()
        val app = org.robolectric.RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val splash = start(Class.forName(launch.component!!.className).asSubclass(Activity::class.java), launch)
        return follow(splash) as MainActivity
    }

    fun texts(root: View): List<String> = when {
        root.visibility != View.VISIBLE -> emptyList()
        root is TextView -> listOf(root.text.toString()).filter { it.isNotBlank() }
        root is ViewGroup -> (0 until root.childCount).flatMap { texts(root.getChildAt(it)) }
        else -> emptyList()
    }

    fun rows(list: RecyclerView): List<View> {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 480, 4000)
        return (0 until list.childCount).map { list.getChildAt(it) }
    }
}
