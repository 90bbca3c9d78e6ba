// Stand-in for com.imparse.models.ParseResult (imparse, not served): the outcome of parsing markdown.
package com.imparse.models

class ParseResult(
    val success: Boolean,
    /** The syntax tree as JSON text (see [Node]); null when parsing failed. */
    val astJSON: String?,
    val error: String?
)
