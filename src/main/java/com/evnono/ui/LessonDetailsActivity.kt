/*
 * Shows a lesson passed as a Serializable lessonItem extra: its image through Glide, its HTML body
 * through Html.fromHtml, and its title, with a StartApp medium-rectangle ad. Tapping the image
 * opens ImageFullScreenActivity with the same image URL. If the extra is missing or is not a
 * LessonsList, the as? cast leaves lesson null and every field below is read through ?.
 */
package com.evnono.ui

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.text.Html
import android.view.View

import androidx.appcompat.app.AppCompatActivity

import com.bumptech.glide.Glide
import com.evnono.R
import com.evnono.network.apiv2.LessonsList
import com.startapp.sdk.ads.banner.Mrec
import com.startapp.sdk.adsbase.StartAppAd
import com.startapp.sdk.adsbase.StartAppSDK

import kotlinx.android.synthetic.main.activity_lesson_details.*

class LessonDetailsActivity : AppCompatActivity() {
    var lesson: LessonsList? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_lesson_details)

        lesson = intent.getSerializableExtra("lessonItem") as? LessonsList


        val mrec = findViewById<Mrec>(R.id.startAppBanner)

        // The SDK is started with the app id string before the ad view is made visible. Splash ads
        // are turned off and test ads disabled.
        StartAppSDK.init(this, getString(R.string.startapp_app_id), true);
        StartAppSDK.setTestAdsEnabled(false)
        StartAppAd.disableSplash();

        mrec.setVisibility(View.VISIBLE);

        Glide.with(this)
            .load(lesson?.imageUrl)
            .into(ivLessonImage)

        // The overload with flags exists only from API 24 (N); older devices use the
        // single-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            tvLessonText.text = Html.fromHtml(lesson?.lessons, Html.FROM_HTML_MODE_LEGACY);
        } else {
            tvLessonText.setText(Html.fromHtml(lesson?.lessons));
        }
        tvLessonTitle.text = lesson?.title


        ivLessonImage.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                val intent = Intent(this@LessonDetailsActivity, ImageFullScreenActivity::class.java)
                intent.putExtra("imageUrl", lesson?.imageUrl)
                startActivity(intent)
            }
        })
    }
}
