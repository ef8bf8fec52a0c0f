/*
 * Shows one image full screen, loaded with Glide from the URL in the imageUrl extra, which
 * LessonDetailsActivity passes when its lesson image is tapped.
 */
package com.evnono.ui

import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

import com.bumptech.glide.Glide
import com.evnono.R

import kotlinx.android.synthetic.main.activity_fullscreen_image.*

class ImageFullScreenActivity : AppCompatActivity() {

    var imageUrl: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_fullscreen_image)
        imageUrl = intent.getStringExtra("imageUrl")
        Glide.with(this)
            .load(imageUrl)
            .into(ivFullScreenImage)
    }
}
