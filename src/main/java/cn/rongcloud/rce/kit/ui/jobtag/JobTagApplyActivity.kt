/*
 * Shows a list of job tags loaded through UserTagViewModel and lets the user apply for an existing
 * tag or, with the "m:label:add" permission, propose a new one. Both paths use one AddTagDialog.
 * initView binds the adapter and wires a per-row apply listener. getJobTagDefaultList then
 * attaches observers to two LiveData streams before it starts the page query. The dialog's
 * positive button always leads to requestJobTagApply, and a success state on the apply stream
 * posts JobTagApplySuccessEvent and closes the screen.
 */
package cn.rongcloud.rce.kit.ui.jobtag

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import cn.rongcloud.BaseActivity
import cn.rongcloud.common.util.ToastUtil
import cn.rongcloud.radar.RadarUtils
import cn.rongcloud.rce.kit.R
import cn.rongcloud.rce.kit.ui.jobtag.adapter.JobTagSelectAdapter
import cn.rongcloud.rce.kit.ui.jobtag.viewmodel.UserTagViewModel
import cn.rongcloud.widget.NoDoubleClickListener
import com.brivario.teamslib.config.UniformAuth
import com.xuexiang.xui.adapter.recyclerview.DividerItemDecoration
import com.xuexiang.xui.utils.DensityUtils
import io.rong.imkit.feature.jobtag.widget.AddTagDialog
import io.rong.imkit.model.RouterEvent
import io.rong.imkit.model.response.JobTagAllNameRepo
import org.greenrobot.eventbus.EventBus

class JobTagApplyActivity : BaseActivity() {
    private lateinit var recyclerView: RecyclerView
    private lateinit var adapter: JobTagSelectAdapter
    /**
     * Created on first use and then shared by the row listener and the action-bar button. Each use
     * overwrites the ID, name and button listener, so values from the previous flow are not kept.
     */
    private var addTagDialog: AddTagDialog? = null
    /**
     * Handed to the adapter at construction. This activity never writes to it directly; new data
     * reaches the list only through adapter.refresh.
     */
    private val labelDataList: MutableList<JobTagAllNameRepo> = mutableListOf()
    /**
     * Lazy, so ViewModelProvider is first called when the observers are registered, after the
     * activity is created.
     */
    private val jobTagViewModel: UserTagViewModel by lazy {
        ViewModelProvider(this).get(UserTagViewModel::class.java)
    }

    override fun createApp(savedInstanceState: Bundle?) {
        super.createApp(savedInstanceState)
        setContentView(R.layout.rce_layout_jobtag_add)
        // Must follow setContentView, because initView looks up the RecyclerView in the inflated
        // layout.
        initView()
    }

    private fun initView() {
        recyclerView = findViewById(R.id.recyclerView)
        val manager = LinearLayoutManager(
            this,
            LinearLayoutManager.VERTICAL,
            false
        )
        // A 0.5 dp line converted to pixels for the current screen density, drawn between vertical
        // rows.
        val dividerItemDecoration = DividerItemDecoration(
            this, LinearLayoutManager.VERTICAL,
            DensityUtils.dp2px(0.5f),
            resources.getColor(R.color.color_f0f0f0, theme)
        )
        recyclerView.addItemDecoration(dividerItemDecoration)
        recyclerView.layoutManager = manager
        adapter = JobTagSelectAdapter(this, labelDataList)
        recyclerView.adapter = adapter
        adapter.setJobTagApplyListener(object : JobTagApplyListener {
            // Tapping a row pre-fills the dialog with that tag's id and name, so the request
            // applies for an existing tag rather than a new one.
            override fun onApply(labelData: JobTagAllNameRepo) {
                if (addTagDialog != null) {
                    addTagDialog!!.setDefaultTagID(labelData.id)
                } else {
                    addTagDialog = AddTagDialog(this@JobTagApplyActivity)
                    addTagDialog!!.setDefaultTagID(labelData.id)
                }
                addTagDialog!!.setDefaultTagName(labelData.name)
                addTagDialog!!.setPromptButtonClickedListener(object : AddTagDialog.OnPromptButtonClickedListener {
                    override fun onPositiveButtonClicked(tagID: Int, tagName: String, tagApplyReason: String) {
                        // 处理积极按钮点击事件
                        RadarUtils.getInstance().onEventVersion2(
                            "click_jobtag", "from-apply", "apply"
                        )
                        // Sends whatever ID and name the dialog returns, which may differ from the
                        // preset values if the dialog lets the user edit them.
                        requestJobTagApply(tagID, tagName, tagApplyReason)
                    }

                    override fun onNegativeButtonClicked() {
                        // 处理消极按钮点击事件
                    }
                })
                addTagDialog!!.show()
            }
        })
        getJobTagDefaultList()
    }

    fun requestJobTagApply(id: Int, labelName: String, describe: String) {
        // The ViewModel takes the ID as a string, so 0 from the add button is sent as "0".
        jobTagViewModel.requestJobTagApply(id.toString(), labelName, describe)
    }

    private fun getJobTagDefaultList() {
        // State 1 only shows the loading indicator and returns early. Any other state hides the
        // indicator and passes the data, cast to a nullable tag list, to the adapter.
        jobTagViewModel.userTagDataLiveData.observe(this@JobTagApplyActivity) {
            // 1: loading
            if (it.state == 1) {
                showLoading()
                return@observe
            }
            cancelLoading()
            @Suppress("UNCHECKED_CAST")
            adapter.refresh(it.getData<Any?>() as List<JobTagAllNameRepo>?)

        }
        // The apply result reuses the loading pattern. State 3 shows a toast, notifies subscribers
        // through EventBus and finishes; state 2 shows the server message only when data is
        // non-null.
        jobTagViewModel.requestJobTagApplyLiveData.observe(this) {
            // 1: loading, 3: success, 2: error message in data
            if (it.state == 1) {
                showLoading()
                return@observe
            }
            cancelLoading()
            if (it.state == 3) {
                ToastUtil.showToast("申请成功，请等待审核")
                EventBus.getDefault().post(RouterEvent.JobTagApplySuccessEvent())
                finish()
            } else if (it.state == 2) {
                if (it.getData<Any?>() != null) {
                    ToastUtil.showToast(it.getData<Any?>() as String)
                }
            }
        }

        // Starts the tag list load only after both observers are attached.
        jobTagViewModel.requestPageQueryPostLabelData()
    }

    override fun hasAppBarLayout(): Boolean {
        return false
    }

    override fun onCreateActionBar(actionBar: ActionBar) {
        super.onCreateActionBar(actionBar)
        val createView =
            actionBar.setActionBar(R.layout.common_actionbar_option_text)
        createView.findViewById<View>(R.id.ibtn_back).setOnClickListener(object :
            NoDoubleClickListener {
            override fun onNoDoubleClick(v: View) {
                // Back closes the screen with finishAfterTransition so any shared-element exit
                // transition can play.
                finishAfterTransition()
            }
        })
        val tvTitle: TextView = createView.findViewById<TextView>(R.id.tv_title)
        tvTitle.setText(R.string.qf_txt_jobtag_page_title)
        val btnOval: TextView = createView.findViewById<TextView>(R.id.ibtn_oval_action)
        btnOval.setTextColor(resources.getColor(R.color.color_0088FF, theme))
        btnOval.setText(R.string.qf_txt_jobtag_add_title)
        btnOval.setBackgroundResource(R.drawable.bg_chat_images_preview_select)
        // The add button is hidden entirely, not just disabled, when the user lacks the
        // "m:label:add" permission.
        if (UniformAuth.getInstance().hasPermission("m:label:add")) {
            btnOval.setVisibility(View.VISIBLE)
        } else {
            btnOval.setVisibility(View.GONE)
        }
        btnOval.setOnClickListener(object : NoDoubleClickListener {
            override fun onNoDoubleClick(v: View) {
                if (addTagDialog != null) {
                    // ID 0 and an empty name open the dialog for a brand-new tag. Its analytics
                    // label is "add" instead of "apply".
                    addTagDialog!!.setDefaultTagID(0)
                } else {
                    addTagDialog = AddTagDialog(this@JobTagApplyActivity)
                    addTagDialog!!.setDefaultTagID(0)
                }
                addTagDialog!!.setDefaultTagName("")
                addTagDialog!!.setPromptButtonClickedListener(object : AddTagDialog.OnPromptButtonClickedListener {
                    override fun onPositiveButtonClicked(tagID: Int, tagName: String, tagApplyReason: String) {
                        // 处理积极按钮点击事件
                        RadarUtils.getInstance().onEventVersion2(
                            "click_jobtag", "from-apply", "add"
                        )
                        requestJobTagApply(tagID, tagName, tagApplyReason)
                    }

                    override fun onNegativeButtonClicked() {
                        // 处理消极按钮点击事件
                    }
                })
                addTagDialog!!.show()
            }

        })
    }
}
