/*
 * A serializable news item with a title, text, upload date and a nullable list of images.
 */
package com.evnono.network.apiv2

import java.io.Serializable

data class News(
    val title: String? = null,
    val text: String? = null,
    val uploadedDate: String? = null,
    val newsImage: ArrayList<NewsImage>? = null
) : Serializable
