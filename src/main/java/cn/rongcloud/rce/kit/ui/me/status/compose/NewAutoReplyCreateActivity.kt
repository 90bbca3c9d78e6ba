/*
 * Lets the user write one auto-reply entry in a Compose screen and returns the caller's whole
 * auto-reply list with that entry applied. onCreate reads the list and an optional edit position
 * from the launching Intent. The save callback hands the typed content, mentions and tip flag to
 * getFinalAutoReplyList, which either replaces the entry at the edit position or inserts a new
 * one. The rebuilt list goes back through setResult before the activity finishes. Callers launch
 * it through the companion's startActivity and read the result in their activity-result handler.
 */
package cn.rongcloud.rce.kit.ui.me.status.compose

import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.util.Log
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import cn.rongcloud.BaseActivity
import cn.rongcloud.common.CommonConstant
import cn.rongcloud.rce.kit.ui.me.status.compose.ui.AutoReplyCreateScreen
import cn.rongcloud.rce.kit.ui.me.status.compose.viewmodel.AutoReplyViewModel
import cn.rongcloud.utils.GsonUtil
import io.rong.imkit.model.AutoReplyMentionedInfo
import io.rong.imkit.model.AutoReplyModel

class NewAutoReplyCreateActivity : BaseActivity() {

    /**
     * Filled in onCreate from the launching Intent; if the extra is missing or is not an
     * ArrayList, it becomes an empty list.
     */
    private var autoReplyList = arrayListOf<AutoReplyModel>()
    /**
     * -1 means a new entry is being created; any other value is the index in autoReplyList of the
     * entry being edited.
     */
    private var editPosition = -1

    private val autoReplyViewModel: AutoReplyViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        autoReplyList = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent.getSerializableExtra(
                CommonConstant.AutoReplyConst.AUTO_REPLY_MODEL_LIST,
                ArrayList::class.java
            ) as? ArrayList<AutoReplyModel> ?: arrayListOf()
        } else {
            @Suppress("DEPRECATION")
            (intent.getSerializableExtra(CommonConstant.AutoReplyConst.AUTO_REPLY_MODEL_LIST) as? ArrayList<AutoReplyModel>
                ?: arrayListOf()) as ArrayList<AutoReplyModel>
        }
        editPosition = intent.getIntExtra(CommonConstant.AutoReplyConst.AUTO_REPLY_MODEL_POSITION, -1)
        setContent {
            // The result carries the complete list, not only the edited entry, so the caller can
            // replace its own list with it.
            AutoReplyCreateScreen(autoReplyViewModel, autoReplyList, editPosition, onBack = {
                finish()
            }, onSave = { content,mentionList,tipFlag ->
                val newAutoReplyList = getFinalAutoReplyList(content, mentionList, tipFlag)
                Log.d(TAG, "onCreate: 返回的集合：${GsonUtil.getInstance().objToJson(newAutoReplyList)}")
                val data = Intent()
                data.putParcelableArrayListExtra(
                    CommonConstant.AutoReplyConst.AUTO_REPLY_MODEL_LIST,
                    ArrayList(newAutoReplyList)
                )
                setResult(Activity.RESULT_OK, data)
                finish()
                // 添加页面过渡动画
                overridePendingTransition(
                    cn.rongcloud.common.R.anim.dialog_right_in,
                    cn.rongcloud.common.R.anim.dialog_right_out
                )
            })
        }
        initGlobalWaterMark()
    }

    /**
     * 根据输入内容，构造最终的自动回复消息集合
     */
    private fun getFinalAutoReplyList(
        content: String,
        mentionedList: List<String>,
        tipFlag: Boolean
    ): List<AutoReplyModel> {
        val newList: List<AutoReplyModel>
        // In edit mode the list keeps its size and order, and only the entry at editPosition is
        // rebuilt.
        if (editPosition != -1) {
            // 编辑状态下的返回数据
            newList = autoReplyList.mapIndexed { index, model ->
                if (index == editPosition) {
                    // id, objectName and openFlag are carried over from the original, so editing
                    // changes only the content, tip flag and mentions.
                    AutoReplyModel().apply {
                        id = model.id
                        objectName = model.objectName
                        openFlag = model.openFlag
                        this.content = content
                        this.tipFlag = tipFlag
                        // An empty mention list gives a null mentionedInfo; otherwise every
                        // mentioned id is stored with the PART mention type.
                        mentionedInfo = mentionedList.takeIf { it.isNotEmpty() }?.let { list ->
                            AutoReplyMentionedInfo(
                                io.rong.imlib.model.MentionedInfo.MentionedType.PART.value,
                                ArrayList(list)
                            )
                        }
                    }
                } else {
                    model
                }
            }.toList()
        } else {
            // 新建状态下的返回数据
            val firstMeMessage =
                autoReplyList.map { model -> model.copy(openFlag = false) }.toMutableList()
            // The new entry goes in at index size - 1, ahead of the current last entry. For
            // example, with three existing entries it lands at index 2, and the old third entry
            // moves to index 3.
            val customModel = firstMeMessage.size - 1
            // The id of -1 and the "Txt" object name mark a newly created text reply; openFlag is
            // true, so only this entry is switched on.
            val newCustomModel = AutoReplyModel(
                id = -1,
                objectName = "Txt",
                openFlag = true,
                content = content,
                tipFlag = tipFlag,
                mentionedInfo = mentionedList.takeIf { it.isNotEmpty() }?.let { list ->
                    AutoReplyMentionedInfo(
                        io.rong.imlib.model.MentionedInfo.MentionedType.PART.value,
                        list.toMutableList()
                    )
                }

            )
            firstMeMessage.add(customModel, newCustomModel)
            newList = firstMeMessage.toList()
        }
        return newList
    }

    companion object {
        /**
         * 启动自动回复创建页面
         *
         * @param activity               调用的 Activity
         * @param autoReplyModels 自动回复消息列表
         * @param requestCode 跳转页面期望用的 requestCode
         */
        fun startActivity(
            activity: Activity,
            autoReplyModels: ArrayList<AutoReplyModel>,
            requestCode: Int
        ) {
            val intent = Intent(activity, NewAutoReplyCreateActivity::class.java)
            intent.putParcelableArrayListExtra(
                CommonConstant.AutoReplyConst.AUTO_REPLY_MODEL_LIST,
                autoReplyModels
            )
            // The request code is passed through so the caller can match this activity's RESULT_OK
            // reply with its list extra.
            activity.startActivityForResult(intent, requestCode)
        }
    }
}
