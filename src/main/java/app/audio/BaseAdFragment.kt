/*
 * Base for fragments that show ads: onAttach keeps the context in mContext and builds
 * startAppAdManager from it, so subclasses can use either only after the fragment is attached.
 */
package app.audio

import android.content.Context
import androidx.fragment.app.Fragment
import app.ads.AdManager
import com.startapp.sdk.adsbase.StartAppAd

abstract class BaseAdFragment() : Fragment() {
    lateinit var startAppAdManager: AdManager
    lateinit var mContext: Context

    override fun onAttach(context: Context) {
        super.onAttach(context)

        mContext = context
        startAppAdManager = AdManager(context)
        StartAppAd(context);
    }

    // Back leaves the screen only when this returns true
    abstract fun onBackPressed(): Boolean

    open fun clearViews() {
    }
}
