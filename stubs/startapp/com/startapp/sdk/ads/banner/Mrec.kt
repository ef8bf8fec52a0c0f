// Stand-in for the StartApp ad SDK, which is not rebuilt here: a medium-rectangle ad view that shows no ad.
package com.startapp.sdk.ads.banner

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

class Mrec @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs)
