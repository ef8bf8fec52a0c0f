package com.evnono.network.apiv2

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

/**
 * Every field has a default, so Lyric(number = n) is a placeholder that holds only its number.
 */
@Parcelize
data class Lyric(
    val number: Int? = null,
    val title: String? = null,
    val lyrics: String? = null
) : Parcelable
