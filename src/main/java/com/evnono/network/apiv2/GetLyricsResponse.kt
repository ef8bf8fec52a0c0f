/*
 * Lyrics in one language beside a primary language; maxLyricNumber defaults to 0 and the list
 * starts empty.
 */
package com.evnono.network.apiv2

data class GetLyricsResponse(
    val primaryLanguageId: Int?,
    val maxLyricNumber: Int? = 0,
    val primaryLanguage: String?,
    val lyricLanguageId: Int?,
    val lyricLanguage: String?,
    val lyricsList: ArrayList<Lyric> = arrayListOf()
) : BaseResponse()
