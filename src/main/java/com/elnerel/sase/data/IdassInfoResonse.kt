package com.elnerel.sase.data

/**
 * Answer of the IDaaS user query: the employee's id and name.
 */
data class IdassInfoResonse(
    val data: IdassUserInfo? = null
) : HttpResponse()
