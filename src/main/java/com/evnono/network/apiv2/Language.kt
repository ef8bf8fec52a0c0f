/*
 * One language: an id that defaults to -1, plus its English and original names.
 */
package com.evnono.network.apiv2

data class Language(
    val id: Int = -1,
    val en: String? = null,
    val original: String? = null
)
