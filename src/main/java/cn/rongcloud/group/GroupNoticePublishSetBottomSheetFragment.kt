/*
 * A bottom sheet that sets how a group notice is pinned and then publishes it. newInstance puts
 * the group id and notice text into the fragment arguments, and onViewCreated reads them in
 * initData before initView wires the switches, the radio group, the deadline picker and the
 * publish button. The pin options write topStrategy and deadLineTime, and publishNotice sends both
 * to GroupTask once the user confirms. On success, or when the server allows only managers, it
 * finishes the host activity and dismisses itself.
 */
package cn.rongcloud.group

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager

import cn.rongcloud.common.CommonConstant
import cn.rongcloud.common.util.DialogUtils
import cn.rongcloud.common.util.TimeUtil
import cn.rongcloud.common.util.ToastUtil
import cn.rongcloud.contact.R
import cn.rongcloud.util.Utils
import cn.rongcloud.widget.BaseFullBottomSheetFragment
import cn.rongcloud.widget.ListItemSwitchButton
import cn.rongcloud.widget.ListItemTextView
import cn.rongcloud.widget.PromptDialog
import cn.rongcloud.widget.timepicker.BottomDateAndTimeSelectDialog

import com.xuexiang.xui.utils.DensityUtils

import io.rong.imkit.RceErrorCode
import io.rong.imkit.model.GroupNoticeInfo
import io.rong.imkit.rcelib.BooleanResultCallback
import io.rong.imkit.rcelib.GroupTask

import java.util.Calendar

import kotlin.jvm.JvmStatic

class GroupNoticePublishSetBottomSheetFragment : BaseFullBottomSheetFragment() {
    private var rootView: View? = null

    private var liswbSendToConversation: ListItemSwitchButton? = null
    private var liswbSetTop: ListItemSwitchButton? = null
    private var llSetTopContainer: LinearLayout? = null
    private var rgSetTop: RadioGroup? = null
    var litvSetTopDeadline: ListItemTextView? = null
    private var btnGroupNoticePublish: Button? = null

    private var groupId: String? = null
    private var groupNoticeContent: String? = null
    /**
     * Pin strategy that gets published; the radio group replaces it, and switching pinning off
     * sets NO_SET.
     */
    private var topStrategy: GroupNoticeInfo.GroupNoticetoppingStrategy =
        GroupNoticeInfo.GroupNoticetoppingStrategy.CLICK_CANCEL
    /**
     * Deadline in epoch millis. It stays 0 unless DEAD_LINE is chosen, and it is passed to
     * publishGroupNotice for every strategy.
     */
    var deadLineTime: Long = 0

    companion object {
        private const val TAG = "GroupNoticePublishSetBottomSheetFragment"

        @JvmStatic
        fun newInstance(
            groupId: String,
            groupNoticeContent: String
        ): GroupNoticePublishSetBottomSheetFragment {
            // The values go into arguments rather than fields because fragment arguments are kept
            // when the system recreates the fragment.
            val fragment = GroupNoticePublishSetBottomSheetFragment()
            val bundleNew = Bundle()
            bundleNew.putString(CommonConstant.ContactConst.GROUP_ID, groupId)
            bundleNew.putString(CommonConstant.ContactConst.GROUP_NOTICE, groupNoticeContent)
            fragment.arguments = bundleNew
            return fragment
        }

        /**
         * Shows the sheet in the activity's support fragment manager, under the caller's tag.
         */
        @JvmStatic
        fun show(
            hostActivity: FragmentActivity, groupId: String,
            groupNoticeContent: String, tag: String
        ) {
            newInstance(groupId, groupNoticeContent).show(
                hostActivity.supportFragmentManager,
                tag
            )
        }

        /**
         * Shows the sheet in the host fragment's child manager, so it belongs to that fragment.
         */
        @JvmStatic
        fun show(
            hostFragment: Fragment, groupId: String,
            groupNoticeContent: String, tag: String
        ) {
            newInstance(groupId, groupNoticeContent).show(
                hostFragment.childFragmentManager,
                tag
            )
        }

        /**
         * Same as the others, but always uses TAG as the fragment tag.
         */
        @JvmStatic
        fun show(
            fragmentManager: FragmentManager,
            groupId: String, groupNoticeContent: String
        ) {
            newInstance(groupId, groupNoticeContent).show(
                fragmentManager,
                TAG
            )
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The layout is inflated once and reused on any later onCreateView call for this instance.
        if (null == rootView) {
            rootView = inflater.inflate(
                R.layout.rce_fr_group_notice_publish_set_bottom_sheet,
                container,
                false
            )
        }
        // Passes a 100dp top offset to the base full-screen sheet.
        setTopOffset(DensityUtils.dp2px(100f))
        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Arguments are read first, so the group id and content are in place before any listener
        // can call publishNotice.
        initData()
        initView()
    }

    private fun initData() {
        // With no arguments, groupId stays null and publishNotice later returns without doing
        // anything.
        val bundle = arguments ?: return
        groupId = bundle.getString(CommonConstant.ContactConst.GROUP_ID)
        groupNoticeContent = bundle.getString(CommonConstant.ContactConst.GROUP_NOTICE)
    }

    private fun initView() {
        if (context == null || rootView == null) {
            return
        }
        rootView!!.findViewById<View>(R.id.imgbtn_custom_nav_close)?.run {
            setOnClickListener { dismissAllowingStateLoss() }
        }
        rootView!!.findViewById<ViewGroup>(R.id.rce_group_notice_publish_set_content_container)
        liswbSendToConversation =
            rootView!!.findViewById(R.id.liswb_send_to_conversation)
        liswbSetTop = rootView!!.findViewById(R.id.liswb_set_top)
        llSetTopContainer = rootView!!.findViewById(R.id.ll_set_top_container)
        rgSetTop = rootView!!.findViewById(R.id.rg_set_top)
        litvSetTopDeadline = rootView!!.findViewById(R.id.litv_set_top_deadline)
        btnGroupNoticePublish = rootView!!.findViewById(R.id.btn_fr_group_notice_publish)

        // 初始化状态
        liswbSendToConversation?.isChecked = true
        // Sending to the conversation is always checked and cannot be toggled.
        liswbSendToConversation?.setEnabled(false)
        // Pinning starts on, matching the first radio option that is checked below.
        liswbSetTop?.isChecked = true
        // 设置事件
        btnGroupNoticePublish?.setOnClickListener {
            // Publishing needs an explicit confirm; only the positive button calls publishNotice.
            DialogUtils.confirm(requireContext(),
                "",
                getString(R.string.rce_group_notice_publish_confirm),
                getString(R.string.rce_group_notice_publish),
                getString(R.string.rce_group_notice_cancel),
                object : PromptDialog.OnPromptButtonClickedListener {
                    override fun onPositiveButtonClicked() {
                        publishNotice()
                    }

                    override fun onNegativeButtonClicked() {
                        // do nothing
                    }
                }).show()
        }
        litvSetTopDeadline?.visibility = View.GONE
        // When checked, the options are shown again and the first radio is re-selected. When
        // unchecked, the options and the deadline row are hidden and the strategy becomes NO_SET.
        liswbSetTop?.setSwitchButtonClickListener {
            if (liswbSetTop != null && liswbSetTop!!.isChecked) {
                llSetTopContainer?.visibility = View.VISIBLE
                val defaultSelect = rgSetTop?.getChildAt(0)
                if (defaultSelect is RadioButton) {
                    defaultSelect.isChecked = true
                }
            } else {
                llSetTopContainer?.visibility = View.GONE
                litvSetTopDeadline?.visibility = View.GONE
                topStrategy = GroupNoticeInfo.GroupNoticetoppingStrategy.NO_SET
            }
        }
        // 默认截止时间为下午6点，已过则顺延至次日
        val calendar = Calendar.getInstance()
        // Default deadline is 18:00:00 today, or tomorrow if it is already 18:00 or later. At
        // 19:30 it becomes tomorrow 18:00; at 17:59 it stays today 18:00.
        if (calendar[Calendar.HOUR_OF_DAY] >= 18) {
            calendar.add(Calendar.DAY_OF_MONTH, 1)
        }
        calendar[Calendar.HOUR_OF_DAY] = 18
        calendar[Calendar.MINUTE] = 0
        calendar[Calendar.SECOND] = 0

        // Each option sets the strategy and the deadline together, so deadLineTime is nonzero only
        // for DEAD_LINE.
        rgSetTop?.setOnCheckedChangeListener { group, checkedId ->
            if (checkedId == R.id.rb_set_top_cancel) {
                topStrategy = GroupNoticeInfo.GroupNoticetoppingStrategy.CLICK_CANCEL
                litvSetTopDeadline?.visibility = View.GONE
                deadLineTime = 0
            } else if (checkedId == R.id.rb_set_top_always) {
                topStrategy = GroupNoticeInfo.GroupNoticetoppingStrategy.ALWAYS
                litvSetTopDeadline?.visibility = View.GONE
                deadLineTime = 0
            } else if (checkedId == R.id.rb_set_top_deadline) {
                topStrategy = GroupNoticeInfo.GroupNoticetoppingStrategy.DEAD_LINE
                litvSetTopDeadline?.visibility = View.VISIBLE
                // Uses the default computed once when initView ran, not a fresh time.
                deadLineTime = calendar.timeInMillis
                litvSetTopDeadline?.setDetail(formatCalendar(calendar))
            }
        }
        (rgSetTop?.getChildAt(0) as? RadioButton)?.isChecked = true
        // Hides the deadline row again, whatever the listener just did.
        litvSetTopDeadline?.visibility = View.GONE
        litvSetTopDeadline?.setOnClickListener {
            val dialog =
                BottomDateAndTimeSelectDialog(requireContext(), false)
            dialog.setTimeNotifyListener(
                object : BottomDateAndTimeSelectDialog.TimeNotifyListener {
                    // A picked time replaces the deadline and its label; the strategy stays
                    // DEAD_LINE.
                    override fun onSelected(calendar: Calendar, dateStr: String) {
                        deadLineTime = calendar.timeInMillis
                        litvSetTopDeadline?.setDetail(formatCalendar(calendar))
                    }
                })
            dialog.show()
            // The picker opens at the current time, and the current time is also given as its
            // start.
            dialog.setSelectedTime(Calendar.getInstance())
            dialog.setStartCalendar(Calendar.getInstance())
            dialog.setSupportNextYear(true)
        }
    }

    /**
     * Formats epoch millis with the pattern held in the string resource, in the default locale.
     */
    fun formatCalendar(calendar: Calendar): String {
        return TimeUtil.formatTimeSimpleToStringByDefaultLocal(
            calendar.timeInMillis,
            getString(R.string.rce_year_month_day_hour_seconds)
        )
    }

    private fun publishNotice() {
        // Without a network nothing is sent; the user sees a toast and the sheet stays open.
        if (!Utils.isNetWorkAvailable(requireContext())) {
            ToastUtil.showToast(R.string.rce_tips_net_work_error)
            return
        }

        val gid = groupId ?: return
        if (topStrategy == GroupNoticeInfo.GroupNoticetoppingStrategy.DEAD_LINE) {
            // The deadline must still be in the future at publish time. For example, the 18:00
            // default chosen at 17:55 but published at 18:01 is rejected here.
            if (System.currentTimeMillis() > deadLineTime) {
                ToastUtil.showToast("截止时间不能小于当前时间,请重新设置")
                return
            }
        }
        GroupTask.getInstance().publishGroupNotice(gid, null, groupNoticeContent,
            topStrategy,
            deadLineTime, object : BooleanResultCallback() {

                override fun onTrueOnUiThread() {
                    ToastUtil.showToast(getString(R.string.rce_group_notice_publish_success))
                    // RESULT_OK is set on the host before it finishes, then the sheet is
                    // dismissed.
                    activity?.run {
                        setResult(Activity.RESULT_OK)
                    }
                    activity?.run {
                        finish()
                    }
                    dismissAllowingStateLoss()
                }

                override fun onFalseOnUiThread(errorCode: RceErrorCode) {
                    // A manager-only rejection closes everything like a success but without
                    // RESULT_OK. Any other error only shows a toast, leaving the sheet open so the
                    // user can try again.
                    if (errorCode == RceErrorCode.GROUP_OPERATION_MANAGER_ONLY) {
                        ToastUtil.showToast(R.string.rce_group_manager_only_operate_notice)
                        activity?.run {
                            finish()
                        }
                        dismissAllowingStateLoss()
                        return
                    }
                    ToastUtil.showToast(R.string.rce_group_notice_publish_fail)
                }
            })
    }
}
