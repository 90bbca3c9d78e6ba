/*
 * Pairs an error result with an optional intent for a follow-up action.
 */
package com.elnerel.sase.data

import android.content.Intent

data class WifiResult(var result:ErrorEnum,var actionIntent: Intent?=null)
