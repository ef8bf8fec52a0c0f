/*
 * A serializable wrapper for the URL of one news image, which may be null.
 */
package com.evnono.network.apiv2

import java.io.Serializable

data class NewsImage(
    val imageUrl: String? = null
) : Serializable
