/*
 * Shows a news item passed as a Serializable newsItem extra: its title and text, a vertical list
 * of its images, and a StartApp medium-rectangle ad. The toolbar's up arrow finishes the activity.
 * The images go from news.newsImage into the inner NewsImageAdapter, which loads each one with
 * Glide and gives it an ImageClickListener built from the adapter and that image. When the extra
 * is missing or of another type, news is null and the list stays empty.
 */
package com.evnono.ui

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import app.dialogs.ImageClickListener

import com.bumptech.glide.Glide
import com.evnono.R
import com.evnono.network.apiv2.News
import com.evnono.network.apiv2.NewsImage
import com.startapp.sdk.ads.banner.Mrec
import com.startapp.sdk.adsbase.StartAppAd
import com.startapp.sdk.adsbase.StartAppSDK

import kotlinx.android.synthetic.main.activity_news_details.*

class NewsDetailsActivity : AppCompatActivity() {

    var news: News? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_news_details)
        setSupportActionBar(toolbar)
        val actionBar = supportActionBar
        // Enables the up arrow, whose tap reaches onSupportNavigateUp.
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true)
            actionBar.setDisplayShowHomeEnabled(true)
        }


        news = intent.getSerializableExtra("newsItem") as? News
        rvNewsImage.setLayoutManager(LinearLayoutManager(this, RecyclerView.VERTICAL, false));

        val newsImageAdapter = NewsImageAdapter(this@NewsDetailsActivity)
        rvNewsImage.adapter = newsImageAdapter

        // setImages is skipped when news or its image list is null, which leaves the adapter's
        // empty list in place.
        news?.newsImage?.let {
            newsImageAdapter.setImages(it)
        }


        tvNewsText.text = news?.text
        tvNewsTitle.text = news?.title


        val mrec = findViewById<Mrec>(R.id.startAppBanner)


        // Same ad setup as in LessonDetailsActivity: the SDK starts with the app id, splash and
        // test ads are turned off, then the ad view is shown.
        StartAppSDK.init(this, getString(R.string.startapp_app_id), true);
        StartAppSDK.setTestAdsEnabled(false)
        StartAppAd.disableSplash();

        mrec.setVisibility(View.VISIBLE);

    }

    override fun onSupportNavigateUp(): Boolean {
        // finish closes this screen before the default up handling runs.
        finish()
        return super.onSupportNavigateUp()
    }


    inner class NewsImageAdapter(var context: Context) :
        RecyclerView.Adapter<NewsImageAdapter.NewsImageViewHolder>() {

        /**
         * setImages replaces this list with the caller's own list rather than a copy of it.
         */
        private var images: ArrayList<NewsImage> = arrayListOf()
        override fun getItemCount(): Int {
            return images.size
        }

        override fun onBindViewHolder(holder: NewsImageViewHolder, position: Int) {
            val item = images[position]
            Glide.with(context)
                .load(item.imageUrl)
                .into(holder.imageView)
            // A new click listener is set on every bind, so a recycled view's listener always
            // matches the image now bound to it.
            holder.imageView.setOnClickListener(ImageClickListener(this, item))
        }

        fun setImages(items: ArrayList<NewsImage>) {
            this.images = items
            notifyDataSetChanged();
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NewsImageViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(
                R.layout.item_news_image,
                parent, false
            )
            // Replaces the constructor's context with the parent's, which Glide then uses in
            // onBindViewHolder.
            this.context = parent.context;
            return NewsImageViewHolder(view)
        }

        inner class NewsImageViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val imageView = itemView.findViewById<ImageView>(R.id.ivNewsImage)
        }

    }
}
