/*
 * One audio item: id defaults to -1 and every other field may be null.
 */
package com.evnono.network.apiv2

data class Audio(
    val id: Int = -1,
    val number: String? = null,
    val title: String? = null,
    val audioUrl: String? = null,
    val audioImage: String? = null,
    val date: String? = null
)
