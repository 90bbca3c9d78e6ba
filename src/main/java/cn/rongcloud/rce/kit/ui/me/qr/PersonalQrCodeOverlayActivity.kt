/*
 * Shows a screenshot-protected overlay card holding personal QR code pages. On creation it secures
 * the window, registers for EventBus events, binds views, creates the catering page, then shows a
 * loading state and asks the view model for access-code permission. Each permission result
 * rebuilds the page list and its parallel title list (access first when permitted, catering
 * always) and installs a fresh ViewPager2 adapter, attaching a TabLayoutMediator only when there
 * are two pages. EventBus events refresh the catering page, and a close request starts a
 * dining-hall sign-on whose result either routes onward and finishes or shows a toast.
 */
package cn.rongcloud.rce.kit.ui.me.qr

import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import cn.rongcloud.BaseNoActionbarActivity
import cn.rongcloud.ScreenUtil
import cn.rongcloud.common.util.ToastUtil
import cn.rongcloud.rce.kit.R
import cn.rongcloud.rce.kit.ui.me.OnCloseRequestedListener
import cn.rongcloud.rce.kit.ui.me.coroutines.data.HikVersionQrCodeVoInfo
import cn.rongcloud.rce.kit.ui.me.coroutines.viewmodel.PersonalSmartCodeViewModel
import cn.rongcloud.rce.kit.ui.me.qr.fragment.AccessQRCodeFragment
import cn.rongcloud.rce.kit.ui.me.qr.fragment.CateringQRCodeFragment
import cn.rongcloud.rce.kit.ui.widget.QrCodeConstraintLayout
import cn.rongcloud.utils.GsonUtil
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import com.xuexiang.xui.widget.imageview.RadiusImageView
import io.rong.imkit.model.RouterEvent
import io.rong.imkit.utils.RouteUtils
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Implements OnCloseRequestedListener so its onCloseRequested callback starts the dining-hall
 * sign-on instead of simply closing.
 */
class PersonalQrCodeOverlayActivity : BaseNoActionbarActivity(), OnCloseRequestedListener {
    companion object {
        @JvmField
        var EXTRA_STAFF_INFO_NAME = "staffInfo_NAME"
        @JvmField
        var EXTRA_STAFF_INFO_IV_URL = "staffInfo_IV_URL"
        @JvmField
        var EXTRA_STAFF_DESC = "staffInfo_desc"
    }

    /**
     * Its onOutsideTouch callback, set in initViews, finishes the activity.
     */
    private lateinit var qrCodeContainer: QrCodeConstraintLayout

    private lateinit var ivAvatar: RadiusImageView

    private lateinit var tvUsername: TextView

    private lateinit var tvUserCompanyName: TextView

    // TabLayout
    private lateinit var tabContainer: TabLayout

    // ViewPager2
    private lateinit var viewPager: ViewPager2

    private lateinit var llCard: LinearLayout

    private var name: String? = null
    private var ivUrl: String? = null
    private var staffDesc: String? = null
    /**
     * Kept parallel to fragmentList: the title at index i labels page i, and updateFragments
     * refills both lists together.
     */
    private val tabTitles = ArrayList<String>()

    // Fragment 列表（根据权限可以动态变化）
    private var fragmentList = ArrayList<Fragment>()
    /**
     * Latest permission result from the LiveData; it is passed to AccessQRCodeFragment only when
     * that fragment is first created.
     */
    private var hikQrCodeData: HikVersionQrCodeVoInfo? = null
    /**
     * Assigned in initData; onCloseRequested uses it, so it relies on createApp having run.
     */
    private lateinit var smartCodeViewModel: PersonalSmartCodeViewModel

    // 餐饮二维码 Fragment
    private lateinit var cateringQRCodeFragment: CateringQRCodeFragment

    // 门禁二维码 Fragment
    private var accessQRCodeFragment: AccessQRCodeFragment? = null

    /**
     * initViews must run before initData, because the permission observer touches tabContainer,
     * viewPager and cateringQRCodeFragment, which initViews sets up.
     */
    override fun createApp(savedInstanceState: Bundle?) {
        super.createApp(savedInstanceState)
        window.apply {
            //禁止截屏录屏
            this.setFlags(
                WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE
            )
        }
        // Paired with the unregister in onDestroy; the two @Subscribe handlers receive events only
        // between these calls.
        EventBus.getDefault().register(this)
        setContentView(R.layout.activity_personal_qr_code_overlay)
        val configuration = resources.configuration
        val screenHeightDp = configuration.screenHeightDp // 屏幕高度（dp）
        Log.d(TAG, "createApp: 屏幕高度：$screenHeightDp")
        initViews()
        initData()
    }

    private fun initData() {
        smartCodeViewModel =
            ViewModelProvider(this).get(PersonalSmartCodeViewModel::class.java)
        // A null result is treated like a denied permission, so only the catering page is shown.
        smartCodeViewModel.hikQrCodeLiveData.observe(this) {
            // Ends the loading state started before getHikQrCodePermission; the sign-on observer
            // does the same for onCloseRequested.
            cancelLoading()
            Log.d(TAG, "门禁initData: it:${GsonUtil.getInstance().objToJson(it)}")
            if (it != null) {
                hikQrCodeData = it
                val showAccessTab = shouldShowAccessTab(it)
                updateTabLayoutVisibility(showAccessTab)
            } else {
                hikQrCodeData = null
                updateTabLayoutVisibility(false)
            }
        }

        // A non-null result is routed as a string and the overlay finishes; a null result only
        // shows a failure toast and keeps the overlay open.
        smartCodeViewModel.ssoLoginDiningHallLiveData.observe(this) {
            cancelLoading()
            if (it != null) {
                RouteUtils.routeToActionView(this,it.toString(), "")
                finish()
            } else {
                ToastUtil.showToast(R.string.rce_catering_single_sign_on_restaurant_failed)
            }
        }
        showLoading()
        smartCodeViewModel.getHikQrCodePermission()
    }

    /**
     * The inner returns leave the function itself: hikVersionPerm=true gives true, while false or
     * null gives false. A null argument falls through to the elvis and also gives false.
     */
    private fun shouldShowAccessTab(hikQrCodeData: HikVersionQrCodeVoInfo?): Boolean {
        return hikQrCodeData?.let { permission ->
            if (permission.hikVersionPerm != null) {
                return permission.hikVersionPerm
            } else {
                return false
            }
        } ?: false
    }

    private fun updateTabLayoutVisibility(showAccessTab: Boolean) {
        // Both the tab visibility and the adapter rebuild run on the main thread, where ViewPager2
        // and TabLayout must be changed.
        runOnUiThread {
            if (showAccessTab) {
                tabContainer.visibility = View.VISIBLE
                // With isSingle = true, updateFragments builds two pages (access, then catering).
                // With false it builds only the catering page.
                updateFragments(isSingle = true)
            } else {
                tabContainer.visibility = View.GONE
                updateFragments(isSingle = false)
            }
            // A new adapter is set on every permission result, so the pager always reflects the
            // rebuilt fragmentList.
            setupViewPagerAdapter(showAccessTab)
        }
    }

    /**
     * Clears and rebuilds both lists. For example, permission true gives fragments [access,
     * catering] with matching titles, and false gives [catering]. The access fragment is created
     * once and reused, so later results do not replace the data it was built with.
     */
    private fun updateFragments(isSingle: Boolean) {
        fragmentList.clear()
        tabTitles.clear()
        if (isSingle) {
            if (accessQRCodeFragment == null) {
                accessQRCodeFragment = AccessQRCodeFragment.getInstance(hikQrCodeData)
            }
            fragmentList.add(accessQRCodeFragment!!)
            tabTitles.add(getString(R.string.rce_qr_code_access))
        }
        // 添加餐饮二维码 Fragment
        tabTitles.add(getString(R.string.rce_qr_code_catering))
        fragmentList.add(cateringQRCodeFragment)
    }

    /**
     * Tabs are linked to the pager only in the two-page case. A single page is shown directly at
     * index 0 with the tab bar hidden.
     */
    private fun setupViewPagerAdapter(showAccessTab: Boolean) {
        val adapter = QRCodePagerAdapter(this)
        viewPager.adapter = adapter

        if (showAccessTab && tabContainer.visibility == View.VISIBLE) {
            // 双 Tab 场景：需要绑定
            setupTabLayoutMediator()
        } else {
            // 单 Tab 场景：不绑定，直接显示第一个
            viewPager.setCurrentItem(0, false)
        }
    }

    /**
     * Sets FLAG_SECURE again whenever the screen returns to the foreground, so the protection
     * holds on every resume.
     */
    override fun onResume() {
        super.onResume()
        window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
    }

    override fun onPause() {
        // The flag stays set while paused, so it also holds while this screen is in the background.
        window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        super.onPause()
    }


    /**
     * Existing tabs are removed first, because the mediator builds one tab per adapter page when
     * attached.
     */
    private fun setupTabLayoutMediator() {
        tabContainer.removeAllTabs()
        TabLayoutMediator(tabContainer, viewPager) { tab, position ->
            val customTabView =
                LayoutInflater.from(tab.view.context).inflate(R.layout.rce_qr_code_custom_tab, null)
            val tabText = customTabView.findViewById<TextView>(R.id.tabText)
            tabText.setTextColor(
                ContextCompat.getColorStateList(
                    this@PersonalQrCodeOverlayActivity,
                    R.color.tab_text_color_selector
                )
            )
            when (position) {
                // Relies on tabTitles holding two entries, which is true only when the access page
                // was added.
                0 -> tabText.text = tabTitles[0]
                1 -> tabText.text = tabTitles[1]
            }

            tab.customView = customTabView
            // 等待视图测量完成后调整高度
            tab.view.post {
                val layoutParams = tab.view.layoutParams
                layoutParams.height = ScreenUtil.dip2px(30f)
                tab.view.layoutParams = layoutParams
                val tLayoutParams = tab.customView?.layoutParams ?: return@post
                tLayoutParams.height = ScreenUtil.dip2px(30f)
            }
        }.attach()
        setupTabSelectedListener()
    }

    private fun initViews() {
        qrCodeContainer = findViewById(R.id.qrCodeContainer)
        ivAvatar = findViewById(R.id.ivAvatar)
        tvUsername = findViewById(R.id.tvUsername)
        tvUserCompanyName = findViewById(R.id.tvUserCompanyName)
        tabContainer = findViewById(R.id.tabContainer)
        viewPager = findViewById(R.id.vPager)
        // A limit of 2 keeps both pages alive. Swiping is disabled, so pages change only through
        // tab selection.
        viewPager.offscreenPageLimit = 2  // 预加载所有 Fragment
        viewPager.isUserInputEnabled = false
        llCard = findViewById(R.id.llCard)
        setLayoutParams()
        qrCodeContainer.onOutsideTouch = {
            Log.d(TAG, "点击关闭onOutsideTouch")
            finish() // 点击区域外时关闭Activity
        }

        // 初始化基础 Fragment
        initFragments()

        // 初始化 TabLayout
        initTabLayoutBase()
    }

    /**
     * 根据屏幕适配卡片距离底部距离
     */
    private fun setLayoutParams() {
        // 动态调整 LinearLayout 的 marginBottom
        val params = llCard.layoutParams as ConstraintLayout.LayoutParams
        // For example, a 700dp-tall screen gets a 60dp bottom margin and an 800dp screen gets
        // 100dp, which raises the card on shorter screens.
        if (resources.configuration.screenHeightDp < 705) {
            params.bottomMargin = ScreenUtil.dip2px(this, 60f) // 60dp
        } else {
            params.bottomMargin = ScreenUtil.dip2px(this, 100f) // 100dp
        }
        llCard.layoutParams = params
    }

    /**
     * The catering fragment is created once here and reused by every later updateFragments call.
     */
    private fun initFragments() {
        fragmentList = ArrayList()

        // 餐饮二维码 Fragment
        cateringQRCodeFragment = CateringQRCodeFragment()

    }

    /**
     * Adds a selection listener before any tabs exist, so tab appearance updates also cover tabs
     * added later.
     */
    private fun initTabLayoutBase() {
        tabContainer.tabIndicatorAnimationMode = TabLayout.INDICATOR_ANIMATION_MODE_ELASTIC
        setupTabSelectedListener()
    }

    private fun setupTabSelectedListener() {
        tabContainer.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                updateTabAppearance(tab, true)
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {
                updateTabAppearance(tab, false)
            }

            override fun onTabReselected(tab: TabLayout.Tab) {}
        })
    }

    /**
     * Setting selected on the custom view also passes the state to its children, so the text
     * colour selector switches between its selected and unselected colours.
     */
    private fun updateTabAppearance(tab: TabLayout.Tab?, isSelected: Boolean) {
        tab?.customView?.isSelected = isSelected
    }

    /**
     * Reads the activity's fragmentList on each call, so the adapter returns the existing fragment
     * instances rather than new ones.
     */
    inner class QRCodePagerAdapter(fragmentActivity: FragmentActivity) :
        FragmentStateAdapter(fragmentActivity) {

        override fun getItemCount(): Int = fragmentList.size

        override fun createFragment(position: Int): Fragment = fragmentList[position]
    }

    /**
     * A refresh event asks only the catering page to redraw its QR code.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: RouterEvent.PersonalQrCodeRefreshEvent) {
        Log.d(TAG, "扫码刷新二维码通知onEventMainThread: ")
        cateringQRCodeFragment.refreshQrCode()
    }

    /**
     * A null scan result is ignored. Otherwise any non-empty content is toasted and the catering
     * page reloads all its data.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: RouterEvent.PersonalQrCodeScanResultEvent) {
        Log.d(
            TAG,
            "扫码结果通知onEventMainThread: ${
                GsonUtil.getInstance().objToJson(event.qrCodeScanResultInfo)
            }"
        )
        val qrCodeScanResultInfo = event.qrCodeScanResultInfo
        if (qrCodeScanResultInfo != null) {
            val data = qrCodeScanResultInfo.data
            if (data != null && !TextUtils.isEmpty(data.content)) {
                ToastUtil.showToast(data.content)
            }
            // 扫码结果：通知餐饮二维码 Fragment 重新获取数据
            cateringQRCodeFragment.refreshAll()
        }

    }

    /**
     * Unregisters so EventBus no longer delivers events to this destroyed activity.
     */
    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    /**
     * Shows the loading state and starts the sign-on. The outcome is handled by the
     * ssoLoginDiningHallLiveData observer set up in initData.
     */
    override fun onCloseRequested() {
        showLoading()
        smartCodeViewModel.ssoLoginDiningHall()
    }


}
