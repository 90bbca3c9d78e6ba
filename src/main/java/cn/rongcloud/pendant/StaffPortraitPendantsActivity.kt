/*
 * Hosts a tab bar over a ViewPager2 with a single MedalHonorFragment that lists the medals of the
 * user whose id arrives in the Intent. createApp runs initView, which builds the fragment and
 * adapter in initTabLayout and then calls initData. initData registers an observer on the
 * PendantsViewModel LiveData and then requests the list. Each emitted value's medalList is pushed
 * into the fragment. The fragment must exist before the observer is registered, because the
 * observer dereferences the lateinit fragment.
 */
package cn.rongcloud.pendant

import android.os.Bundle

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2

import cn.rongcloud.BaseNoActionbarActivity
import cn.rongcloud.contact.R
import cn.rongcloud.pendant.fragment.MedalHonorFragment
import cn.rongcloud.pendant.viewmodel.PendantsViewModel

import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator

import io.rong.imkit.widget.TitleBar

class StaffPortraitPendantsActivity : BaseNoActionbarActivity() {

    companion object {
        /**
         * Intent extra for the user whose pendants are loaded; when it is absent, userId stays
         * null and null is still passed to the request.
         */
        const val KEY_USER_ID = "user_id"
    }

    private lateinit var mTitleBar: TitleBar
    private lateinit var vpContainer: ViewPager2
    private lateinit var tablayout: TabLayout
    private lateinit var medalHonorFragment: MedalHonorFragment
    private var userId: String? = null

    /**
     * Created on first access, in initData, and scoped to this activity through ViewModelProvider,
     * so it outlives configuration changes.
     */
    private val pendantsViewModel: PendantsViewModel by lazy {
        ViewModelProvider(this)[PendantsViewModel::class.java]
    }

    /**
     * Backs the pager adapter: list index equals page position. initTabLayout replaces it with a
     * list holding the one fragment.
     */
    private var fragmentList: ArrayList<Fragment> = ArrayList()

    override fun createApp(savedInstanceState: Bundle?) {
        super.createApp(savedInstanceState)
        setContentView(R.layout.rce_activity_staff_portrait_pendants)
        initView()
    }

    private fun initView() {
        mTitleBar = findViewById(R.id.pendants_title_bar)
        mTitleBar.setOnBackClickListener { finish() }
        // Setting the Toolbar background color
        mTitleBar.setBackgroundColor(resources.getColor(io.rong.imkit.R.color.color_actionbar_bg))
        mTitleBar.setTitle(R.string.rce_badge_honor)

        initStatusBarStyle(mTitleBar)

        vpContainer = findViewById(R.id.vp_container)
        vpContainer.offscreenPageLimit = 1
        // Swiping is disabled, so pages change only when a tab is selected.
        vpContainer.isUserInputEnabled = false
        tablayout = findViewById(R.id.tablayout)
        // Must come before initData, since it creates the medalHonorFragment that the observer
        // writes to.
        initTabLayout(tablayout)

        initData()
    }

    private fun initData() {
        val intent = intent
        if (intent != null) {
            userId = intent.getStringExtra(KEY_USER_ID)
        }
        // Observed with the activity as lifecycle owner; a null emission clears the fragment
        // through setData(null) instead of leaving old data.
        pendantsViewModel.pendantsListBeanMutableLiveData.observe(this) { tabPendantsBean ->
            tabPendantsBean?.let {
                val medalList = tabPendantsBean.medalList
                medalHonorFragment.setData(medalList)
            } ?: run {
                medalHonorFragment.setData(null)
            }

        }
        // Issued after the observer is attached, so the result reaches the fragment through the
        // LiveData.
        pendantsViewModel.requestMyPendantsList(userId)
    }

    override fun initViewModel() {
        super.initViewModel()
    }

    private fun initTabLayout(tablayout: TabLayout) {
        tablayout.tabIndicatorAnimationMode = TabLayout.INDICATOR_ANIMATION_MODE_ELASTIC
        fragmentList = ArrayList()
        medalHonorFragment = MedalHonorFragment()
        fragmentList.add(medalHonorFragment)
        val pagerAdapter = PendantsPagerAdapter(this)
        vpContainer.adapter = pagerAdapter
        // With saving disabled, ViewPager2 does not restore its adapter state, so pages come from
        // the freshly built fragmentList.
        vpContainer.isSaveEnabled = false

        TabLayoutMediator(
            tablayout, vpContainer
        ) { tab: TabLayout.Tab, i: Int ->
            when (i) {
                // Only position 0 gets a label; any later page added to fragmentList would get a
                // tab with no text.
                0 -> tab.setText(R.string.rce_badge_honor)
            }
        }.attach()
        //Add a Tab selection listener and switch ViewPager2 to the corresponding Fragment when the Tab is selected.
        tablayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                // Smoothly scrolls the pager to the selected tab's page, matching index for index.
                vpContainer.setCurrentItem(tab.position, true)
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {}
            override fun onTabReselected(tab: TabLayout.Tab) {}
        })
    }


    inner class PendantsPagerAdapter(fragmentActivity: FragmentActivity) :
        FragmentStateAdapter(fragmentActivity) {

        override fun createFragment(position: Int): Fragment {
            // Hands back the prebuilt instances in fragmentList, so pages equal list entries and
            // the count tracks the list size.
            return fragmentList[position]
        }

        override fun getItemCount(): Int {
            return fragmentList.size
        }
    }
}
