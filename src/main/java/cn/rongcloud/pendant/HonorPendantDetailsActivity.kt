/*
 * Shows the details of one pendant: its validity period, image, name and description, taken from a
 * TabPendantsItemBean carried in the launching Intent. The companion's startActivity stores the
 * bean under MEDAL_DATA, and initData reads it back under the same key. createApp binds the views
 * and click handlers in initView before initData fills them, because initData writes to lateinit
 * views. onNoDoubleClick uses the stored bean to close the screen or open a private chat.
 */
package cn.rongcloud.pendant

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
import cn.rongcloud.contact.R
import cn.rongcloud.widget.NoDoubleClickListener

import io.rong.imkit.utils.RouteUtils
import io.rong.imlib.model.Conversation

class HonorPendantDetailsActivity : BaseNoActionbarActivity(), NoDoubleClickListener {
    /**
     * Set only in initData; it stays null when the extra is absent or is not a
     * TabPendantsItemBean, and then the consult button does nothing.
     */
    private var bean: TabPendantsItemBean? = null
    private lateinit var clMedalDescription: ConstraintLayout
    private lateinit var tvMedalTime: TextView
    private lateinit var llMedalName: LinearLayout
    private lateinit var tvMedalName: TextView
    private lateinit var tvMedalDescription: TextView
    private lateinit var ivMedalImage: ImageView
    private lateinit var ivClosePage: ImageView
    private lateinit var tvConsult: TextView

    companion object {
        private const val MEDAL_DATA = "medal_data"
        /**
         * The bean goes in as an extra, and initData reads it back with getSerializableExtra under
         * the same key.
         */
        fun startActivity(context: Context, medalData: TabPendantsItemBean) {
            val intent = Intent(context, HonorPendantDetailsActivity::class.java)
            intent.putExtra(MEDAL_DATA, medalData)
            context.startActivity(intent)
        }
    }

    override fun createApp(savedInstanceState: Bundle?) {
        super.createApp(savedInstanceState)
        setContentView(R.layout.activity_honor_pendant_details)
        // initView must run first: initData sets text and visibility on lateinit views, and
        // swapping the two calls would throw UninitializedPropertyAccessException.
        initView()
        initData()
    }

    fun initView() {
        clMedalDescription = findViewById(R.id.cl_medal_description)
        initStatusBarStyleTranspart(clMedalDescription)
        tvMedalTime = findViewById(R.id.tv_medal_time)
        ivMedalImage = findViewById(R.id.iv_medal_image)
        llMedalName = findViewById(R.id.ll_medal_name)
        tvMedalName = findViewById(R.id.tv_medal_name)
        tvMedalDescription = findViewById(R.id.tv_medal_description)
        ivClosePage = findViewById(R.id.iv_close_medal_description)
        tvConsult = findViewById(R.id.tv_medal_consult)
        // Both views send their clicks to this activity, and onNoDoubleClick tells them apart by
        // view id.
        ivClosePage.setOnClickListener(this)
        tvConsult.setOnClickListener(this)
    }

    fun initData() {
        val intent = intent
        if (intent != null) {
            val serializableExtra = intent.getSerializableExtra(MEDAL_DATA)
            // The safe cast gives null for a missing or mismatched extra instead of throwing, so
            // the views keep their layout defaults.
            this.bean = serializableExtra as? TabPendantsItemBean
            // The period text puts the begin and end dates, each formatted as yyyy.MM.dd, into the
            // two slots of the string resource template.
            bean?.let { bean ->
                val times = String.format(
                    getString(R.string.rce_pendant_available_period), TimeUtil.curTimeOfData(
                        bean.beginDate, "yyyy.MM.dd"
                    ), TimeUtil.curTimeOfData(bean.endDate, "yyyy.MM.dd")
                )
                tvMedalTime.text = times
                // An empty or null URL hides the image with INVISIBLE, not GONE, so the image
                // keeps its space and the rest of the layout does not move.
                if (!TextUtils.isEmpty(bean.imgUrl)) {
                    ivMedalImage.visibility = View.VISIBLE
                    GlideUtil.getInstance().loadImage(this, bean.imgUrl, ivMedalImage)
                } else {
                    ivMedalImage.visibility = View.INVISIBLE
                }
                if (!TextUtils.isEmpty(bean.name)) {
                    llMedalName.visibility = View.VISIBLE
                    tvMedalName.text = bean.name
                } else {
                    llMedalName.visibility = View.INVISIBLE
                }
                // Unlike the image and name, the description has no explicit VISIBLE branch; it
                // keeps the layout's initial visibility when text is present.
                if (!TextUtils.isEmpty(bean.description)) {
                    tvMedalDescription.text = bean.description
                } else {
                    tvMedalDescription.visibility = View.INVISIBLE
                }
            }
        }
    }

    override fun onNoDoubleClick(v: View) {
        when (v.id) {
            R.id.iv_close_medal_description -> {
                finish()
            }

            // Opens a private conversation whose target id is the bean's customerCode; nothing
            // happens when the bean is null or the code is empty.
            R.id.tv_medal_consult -> {
                bean?.let {
                    if (!TextUtils.isEmpty(it.customerCode)) {
                        RouteUtils.routeToConversationActivity(
                            this, Conversation.ConversationType.PRIVATE, it.customerCode
                        )
                    }
                }
            }
        }
    }
}
