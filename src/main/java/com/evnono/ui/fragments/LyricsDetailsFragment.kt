/*
 * Shows one lyric that arrives as a Parcelable argument. If the lyric text is present it is drawn
 * at once; if not, it is fetched by number through ApiService, and the response is passed to
 * LyricsCallback along with this fragment. Views are looked up through findCachedView and kept in
 * viewCache until the view is destroyed or clearViews runs. onAttach must run before
 * onViewCreated, because it sets the shared localPreference that the request reads.
 */
package com.evnono.ui.fragments

import android.content.Context
import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.TextView
import app.audio.BaseAdFragment
import app.audio.LyricsCallback
import app.network.ApiService
import app.network.PreferenceStore
import com.evnono.R
import com.evnono.network.apiv2.Lyric
import com.startapp.sdk.ads.banner.Banner
import androidx.fragment.app.FragmentActivity
import app.util.setAdsEnabled

class LyricsDetailsFragment() : BaseAdFragment() {
    var textSize = 14.0f
    var textSizeStep = 2.0f
    /**
     * Maps a view id to the view found for it.
     */
    var viewCache : HashMap<Int,View?>? = hashMapOf<Int,View?>()
    companion object {
        lateinit var localPreference: PreferenceStore

        fun newInstance(lyric: Lyric): LyricsDetailsFragment {
            val fragment = LyricsDetailsFragment()
            fragment.arguments = Bundle().apply { putParcelable("lyricItem", lyric) }
            return fragment
        }
    }

    /**
     * A stored null reads the same as a missing key, so an id that found no view is searched again
     * on every call. Before onCreateView, and after the view is gone, view is null and the lookup
     * yields null.
     */
    fun findCachedView(viewid:Int):View?{
        viewCache = if(viewCache == null){
            hashMapOf<Int,View?>()
        }else{
            viewCache
        }
        val cachedView = viewCache?.get(viewid,)?: run{
            view?.findViewById<View>(viewid).also{
                viewCache?.put(viewid,it)
            }
        }
        return cachedView
    }

    /**
     * A null lyric changes nothing. Each call sets new listeners, which replace the earlier ones
     * on both buttons.
     */
    fun showLyric(lyric:Lyric?){
        if (lyric != null) {
            findCachedView(R.id.lyricError)?.apply {
                visibility = View.GONE
            }

            // These casts throw if the layout lacks a view or holds another type.
            val lyric_Title = findCachedView(R.id.lyricTitle) as TextView
            lyric_Title.text = lyric.title

            val lyric_Number = findCachedView(R.id.lyricNumber) as TextView
            lyric_Number.text = "Lyric Number " + lyric.number

            val lyric_Description = findCachedView(R.id.lyricDescription) as TextView
            ApiService.ApiUtils.setHtmlText(lyric_Description, lyric.lyrics)

            val increment = findCachedView(R.id.increment) as TextView
            increment.setOnClickListener(TextSizeListener(0, this))
            val decrement = findCachedView(R.id.decrement) as TextView
            decrement.setOnClickListener(TextSizeListener(1, this))
        }
    }

    override fun onBackPressed(): Boolean{
        return true;
    }

    // type 0 enlarges the lyric text, type 1 shrinks it
    class TextSizeListener(val type:Int,val fragment: LyricsDetailsFragment) : View.OnClickListener{
        /**
         * Only types 0 and 1 act; any other value is ignored. With the defaults, enlarging goes 14
         * to 16 sp. Shrinking goes 14, 12, ... down to 2, then holds, since 2 > 2 is false.
         */
        override fun onClick(view: View?) {
            when(type){
                0->{
                    run {
                        fragment.textSize += fragment.textSizeStep
                        val txtview = fragment.findCachedView(R.id.lyricDescription) as TextView
                        txtview.setTextSize(TypedValue.COMPLEX_UNIT_SP, fragment.textSize)
                    }
                }
                1->{
                    run {
                        // The size stops shrinking before it would reach zero.
                        if (fragment.textSize > fragment.textSizeStep) fragment.textSize -= fragment.textSizeStep
                        val txtview = fragment.findCachedView(R.id.lyricDescription) as TextView
                        txtview.setTextSize(TypedValue.COMPLEX_UNIT_SP, fragment.textSize)
                    }
                }
            }
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        //Enable Screen always ON
        (context as FragmentActivity).getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // The companion holds this value, so every instance shares it and each attach replaces it.
        localPreference = PreferenceStore(context);
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        setHasOptionsMenu(true)
        return inflater.inflate(R.layout.fragment_lyric, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The number is shown first, so it stays visible while "Loading.." shows and the text is
        // fetched.
        val lyricItem = arguments?.getParcelable<Lyric>("lyricItem")
        lyricItem?.let {
            val tv_lyricNumber = findCachedView(R.id.lyricNumber) as TextView
            tv_lyricNumber.text = "Lyric Number " + lyricItem.number
            // A null or empty lyrics field starts a request, and the request uses the ids stored
            // in localPreference.
            if(lyricItem.lyrics.isNullOrEmpty()){
                val lyric_Number = it.number
                val lyric_error = findCachedView(R.id.lyricError) as TextView?
                lyric_error?.text = "Loading.."
                ApiService.create().getLyrics(     0,
                                        localPreference.deviceId,
                                        localPreference.serverToken,
                                        localPreference.primaryLanguage?.id,
                                        localPreference.lyricLanguage?.id,
                                        0,
                                        lyric_Number,
                                        null
                        ).enqueue(LyricsCallback(this))
            }else{
                showLyric(lyricItem)
            }
        }
        // The cast is nullable, so a layout without the banner skips the ads setting.
        val mainBanner = findCachedView( R.id.startAppBanner) as Banner?
        mainBanner?.let{
            it.setAdsEnabled(startAppAdManager.adsEnabled)
        }
    }

    override fun clearViews() {
        viewCache?.clear()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The cache is emptied so that a new view hierarchy is not served views from the destroyed
        // one.
        viewCache?.clear()
    }
}
