package com.evnono.network.apiv2

/**
 * lessonsList defaults to empty, so its lessons can be added without a null check.
 */
data class StandardList(
    val standardId: Int = -1,
    val standard: String? = null,
    val lessonsList: ArrayList<LessonsList> = arrayListOf(),
    val memoryVerse: String? = null,
    val morals: String? = null
)
