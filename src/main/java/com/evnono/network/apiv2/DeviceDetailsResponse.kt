/*
 * Device setup reply: server token, banners, legal links, an ads switch that defaults to false,
 * and languages.
 */
package com.evnono.network.apiv2

data class DeviceDetailsResponse(
    val serverToken: String?,
    val songsBanner: String?,
    val lyricBanner: String?,
    val gospelBanner: String?,
    val radioBanner: String?,
    val notificationMessage: String?,
    val termsAndConditionsURL: String?,
    val privacyAndPolicyURL: String?,
    val enableAds: Boolean = false,
    val languageList: ArrayList<Language> = arrayListOf()
) : BaseResponse()
