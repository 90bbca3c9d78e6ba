/*
 * Hosts two pages, honor medals and avatar pendants, in a ViewPager2 driven by a TabLayout, and
 * fills both from one list request through the shared PendantsViewModel. createApp inflates the
 * layout and calls initView. initView binds the title bar and pager, builds both fragments and the
 * adapter in initTabLayout, and only then runs initData. This order means the pager already has
 * pages when it is switched and the fragments exist when the observer delivers data. The view
 * model comes from initViewModel and must be set before initView runs, because initData
 * dereferences it with !!.
 */
package cn.rongcloud.rce.kit.ui.me

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2

import cn.rongcloud.BaseApplication
import cn.rongcloud.BaseNoActionbarActivity
import cn.rongcloud.rce.kit.R
import cn.rongcloud.rce.kit.ui.me.pendants.fragment.AvatarPendantsFragment
import cn.rongcloud.rce.kit.ui.me.pendants.fragment.MedalHonorFragment
import cn.rongcloud.rce.kit.ui.me.pendants.viewmodel.PendantsViewModel

import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator

import io.rong.imkit.widget.TitleBar

import java.util.ArrayList

class MyPortraitPendantsActivity : BaseNoActionbarActivity() {
    private lateinit var tablayout: TabLayout
    private lateinit var vpContainer: ViewPager2
    private lateinit var medalHonorFragment: MedalHonorFragment
    private lateinit var avatarPendantsFragment: AvatarPendantsFragment
    /**
     * Set from the "from" intent extra. When it is non-empty, the screen opens on the avatar tab
     * and the back button returns RESULT_OK.
     */
    private var from:String? = null
    private lateinit var mTitleBar: TitleBar

    /**
     * Page list read by the adapter. Index 0 is the medal fragment and index 1 is the avatar
     * fragment, matching the tab titles in initTabLayout.
     */
    private var fragmentList = ArrayList<Fragment>()

    private var pendantsViewModel: PendantsViewModel? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun createApp(savedInstanceState: Bundle?) {
        super.createApp(savedInstanceState)
        setContentView(R.layout.rce_activity_my_portrait_pendants)
        initView()
    }

    private fun initView() {
        mTitleBar = findViewById(R.id.pendants_title_bar)
        mTitleBar.setOnBackClickListener {
            // When opened with a "from" extra, report back to the caller
            if(!TextUtils.isEmpty(from)) setResult(Activity.RESULT_OK,Intent())
            finish()
        }
        mTitleBar.setBackgroundColor(resources.getColor(io.rong.imkit.R.color.color_actionbar_bg))
        mTitleBar.setTitle(R.string.rce_my_portrait_pendants)
        initStatusBarStyle(mTitleBar)
        vpContainer = findViewById(R.id.vp_container)
        // With only two pages, a limit of 2 keeps both fragments created whichever page is shown.
        vpContainer.offscreenPageLimit = 2
        // Swiping is off, so pages change only through tab selection or setCurrentItem.
        vpContainer.isUserInputEnabled = false
        tablayout = findViewById(R.id.tablayout)
        initTabLayout(tablayout)
        initData()
    }

    override fun initViewModel() {
        super.initViewModel()
        pendantsViewModel = ViewModelProvider(
            this,
            ViewModelProvider.AndroidViewModelFactory.getInstance(BaseApplication.application)
        )[PendantsViewModel::class.java]
    }

    private fun initData() {
        intent?.let {
            from = it.getStringExtra("from")
            // Opened from elsewhere: jump straight to the avatar pendants tab
            if(!TextUtils.isEmpty(from)) vpContainer.setCurrentItem(1,true)
        }
        // The observer is tied to this activity's lifecycle. A null value clears both fragments;
        // otherwise medals go to the first page and accessories to the second.
        pendantsViewModel!!.pendantsListBeanMutableLiveData.observe(this) { t ->
            if (t != null) {
                val accessoryList = t.accessoryList
                val medalList = t.medalList
                medalHonorFragment.setData(medalList)
                avatarPendantsFragment.setData(accessoryList)
            } else {
                medalHonorFragment.setData(null)
                avatarPendantsFragment.setData(null)
            }
        }
        // The request is sent after the observer is registered.
        pendantsViewModel!!.requestMyPendantsList()

    }

    private fun initTabLayout(tablayout: TabLayout) {
        tablayout.tabIndicatorAnimationMode = TabLayout.INDICATOR_ANIMATION_MODE_ELASTIC
        fragmentList = ArrayList<Fragment>()
        medalHonorFragment = MedalHonorFragment()
        avatarPendantsFragment = AvatarPendantsFragment()
        // Only the avatar fragment receives the view model. The field is read at this moment, so
        // initViewModel must already have set it.
        avatarPendantsFragment.setPendantsViewModel(pendantsViewModel)
        fragmentList.add(medalHonorFragment)
        fragmentList.add(avatarPendantsFragment)
        val adapter = PendantsPagerAdapter(this)
        vpContainer.adapter = adapter
        // Pager state is not saved, so after recreation the pages come from the fragments built
        // here rather than restored ones.
        vpContainer.isSaveEnabled = false
        TabLayoutMediator(tablayout, vpContainer) { tab, position ->
            when (position) {
                0 -> {
                    tab.setText(R.string.rce_badge_honor)
                }

                1 -> {
                    tab.setText(R.string.rce_avatar_pendants)
                }
            }
        }.attach()
        // Selecting a tab scrolls the pager, with animation, to the same position; reselecting or
        // unselecting a tab needs no action.
        tablayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                vpContainer.setCurrentItem(tab.position,true)
            }

            override fun onTabReselected(tab: TabLayout.Tab) {

            }

            override fun onTabUnselected(tab: TabLayout.Tab) {

            }
        })
    }

    /**
     * Returns the prebuilt instances from fragmentList instead of creating new ones, so each
     * position maps directly to a list index.
     */
    inner class PendantsPagerAdapter(fragmentActivity: FragmentActivity) : FragmentStateAdapter(fragmentActivity) {
        override fun createFragment(position: Int): Fragment {
            return fragmentList[position]
        }

        override fun getItemCount(): Int {
            return fragmentList.size
        }
    }
}
