/*
 * Runnable that starts the main activity and then finishes the splash activity, removing it from
 * the back stack.
 */
package app.callbacks

import android.content.Intent
import com.evnono.MainActivity
import com.evnono.SplashActivity

class SplashLaunchTask(private val activity: SplashActivity) : Runnable {
    override fun run() {
        activity.startActivity(Intent(activity, MainActivity::class.java))
        activity.finish()
    }
}
