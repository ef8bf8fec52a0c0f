/*
 * A serializable lesson entry: its title, its lessons text and its image URL, each of which may be
 * null.
 */
package com.evnono.network.apiv2

import java.io.Serializable

data class LessonsList(
    val title: String? = null,
    val lessons: String? = null,
    val imageUrl: String? = null
) : Serializable
