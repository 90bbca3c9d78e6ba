/*
 * Hosts a schedule tab and, with the "calendar:dm" permission, a meeting tab in a pager that
 * cannot be swiped, under a title bar that shows the selected month. The fragment registers with
 * EventBus in onCreateView and unregisters in onDestroyView. Each SelectCalendarEvent stores the
 * chosen year, month and day, works out whether that day is today, and updates the title.
 * Selecting a tab scrolls that tab's calendar to the stored date. The back-to-today button asks
 * the current tab to return to today unless the stored date already is today, and title-bar
 * navigation clicks go to a listener supplied from outside.
 */
package com.brivario.schedule;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import cn.rongcloud.BaseFragment;
import cn.rongcloud.widget.NoDoubleClickListener;

import com.google.android.material.tabs.TabLayout;
import com.gyf.immersionbar.ImmersionBar;
import com.brivario.schedule.meeting.MeetingTabFragment;
import com.brivario.schedule.schedule.ScheduleTabFragment;
import com.brivario.schedule.utils.TimeUtil;
import com.brivario.teamslib.config.UniformAuth;
import com.brivario.teamsui.kit.MainAvatarTitleBar;

import io.rong.imkit.rcelib.CacheTask;
import io.rong.imkit.widget.HackyViewPager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * @Desc: 日程+会议
 */
public class ScheduleMainFragment extends BaseFragment implements NoDoubleClickListener {

    private static final String TAG = ScheduleMainFragment.class.getSimpleName();
    private HackyViewPager viewPagerMain;
    private TabLayout tabLayout;
    //标识当前页面显示的id
    private int currentPageId;
    private static final int ID_PAGE_SCHEDULE = 0;
    private static final int ID_PAGE_MEETING = 1;

    private ScheduleTabFragment scheduleTabFragment;
    private MeetingTabFragment meetingTabFragment;
    private TextView tvBackToToday;
    //日历日+月
    private int year;
    /**
     * One-based month, since the today check compares it with Calendar.MONTH + 1. Year and month
     * stay 0 until the first SelectCalendarEvent arrives, and the tab listener uses that 0 to skip
     * scrolling.
     */
    private int month;
    private int dayOfMonth;

    //是否是今天
    private boolean isToday;
    /**
     * Receives title-bar navigation clicks and may be null. It is read at click time, so it can be
     * set before or after the view exists.
     */
    private View.OnClickListener clickListener;
    private MainAvatarTitleBar avatarTitleBar;
    private RelativeLayout rlTitleBar;

    @Nullable
    @Override
    public View onCreateView(
            @NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Paired with the unregister in onDestroyView so each created view registers exactly once.
        // EventBus throws if the same subscriber registers twice.
        EventBus.getDefault().register(this);
        // Inflating with a null parent means the root's layout_ attributes from the XML are not
        // resolved against the container.
        return inflater.inflate(R.layout.rce_fr_schedule_main, null, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        LinearLayout mActionBar = view.findViewById(R.id.actionbar);
        rlTitleBar = view.findViewById(R.id.rl_title_bar);
        //工作台权限关闭了&&日历权限开启时显示标题栏
        if (!UniformAuth.getInstance().hasAiWorkPermission()) {
            if (UniformAuth.getInstance().hasTabCalendar()) {
                // The immersion bar and the visible title bar are applied only in this branch: no
                // AI-work permission, but the calendar tab permission is present.
                ImmersionBar.with(this)
                        .statusBarColor(cn.rongcloud.common.R.color.color_transparent1)
                        .navigationBarColor(cn.rongcloud.common.R.color.color_actionbar_bg)
                        .autoDarkModeEnable(true)
                        .titleBar(mActionBar)
                        .init();
                rlTitleBar.setVisibility(View.VISIBLE);
            } else {
                rlTitleBar.setVisibility(View.GONE);
            }
        } else {
            rlTitleBar.setVisibility(View.GONE);
        }

        //头像
        avatarTitleBar = view.findViewById(R.id.avatar_title_bar);
        // The avatar shows the current user, whose id is taken from the cache.
        avatarTitleBar.setUserInfo(CacheTask.getInstance().getUserId());
        // NoDoubleClickListener filters rapid repeat taps, and the forwarded listener is checked
        // for null at each click.
        avatarTitleBar.setOnNavBarClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                if (clickListener != null) {
                    clickListener.onClick(v);
                }
            }
        });
        tvBackToToday = view.findViewById(R.id.tv_back_to_today);
        // The fragment handles this click itself, and onNoDoubleClick dispatches on the view id.
        tvBackToToday.setOnClickListener(this);
        initTabLayoutViews(view);
    }

    public void setOnNavBarClickListener(View.OnClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * The schedule tab is always added first, so it sits at position 0. Without the "calendar:dm"
     * permission, meetingTabFragment stays null and the pager has a single page.
     */
    private void initTabLayoutViews(View view) {
        List<BaseFragment> list = new ArrayList<>();
        list.add(scheduleTabFragment = new ScheduleTabFragment());
        if (UniformAuth.getInstance().hasPermission("calendar:dm")) {
            list.add(meetingTabFragment = new MeetingTabFragment());
        }
        viewPagerMain = view.findViewById(R.id.view_pager_main);
        MyFragementAdapter adapter =
                new MyFragementAdapter(getChildFragmentManager(), list);
        viewPagerMain.setAdapter(adapter);
        // Swiping is turned off, so pages change only through the tabs.
        viewPagerMain.setPagerEnabled(false);
        tabLayout = view.findViewById(R.id.tablayout);
        // With autoRefresh true, the tabs are built from the adapter's getPageTitle and rebuilt
        // whenever the adapter's data changes.
        tabLayout.setupWithViewPager(viewPagerMain, true);
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                if (tab.getPosition() == 0) {
                    currentPageId = ID_PAGE_SCHEDULE;
                    // Scrolls only after a date has arrived, meaning year and month are non-zero,
                    // and only once the tab's calendar view exists.
                    if (year != 0 && month != 0 && scheduleTabFragment.getCalendarView() != null) {
                        scheduleTabFragment.getCalendarView().scrollToCalendar(year, month, dayOfMonth);
                    }
                } else if (tab.getPosition() == 1) {
                    currentPageId = ID_PAGE_MEETING;
                    // Position 1 exists only when the meeting tab was added, but the null check
                    // still guards it. Every selection calls requestNoSignInPunishInfo before the
                    // calendar is synced.
                    if (meetingTabFragment != null) {
                        meetingTabFragment.requestNoSignInPunishInfo();
                        if (year != 0 && month != 0 && meetingTabFragment.getCalendarView() != null) {
                            meetingTabFragment.getCalendarView().scrollToCalendar(year, month, dayOfMonth);
                        }
                    }
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
    }

    /**
     * Delivered on the main thread. For example, month 5 matches when Calendar.MONTH returns 4,
     * and then isToday depends only on the day.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(ScheduleEvent.SelectCalendarEvent event) {
        year = event.getYear();
        month = event.getMonth();
        dayOfMonth = event.getDayOfMonth();
        Calendar calendar = Calendar.getInstance(Locale.getDefault());
        // Reset first so that any date outside the current month and year leaves isToday false.
        isToday = false;
        if (year == calendar.get(Calendar.YEAR) && month == calendar.get(Calendar.MONTH) + 1) {
            isToday = dayOfMonth == calendar.get(Calendar.DATE);
        }
        Log.d(TAG, "onEventMainThread: year:" + year + " month:" + month);
        String monthYear =
                TimeUtil.formatYearMonth(year, month, getString(R.string.rce_schedule_year_month));
        // post queues the title update on the title bar's message queue rather than setting it
        // inline.
        avatarTitleBar.post(() -> avatarTitleBar.setTvTitleText(monthYear));
    }

    @Override
    public void onNoDoubleClick(View v) {
        if (v.getId() == R.id.tv_back_to_today) {
            //如果当前日历页面不是今天，点击回到今天
            if (!isToday) {
                // currentPageId starts at ID_PAGE_SCHEDULE, matching the tab shown first. It
                // becomes ID_PAGE_MEETING only after the meeting tab has been selected.
                if (currentPageId == ID_PAGE_SCHEDULE) {
                    scheduleTabFragment.backToday();
                } else if (currentPageId == ID_PAGE_MEETING) {
                    meetingTabFragment.backToday();
                }
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (avatarTitleBar != null) {
            // Tears down the title bar first, then unregisters from EventBus.
            avatarTitleBar.onDestory();
        }
        EventBus.getDefault().unregister(this);
    }

    /**
     * Serves the fragments built in initTabLayoutViews, in list order.
     */
    public class MyFragementAdapter extends FragmentPagerAdapter {

        private List<BaseFragment> list;

        public MyFragementAdapter(@NonNull FragmentManager fm, List<BaseFragment> fragmentList) {
            // Only the visible page's fragment is moved to RESUMED; the other pages are held at
            // STARTED.
            super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
            this.list = fragmentList;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Position 0 gets the schedule title and every other position gets the meeting title.
            return position == ID_PAGE_SCHEDULE ? getString(R.string.rce_schedule_schedule_text) : getString(R.string.rce_schedule_meeting_text);
        }

        @NonNull
        @Override
        public BaseFragment getItem(int position) {
            return list.get(position);
        }

        @Override
        public int getCount() {
            return list.size();
        }
    }
}
