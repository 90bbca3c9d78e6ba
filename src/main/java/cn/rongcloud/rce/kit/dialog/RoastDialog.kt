/*
 * Shows a non-cancelable dialog in which the user types a complaint, then reports the result to an
 * optional OnPromptButtonClickedListener. The layout is inflated and the buttons are wired in
 * onStart, so the content is rebuilt each time the dialog starts. Either button notifies the
 * listener first, then closes the soft keyboard and dismisses the dialog. The window width is the
 * screen width less a margin on each side.
 */
package cn.rongcloud.rce.kit.dialog

import android.app.AlertDialog
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import android.widget.TextView
import cn.rongcloud.BaseApplication
import cn.rongcloud.rce.kit.R
import cn.rongcloud.utils.KeyboardUtils
import cn.rongcloud.widget.NoDoubleClickListener
import io.rong.imkit.utils.RongUtils

/**
 *吐槽弹框
 */
class RoastDialog constructor(context: Context) : AlertDialog(context, R.style.rce_alertdialog_window) {

    /**
     * Holds the complaint input from the current layout; it stays null until onStart has run.
     */
    private var etComplainReason: EditText? = null

    /**
     * Optional; when null, both buttons only close the keyboard and dismiss.
     */
    private var promptButtonClickedListener: OnPromptButtonClickedListener? = null

    init {
        // Back presses and outside taps cannot close the dialog, so it ends only through its two
        // buttons.
        setCancelable(false)
        setCanceledOnTouchOutside(false)
    }

    override fun onStart() {
        super.onStart()
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val layout = inflater.inflate(R.layout.dialog_layout_roast, null)
        setContentView(layout)
        etComplainReason = layout.findViewById<EditText>(R.id.et_complain_reason)
        val okButton = layout.findViewById<View>(R.id.popup_dialog_button_ok) as TextView
        val cancelButton = layout.findViewById<View>(R.id.popup_dialog_button_cancel) as TextView
        okButton.setOnClickListener(object : NoDoubleClickListener {
            override fun onNoDoubleClick(v: View) {
                // An empty field, or a missing view, gives an empty string rather than null.
                val complainStr = etComplainReason?.text?.toString() ?: ""
                promptButtonClickedListener?.onPositiveButtonClicked(complainStr)
                etComplainReason?.let { KeyboardUtils.forceCloseKeyboard(it) }
                dismiss()
            }
        })
        cancelButton.setOnClickListener(object : NoDoubleClickListener {
            override fun onNoDoubleClick(v: View) {
                promptButtonClickedListener?.onNegativeButtonClicked()
                etComplainReason?.let { KeyboardUtils.forceCloseKeyboard(it) }
                dismiss()
            }
        })

        val window = window
        if (window != null) {
            val lp = window.attributes
            // Width comes from getPopupWidth, and height follows the content.
            lp.width = getPopupWidth()
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT
            window.attributes = lp
            // 清除 ALT_FOCUSABLE_IM 属性，使输入框可以弹出软键盘
            window.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM)
        }

    }

    /**
     * set click popup dialog button listener
     */
    fun setPromptButtonClickedListener(listener: OnPromptButtonClickedListener?) {
        promptButtonClickedListener = listener
    }



    interface OnPromptButtonClickedListener {
        /**
         * it will be called with the entered text when the ok button is clicked.
         */
        fun onPositiveButtonClicked(complainStr:String)

        /**
         * it will be called when the cancel button is clicked.
         */
        fun onNegativeButtonClicked()
    }

    /**
     * Screen width minus twice a dimension margin. The margin is truncated to whole pixels before
     * doubling, so a 1080 px screen with a 52.5 px margin gives 1080 - 52 * 2 = 976.
     */
    private fun getPopupWidth(): Int {
        val margin = BaseApplication.application.resources.getDimension(R.dimen.comm_dimen_size_20)
        return RongUtils.getScreenWidth() - margin.toInt() * 2
    }
}
