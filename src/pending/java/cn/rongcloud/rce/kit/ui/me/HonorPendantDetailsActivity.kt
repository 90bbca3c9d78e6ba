/*
 * Shows the details of one honor medal or pendant item, which arrives as a serializable intent
 * extra. From here the user can close the page or open a private chat with the item's customer
 * contact. startActivity packs the item under MEDAL_DATA. createApp inflates the layout, then
 * initView binds the views and registers this activity as their click listener. initData runs last
 * because it writes into those bound fields.
 */
package cn.rongcloud.rce.kit.ui.me

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import cn.rongcloud.BaseNoActionbarActivity
import cn.rongcloud.common.bean.TabPendantsItemBean
import cn.rongcloud.common.util.GlideUtil
import cn.rongcloud.common.util.TimeUtil
import cn.rongcloud.rce.kit.R
import cn.rongcloud.widget.NoDoubleClickListener

import io.rong.imkit.utils.RouteUtils
import io.rong.imlib.model.Conversation

class HonorPendantDetailsActivity : BaseNoActionbarActivity(), NoDoubleClickListener {
    private lateinit var tvMedalTime: TextView
    private lateinit var ivMedalImage: ImageView
    private lateinit var llMedalName:LinearLayout
    private lateinit var tvMedalName: TextView
    private lateinit var tvMedalDescription: TextView
    private lateinit var ivClosePage: ImageView
    private lateinit var tvConsult: TextView

    /**
     * Holds the item read in initData. It stays null when the extra is missing or has another
     * type, and onNoDoubleClick then ignores the consult button.
     */
    private var bean:TabPendantsItemBean? = null
    private lateinit var clMedalDescription:ConstraintLayout

    override fun createApp(savedInstanceState: Bundle?) {
        super.createApp(savedInstanceState)
        setContentView(R.layout.activity_honor_pendant_details)
        initView()
        initData()
    }


    fun initView() {
        clMedalDescription = findViewById(R.id.cl_medal_description)
        // The description container is passed to the transparent status bar setup, so it has to be
        // bound before this call.
        initStatusBarStyleTranspart(clMedalDescription)
        tvMedalTime = findViewById(R.id.tv_medal_time)
        ivMedalImage = findViewById(R.id.iv_medal_image)
        llMedalName = findViewById(R.id.ll_medal_name)
        tvMedalName = findViewById(R.id.tv_medal_name)
        tvMedalDescription = findViewById(R.id.tv_medal_description)
        ivClosePage = findViewById(R.id.iv_close_medal_description)
        tvConsult = findViewById(R.id.tv_medal_consult)
        ivClosePage.setOnClickListener(this)
        tvConsult.setOnClickListener(this)
    }

    fun initData() {
        intent?.let {
            val data = it.getSerializableExtra(MEDAL_DATA)
            bean = data as? TabPendantsItemBean
            if (data is TabPendantsItemBean) {
                // bean comes from the same cast as data, so it is non-null inside this branch.
                // Both dates are formatted as yyyy.MM.dd and go into the period string in order,
                // begin date first, then end date.
                tvMedalTime.text = String.format(getString(R.string.rce_pendant_available_period), TimeUtil.curTimeOfData(bean!!.beginDate,"yyyy.MM.dd"),TimeUtil.curTimeOfData(bean!!.endDate,"yyyy.MM.dd"))
                if (!TextUtils.isEmpty(data.imgUrl)) {
                    ivMedalImage.visibility = View.VISIBLE
                    GlideUtil.getInstance().loadImage(this, data.imgUrl, ivMedalImage)
                } else {
                    // INVISIBLE rather than GONE keeps the image's space in the layout when there
                    // is no URL.
                    ivMedalImage.visibility = View.INVISIBLE
                }
                if (!TextUtils.isEmpty(data.name)) {
                    llMedalName.visibility = View.VISIBLE
                    tvMedalName.text = data.name
                } else {
                    llMedalName.visibility = View.INVISIBLE
                }
                if (!TextUtils.isEmpty(data.description)) {
                    tvMedalDescription.text = data.description
                } else {
                    // The description is hidden but keeps its space, as the image and name row do
                    // above.
                    tvMedalDescription.visibility = View.INVISIBLE
                }
            }
        }
    }

    /**
     * Handles clicks on the two views registered in initView. Consult opens a private conversation
     * aimed at the item's customerCode and does nothing when the item or the code is empty. Close
     * ends the activity.
     */
    override fun onNoDoubleClick(v: View) {
        when(v.id) {
            R.id.tv_medal_consult -> {
                bean?.let {
                    if (!TextUtils.isEmpty(it.customerCode) ) {
                        RouteUtils.routeToConversationActivity(this,
                            Conversation.ConversationType.PRIVATE, it.customerCode)
                    }
                }
            }
            R.id.iv_close_medal_description -> {
                finish()
            }
        }
    }

    companion object {
        private const val MEDAL_DATA = "medal_data"
        /**
         * Entry point for callers. The item must be serializable, because initData reads it back
         * with getSerializableExtra under the same key.
         */
        fun startActivity(context: Context, medalData:TabPendantsItemBean) {
            val intent = Intent(context, HonorPendantDetailsActivity::class.java)
            intent.putExtra(MEDAL_DATA,medalData)
            context.startActivity(intent)
        }
    }
}
