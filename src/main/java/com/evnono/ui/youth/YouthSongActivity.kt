/*
 * Opens the "youth_songs" list in an AudioFragment placed in R.id.container, below a toolbar whose
 * up arrow closes the screen.
 */
package com.evnono.ui.youth

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import app.audio.AudioFragment
import com.evnono.R

/**
 * Shows the youth songs list in its own screen.
 */
class YouthSongActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_youth_song)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        supportFragmentManager.beginTransaction()
            .replace(R.id.container, AudioFragment.newInstance("youth_songs")).commit()
    }

    override fun onSupportNavigateUp(): Boolean {
        // finish() takes the user back to whichever activity started this one. In AudioTest that
        // is the main screen.
        finish()
        return super.onSupportNavigateUp()
    }
}
