/*
 * Shows the signed-in user's medals and avatar pendants on two tabs of a ViewPager2. createApp
 * sets the layout and calls initView, which wires the action bar, builds the two fragments and the
 * pager in initTabLayout, and then runs initData. That order matters, because the observer in
 * initData pushes data straight into those fragments. One PendantsViewModel, shared with the
 * pendant fragment, loads a single result, and the observer splits it into the medal list and the
 * accessory list. A non-empty "from" extra opens the pendant tab and makes the back button return
 * RESULT_OK.
 */
package cn.rongcloud.rce.kit.pendants

import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import cn.rongcloud.BaseNoActionbarActivity
import cn.rongcloud.common.IconBackgroundView
import cn.rongcloud.pendant.fragment.AvatarPendantsFragment
import cn.rongcloud.pendant.fragment.MedalHonorFragment
import cn.rongcloud.pendant.viewmodel.PendantsViewModel
import cn.rongcloud.rce.kit.R
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import io.rong.imkit.rcelib.CacheTask

/**
 *头像挂件我的佩戴
 */
class MyPortraitPendantsActivity : BaseNoActionbarActivity() {

    private lateinit var tvTitle:TextView
    private lateinit var btnBack:IconBackgroundView
    private lateinit var vpContainer:ViewPager2
    private lateinit var tablayout: TabLayout
    /**
     * Pages in tab order: index 0 is the medal fragment and index 1 the pendant fragment. The
     * adapter hands out these same instances.
     */
    private var fragmentList = arrayListOf<Fragment>()
    private lateinit var medalHonorFragment: MedalHonorFragment
    private lateinit var avatarPendantsFragment: AvatarPendantsFragment
    private var from:String? = null
    /**
     * Scoped to this activity through ViewModelProvider(this), so the instance passed to the
     * pendant fragment is the one observed here.
     */
    private val pendantsViewModel: PendantsViewModel by lazy {
        ViewModelProvider(this).get(PendantsViewModel::class.java)
    }
    private var userId:String? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun createApp(savedInstanceState: Bundle?) {
        super.createApp(savedInstanceState)
        setContentView(R.layout.rce_activity_my_portrait_pendants)
        initView()
    }

    private fun initView(){
        tvTitle = findViewById(R.id.tv_title)
        btnBack = findViewById(R.id.ibtn_back)
        btnBack.setOnClickListener {
            // Only callers that passed a "from" extra get RESULT_OK; otherwise the screen just
            // finishes.
            if (!TextUtils.isEmpty(from)) {
                setResult(RESULT_OK, Intent())
            }
            finish()
        }
        tvTitle.setText(R.string.rce_my_portrait_pendants)
        val commonActionBar = findViewById<View>(R.id.common_actionbar)
        initStatusBarStyle(commonActionBar)
        vpContainer = findViewById(R.id.vp_container)
        // Keeps both pages alive. Swiping is turned off, so pages change only through the tabs.
        vpContainer.offscreenPageLimit = 2
        vpContainer.isUserInputEnabled = false
        tablayout = findViewById(R.id.tablayout)
        initTabLayout(tablayout)
        initData()
    }

    override fun initViewModel() {
        super.initViewModel()

    }

    private fun initData(){
        val intent = getIntent()
        if (intent != null) {
            from = intent.getStringExtra("from")
            if (!TextUtils.isEmpty(from)) {
                // Needs the adapter that initTabLayout sets first; index 1 is the pendant tab.
                vpContainer.setCurrentItem(1, true)
            }
        }
        // This screen shows the signed-in user's own pendants, asked for by the user's staff code.
        userId = CacheTask.getInstance().myStaffInfo?.code
        // A null result clears both fragments instead of leaving old data on screen.
        pendantsViewModel.pendantsListBeanMutableLiveData.observe(this) {
            if (it != null) {
                val avatarDecorationList = it.accessoryList
                val medalList = it.medalList
                medalHonorFragment.setData(medalList)
                avatarPendantsFragment.setData(avatarDecorationList)
            } else {
                medalHonorFragment.setData(null)
                avatarPendantsFragment.setData(null)
            }

        }
        // Sent after the observer is registered; userId may be null if no staff info is cached.
        pendantsViewModel.requestMyPendantsList(userId)
    }

    private fun initTabLayout(tablayout:TabLayout){
        tablayout.setTabIndicatorAnimationMode(TabLayout.INDICATOR_ANIMATION_MODE_ELASTIC)//设置动画模式
        fragmentList = arrayListOf()
        medalHonorFragment = MedalHonorFragment()
        avatarPendantsFragment = AvatarPendantsFragment()
        avatarPendantsFragment.setPendantsViewModel(pendantsViewModel)
        fragmentList.add(medalHonorFragment)
        fragmentList.add(avatarPendantsFragment)
        val pagerAdapter = PendantsPagerAdapter(this)
        vpContainer.adapter = pagerAdapter
        vpContainer.isSaveEnabled = false

       // Tab titles are set by position and must match the order of fragmentList.
       val mediator = TabLayoutMediator(tablayout, vpContainer, TabLayoutMediator.TabConfigurationStrategy { tab: TabLayout.Tab, position: Int ->
            if (position == 0) {
                tab.setText(R.string.rce_badge_honor)
            } else if (position == 1) {
                tab.setText(R.string.rce_avatar_pendants)
            }
        })
        mediator.attach()
        // Also moves the pager with a smooth scroll when a tab is selected.
        tablayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                vpContainer.setCurrentItem(tab.position, true)
            }

            override fun onTabReselected(tab: TabLayout.Tab) {}
            override fun onTabUnselected(tab: TabLayout.Tab) {}
        })

    }

    /**
     * Returns the prebuilt fragments from fragmentList rather than new ones, so getItemCount is 2
     * once initTabLayout has run.
     */
    inner class PendantsPagerAdapter(fragmentActivity: FragmentActivity) : FragmentStateAdapter(fragmentActivity) {
        override fun createFragment(position: Int): Fragment {
           return fragmentList.get(position)
        }
        override fun getItemCount(): Int {
            return fragmentList.size
        }

    }
}
