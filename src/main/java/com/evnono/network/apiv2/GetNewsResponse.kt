/*
 * Holds the list of news items from a news reply; it may be null.
 */
package com.evnono.network.apiv2

data class GetNewsResponse(
    val newsList: ArrayList<News>? = null
) : BaseResponse()
