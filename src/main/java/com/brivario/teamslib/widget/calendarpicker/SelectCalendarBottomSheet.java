/*
 * Shows a half-expanded bottom sheet with two tabbed calendar pages, one for the start date and
 * one for the end date. When the user submits, it hands the chosen pair to a CalendarListener.
 * Each page's CalendarFragment reports picks to a listener here that rejects picks later than now.
 * Accepted picks are stored in the shared selectedStartCal and selectedEndCal fields, which also
 * drive the summary text. Switching tabs scrolls the newly shown page to a date that
 * getEndCalendar derives from the other selection. Submit checks that both dates are set, ordered,
 * and no more than duration days apart, then calls back and dismisses.
 */
package com.brivario.teamslib.widget.calendarpicker;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import cn.rongcloud.BaseApplication;
import cn.rongcloud.BaseFragment;
import cn.rongcloud.common.util.ToastUtil;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.android.material.tabs.TabLayout;
import com.haibin.calendarview.Calendar;
import com.brivario.teamslib.R;

import io.rong.imkit.widget.HackyViewPager;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SelectCalendarBottomSheet extends BottomSheetDialogFragment implements View.OnClickListener {

    private static final int ID_PAGE_START_DATE = 0;
    private static final int ID_PAGE_END_DATE = 1;
    private TabLayout tabLayout;
    private HackyViewPager viewPagerMain;
    private CalendarFragment startDateCalendarFragment;
    private CalendarFragment endDateCalendarFragment;
    private int currentPageId;
    private CalendarListener calendarListener;
    private Calendar selectedStartCal;
    private Calendar selectedEndCal;
    private TextView tvShowSelect;
    /**
     * Sets the maximum span in days allowed on submit. It is also the window used to place the
     * other page when switching tabs.
     */
    private int duration = 10;

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        if (getContext() == null) {
            return super.onCreateDialog(savedInstanceState);
        }
        BottomSheetDialog dialog = new BottomSheetDialog(getContext(), R.style.TransparentCalendarBottomSheetStyle);
        // The sheet opens at half height instead of the behavior's default state.
        dialog.getBehavior().setState(BottomSheetBehavior.STATE_HALF_EXPANDED);
        return dialog;
    }

    public SelectCalendarBottomSheet(int duration) {
        this.duration = duration;
    }

    public SelectCalendarBottomSheet() {
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_select_calendar, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initTabLayoutViews(view);
    }

    private void initTabLayoutViews(@NonNull View view) {
        tvShowSelect = view.findViewById(R.id.tv_show_select);
        Button btnSubmit = view.findViewById(R.id.btn_submit);
        btnSubmit.setOnClickListener(this);
        List<BaseFragment> fragmentList = new ArrayList<>();
        // Both fragments are fetched or created before the adapter is built. The listeners
        // attached below then reach the instances the pager actually shows.
        startDateCalendarFragment = findOrCreateCalendarFragment(ID_PAGE_START_DATE);
        endDateCalendarFragment = findOrCreateCalendarFragment(ID_PAGE_END_DATE);
        fragmentList.add(startDateCalendarFragment);
        fragmentList.add(endDateCalendarFragment);
        viewPagerMain = view.findViewById(R.id.view_pager);
        viewPagerMain.setAdapter(new MyFragementAdapter(getChildFragmentManager(), fragmentList));
        // With swiping turned off, pages change only through the tabs, so onTabSelected sees every
        // switch.
        viewPagerMain.setPagerEnabled(false);
        tabLayout = view.findViewById(R.id.tablayout);
        tabLayout.setupWithViewPager(viewPagerMain);

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // With duration 10 and an end already picked, the start page jumps to nine days
                // before the end, or to today if that would be later. The end page similarly jumps
                // to nine days after the start, capped at today.
                if (tab.getPosition() == 0) {
                    currentPageId = ID_PAGE_START_DATE;//当前页面id为开始
                    if (selectedEndCal != null) {
                        //进入选择开始时间界面，需要判断结束时间，跳转到对应的位置
                        Calendar endCalendar = getEndCalendar(selectedEndCal, duration, false);
                        startDateCalendarFragment.scrollToCalendar(endCalendar.getYear(), endCalendar.getMonth(), endCalendar.getDay());
                    }
                } else if (tab.getPosition() == 1) {
                    currentPageId = ID_PAGE_END_DATE;//当前页面id为结束
                    if (selectedStartCal != null) {
                        //进入选择结束时间界面，需要判断开始时间，跳转到对应的位置
                        Calendar endCalendar = getEndCalendar(selectedStartCal, duration, true);
                        endDateCalendarFragment.scrollToCalendar(endCalendar.getYear(), endCalendar.getMonth(), endCalendar.getDay());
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

        startDateCalendarFragment.setCalendarListener(new OnCalendarSelectListener() {
            @Override
            public void onCalendarOutOfRange(Calendar calendar) {
                ToastUtil.showToast("onCalendarOutOfRange");
            }

            @Override
            public void onCalendarSelect(Calendar calendar) {
                // Both the start and end pages use the same rule. Any pick whose time is after the
                // current instant is refused, and the page scrolls back to today. Adding 1 to
                // MONTH is needed because java.util.Calendar counts months from 0, while
                // scrollToCalendar expects 1–12.
                java.util.Calendar dateToday = java.util.Calendar.getInstance(Locale.CHINA);
                if (calendar.getTimeInMillis() > dateToday.getTimeInMillis()) {
                    ToastUtil.showToast("开始时间不能晚于今天");
                    startDateCalendarFragment.scrollToCalendar(dateToday.get(java.util.Calendar.YEAR),dateToday.get(java.util.Calendar.MONTH)+1,dateToday.get(java.util.Calendar.DAY_OF_MONTH));
                } else {
                    // The text shows year/month/day without zero padding. Once the other side
                    // exists, it shows both sides joined by a dash, so the summary reflects
                    // whichever fields are currently set.
                    selectedStartCal = calendar;
                    if (selectedEndCal != null) {
                        tvShowSelect.setText(selectedStartCal.getYear() + "/" + selectedStartCal.getMonth() + "/" + selectedStartCal.getDay() + "—" + selectedEndCal.getYear() + "/" + selectedEndCal.getMonth() + "/" + selectedEndCal.getDay());
                    } else {
                        tvShowSelect.setText(selectedStartCal.getYear() + "/" + selectedStartCal.getMonth() + "/" + selectedStartCal.getDay());
                    }
                }

            }
        });

        endDateCalendarFragment.setCalendarListener(new OnCalendarSelectListener() {
            @Override
            public void onCalendarOutOfRange(Calendar calendar) {
                ToastUtil.showToast("onCalendarOutOfRange");
            }

            @Override
            public void onCalendarSelect(Calendar calendar) {
                java.util.Calendar dateToday = java.util.Calendar.getInstance(Locale.CHINA);
                if (calendar.getTimeInMillis() > dateToday.getTimeInMillis()) {
                    ToastUtil.showToast("结束时间不能晚于今天");
                    endDateCalendarFragment.scrollToCalendar(dateToday.get(java.util.Calendar.YEAR),dateToday.get(java.util.Calendar.MONTH)+1,dateToday.get(java.util.Calendar.DAY_OF_MONTH));
                } else {
                    selectedEndCal = calendar;
                    if (selectedStartCal != null) {
                        tvShowSelect.setText(selectedStartCal.getYear() + "/" + selectedStartCal.getMonth() + "/" + selectedStartCal.getDay() + "—" + selectedEndCal.getYear() + "/" + selectedEndCal.getMonth() + "/" + selectedEndCal.getDay());
                    } else {
                        tvShowSelect.setText(selectedEndCal.getYear() + "/" + selectedEndCal.getMonth() + "/" + selectedEndCal.getDay());
                    }
                }
            }
        });
    }

    // Reuses a page the pager restored after recreation, so listeners reach the shown fragment.
    private CalendarFragment findOrCreateCalendarFragment(int position) {
        // The tag mirrors the name FragmentPagerAdapter gives each page, built from the pager's
        // view id and the position.
        Fragment restored = getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.view_pager + ":" + position);
        return restored instanceof CalendarFragment ? (CalendarFragment) restored : new CalendarFragment();
    }

    public class MyFragementAdapter extends FragmentPagerAdapter {
        private List<BaseFragment> list;

        public MyFragementAdapter(FragmentManager fm, List<BaseFragment> list) {
            // With this behavior, only the visible page is moved to the resumed state; the other
            // page stays started.
            super(fm, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
            this.list = list;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Position 0 gets the start-date title and every other position gets the end-date
            // title, matching the order of the two-item list.
            if (position == 0) {
                return BaseApplication.getContext().getString(R.string.calendar_start_date);
            }
            return BaseApplication.getContext().getString(R.string.calendar_end_date);
        }

        @Override
        public int getCount() {
            return this.list.size();
        }

        @NonNull
        @Override
        public BaseFragment getItem(int position) {
            // The adapter hands back the prebuilt instances rather than creating new ones, so
            // getItem never returns a fragment without listeners.
            return list.get(position);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_submit) {
            if (selectedStartCal == null) {
                ToastUtil.showToast("请选择开始时间");
                return;
            }
            if (selectedEndCal == null) {
                ToastUtil.showToast("请选择结束时间");
                return;
            }

            // BigDecimal keeps the span arithmetic free of int overflow. With duration 10, the
            // limit is 86,400 × 1,000 × 10 = 864,000,000 ms.
            BigDecimal startMs = new BigDecimal(selectedStartCal.getTimeInMillis());
            BigDecimal endMs = new BigDecimal(selectedEndCal.getTimeInMillis());
            BigDecimal intervalDays = new BigDecimal(24 * 60 * 60).multiply(new BigDecimal(1000)).multiply(new BigDecimal(duration));
            // The order check runs before the span check, so a reversed pair reports the ordering
            // message. Equal start and end dates are accepted.
            if (selectedEndCal.getTimeInMillis() < selectedStartCal.getTimeInMillis()) {
                ToastUtil.showToast("结束时间必须晚于开始时间");
                return;
            }
            // compareTo returns 1 only when the difference is strictly greater than the limit. So
            // with duration 10, an end exactly ten days after the start passes, and an end eleven
            // days after is refused.
            if (endMs.subtract(startMs).compareTo(intervalDays) == 1) {
                ToastUtil.showToast("搜索日期超过" + duration + "天");
                return;
            }
            // The listener is notified before dismissal. With no listener set, the sheet still
            // closes and the selection is lost.
            if (calendarListener != null) {
                calendarListener.onCalendarSelect(selectedStartCal, selectedEndCal);
            }

            dismiss();
        }
    }

    @Override
    public void show(@NonNull FragmentManager fragmentManager, @Nullable String tag) {
        super.show(fragmentManager, tag);
    }

    public void setCalendarListener(CalendarListener calendarListener) {
        this.calendarListener = calendarListener;
    }

    //根据开始时间和结束时间获得合适的结束时间，不超过当前时间
    private Calendar getEndCalendar(Calendar calendar, int duration, boolean isEnd) {
        // The input's millisecond time is copied into a java.util.Calendar so that day arithmetic
        // handles month and year rollover.
        long startMs = calendar.getTimeInMillis();
        java.util.Calendar nowDate = java.util.Calendar.getInstance(Locale.CHINA);
        java.util.Calendar endDate = java.util.Calendar.getInstance(Locale.CHINA);
        endDate.setTimeInMillis(startMs);
        if (isEnd) {
            endDate.add(java.util.Calendar.DAY_OF_YEAR, duration - 1);//起始日期不变，需要向后加
        } else {
            endDate.add(java.util.Calendar.DAY_OF_YEAR, -(duration - 1));//结束日期不变，向前推算
        }

        // Any shifted date later than the current instant is replaced by now. As a result, a start
        // page jumping forward never lands on a future day.
        java.util.Calendar data = endDate.getTimeInMillis() > nowDate.getTimeInMillis() ? nowDate : endDate;

        // The result is a new library Calendar holding only year, month and day, which is all
        // scrollToCalendar reads.
        Calendar calendarData = new Calendar();
        calendarData.setYear(data.get(java.util.Calendar.YEAR));
        //月从1-12
        calendarData.setMonth(data.get(java.util.Calendar.MONTH) + 1);
        //日
        calendarData.setDay(data.get(java.util.Calendar.DAY_OF_MONTH));
        return calendarData;
    }

}
