/*
 * One language's audio list, empty by default, plus the inherited status fields.
 */
package com.evnono.network.apiv2

data class GetAudioFilesResponse(
    val languageId: Int?,
    val language: String?,
    val audioList: ArrayList<Audio> = arrayListOf()
) : BaseResponse()
