/*
 * Click handler for a news image. It opens the full-screen image activity through the adapter's
 * context, passing the image's URL under the "imageUrl" extra key.
 */
package app.dialogs

import android.content.Intent
import android.view.View
import com.evnono.network.apiv2.NewsImage
import com.evnono.ui.ImageFullScreenActivity
import com.evnono.ui.NewsDetailsActivity

class ImageClickListener(
    private val adapter: NewsDetailsActivity.NewsImageAdapter,
    private val image: NewsImage
) :
    View.OnClickListener {
    override fun onClick(v: View?) {
        val intent: Intent = Intent(
            adapter.context,
            ImageFullScreenActivity::class.java
        )
        intent.putExtra("imageUrl", image.imageUrl)
        adapter.context.startActivity(intent)

    }

}
