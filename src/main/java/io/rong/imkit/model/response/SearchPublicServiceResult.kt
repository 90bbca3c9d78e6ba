/*
 * Holds one search result as an untyped payload with an integer type tag.
 */
package io.rong.imkit.model.response

class SearchPublicServiceResult(
    val info: Any? = null,
    val type: Int = 0
    )
