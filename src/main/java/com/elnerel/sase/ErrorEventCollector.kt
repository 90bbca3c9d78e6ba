/*
 * Serves as the FlowCollector for ErrorEnum values: each emitted value is logged through
 * SaseManager.infof, then passed to the plain callback in the collecting coroutine.
 */
package com.elnerel.sase

import com.elnerel.sase.data.ErrorEnum
import kotlinx.coroutines.flow.FlowCollector

internal class ErrorEventCollector(
    private val callback: (ErrorEnum) -> Unit,
) : FlowCollector<ErrorEnum> {
    override suspend fun emit(value: ErrorEnum) {
        SaseManager.infof("collectErrorEvents $value")
        callback(value)
    }
}
