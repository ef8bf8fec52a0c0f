/*
 * Shared status fields, with defaults used when a reply leaves them out.
 */
package com.evnono.network.apiv2

open class BaseResponse(
    val response: Int = 2,
    val message: String = "Something went wrong..!"
)
