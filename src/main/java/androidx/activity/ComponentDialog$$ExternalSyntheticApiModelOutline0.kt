/*
 * Static one-line wrappers, each of which constructs, casts to, reads or sets a single Android
 * platform type, so callers reach these framework APIs through one call apiece.
 */
package androidx.activity

import android.content.res.Configuration
import android.graphics.RenderNode
import android.hardware.camera2.params.OutputConfiguration
import android.util.Size
import android.view.WindowInsetsAnimationControlListener
import android.view.inputmethod.EditorBoundsInfo
import android.view.inspector.InspectionCompanion
import android.window.OnBackInvokedCallback
import android.window.OnBackInvokedDispatcher

object `ComponentDialog$$ExternalSyntheticApiModelOutline0` {
    @JvmStatic
    fun m(name: String?): RenderNode {
        return RenderNode(name)
    }

    @JvmStatic
    fun m(
        surfaceSize: Size,
        klass: Class<*>
    ): OutputConfiguration {
        return OutputConfiguration(surfaceSize, klass)
    }

    @JvmStatic
    fun m(
        obj: Any?
    ): WindowInsetsAnimationControlListener? {
        // A null argument returns null, while a non-null object of another type throws
        // ClassCastException.
        return obj as WindowInsetsAnimationControlListener?
    }

    @JvmStatic
    fun m(): EditorBoundsInfo.Builder {
        return EditorBoundsInfo.Builder()
    }

    /**
     * Named m_3 because a parameterless m() already exists, and Kotlin overloads cannot differ
     * only in return type.
     */
    @JvmStatic
    fun m_3(): InspectionCompanion.UninitializedPropertyMapException {
        return InspectionCompanion.UninitializedPropertyMapException()
    }

    /**
     * Named m_4 for the same reason: m(Any?) above has this parameter list.
     */
    @JvmStatic
    fun m_4(obj: Any?): OnBackInvokedCallback? {
        return obj as OnBackInvokedCallback?
    }

    @JvmStatic
    fun m(
        componentDialog: ComponentDialog
    ): OnBackInvokedDispatcher {
        return componentDialog.onBackInvokedDispatcher
    }

    @JvmStatic
    fun m(configuration: Configuration, colorMode: Int) {
        // Mutates the caller's Configuration in place and returns nothing.
        configuration.colorMode = colorMode
    }
}
