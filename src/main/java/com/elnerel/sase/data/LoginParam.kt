/*
 * Mutable login inputs, each defaulting to an empty string until assigned.
 */
package com.elnerel.sase.data

data class LoginParam(var apiDomain: String = "",
                      var corpCode: String = "",
                      var onceToken: String = "")
