/*
 * Wraps a Java Consumer of Boolean as a Kotlin one-argument function and passes each invoked flag
 * straight to it.
 */
package io.rong.imkit.rcelib

import java.util.function.Consumer

private class AlignCrossDatabaseCallback(private val callback: Consumer<Boolean>) : Function1<Boolean, Unit> {
    override fun invoke(isFinish: Boolean) {
        callback.accept(isFinish)
    }

}
