package com.evnono.network.apiv2

/**
 * standardList defaults to empty, so it can be handed on without a null check.
 */
data class GetStandardsResponse(
    val standardList: ArrayList<StandardList> = arrayListOf()
) : BaseResponse()
