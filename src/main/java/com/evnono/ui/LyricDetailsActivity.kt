/*
 * Opens a pager over every lyric number from 1 to TOTAL_ITEMS. The passed lyric sits at its own
 * slot, and every other slot holds a placeholder Lyric with only a number. LyricsDetailsFragment
 * builds each page. With no LYRIC_ITEM extra the pager gets no adapter.
 */
package com.evnono.ui

import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter

import com.evnono.R
import com.evnono.network.apiv2.Lyric

import com.evnono.ui.fragments.LyricsDetailsFragment

import kotlinx.android.synthetic.main.activity_lyric_details.*

class LyricDetailsActivity : AppCompatActivity() {

    private val lyrics = arrayListOf<Lyric>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_lyric_details)


        val lyric = intent.getParcelableExtra<Lyric>("LYRIC_ITEM")
        val total = intent.getIntExtra("TOTAL_ITEMS", 0)

        if (lyric != null) {

            val pages = arrayListOf<Lyric>()

            // Placeholders come before the real lyric. Number 5 gives firstItem 4, so pages 1 to 4
            // come first, then the lyric, then numbers 6 through total. A null number falls back
            // to 1, so a single placeholder numbered 1 comes first.
            val firstItem = lyric.number?.minus(1) ?: 1

            for (i in 1..firstItem) {
                pages.add(Lyric(number = i))
            }

            pages.add(lyric)

            for (i in (firstItem + 2) .. total) {
                pages.add(Lyric(number = i))
            }

            lyrics.addAll(pages)
            val adapter = LyricsPagerAdapter(supportFragmentManager)
            lyricsViewpager.adapter = adapter
            // Opens on the passed lyric's slot, found with indexOf in the list just built.
            lyricsViewpager.currentItem = lyrics.indexOf(lyric)
            adapter.notifyDataSetChanged()

        }


    }

    // Reads the activity's lyrics list directly. Only the visible fragment is resumed, and this
    // adapter may destroy fragments that are off screen while keeping their saved state.
    inner class LyricsPagerAdapter(fm: FragmentManager): FragmentStatePagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
        override fun getCount(): Int {
            return lyrics.size
        }

        override fun getItem(position: Int): Fragment {
            return LyricsDetailsFragment.newInstance(lyrics[position])
        }


    }


}
