// Stand-in for the StartApp ad SDK, which is not rebuilt here: an ad that holds no content.
package com.startapp.sdk.adsbase

class Ad {
    val adId: String? = null
}
