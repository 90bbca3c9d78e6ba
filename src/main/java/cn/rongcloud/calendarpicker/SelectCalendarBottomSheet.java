/*
 * Shows a bottom-sheet dialog with two calendar pages, one for a start date and one for an end
 * date, switched by tabs. Each page's valid pick is stored in selectedStartCal or selectedEndCal
 * and echoed as text. Switching tabs scrolls the newly shown page to a date duration - 1 days away
 * from the other selection, capped at today. Submit checks that both dates exist, that the end is
 * not before the start and that the span is within duration days, then hands the pair to the
 * CalendarListener and dismisses.
 */
package cn.rongcloud.calendarpicker;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import cn.rongcloud.BaseApplication;
import cn.rongcloud.BaseFragment;
import cn.rongcloud.common.util.ToastUtil;
import cn.rongcloud.contact.R;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.android.material.tabs.TabLayout;
import com.haibin.calendarview.Calendar;

import io.rong.imkit.widget.HackyViewPager;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SelectCalendarBottomSheet extends BottomSheetDialogFragment implements View.OnClickListener {

    /**
     * Maximum span in days that submit accepts, default 10; also the day offset used when jumping
     * between tabs.
     */
    private int duration = 10;
    private CalendarFragment startDateCalendarFragment;
    private CalendarFragment endDateCalendarFragment;
    private static final int ID_PAGE_START_DATE = 0;
    private static final int ID_PAGE_END_DATE = 1;
    private TabLayout tabLayout;
    private HackyViewPager viewPagerMain;
    private CalendarListener calendarListener;
    private int currentPageId;
    private Calendar selectedStartCal;
    private Calendar selectedEndCal;
    private TextView tvShowSelect;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Without a context the themed BottomSheetDialog cannot be built, so the default dialog is
        // returned instead.
        if (getContext() == null) return super.onCreateDialog(savedInstanceState);

        BottomSheetDialog dialog = new BottomSheetDialog(getContext(), R.style.TransparentCalendarBottomSheetStyle);
        // Opens half expanded rather than in the behavior's default state.
        dialog.getBehavior().setState(BottomSheetBehavior.STATE_HALF_EXPANDED);

        return dialog;
    }

    /**
     * Needed so the framework can recreate the fragment; in that case duration keeps its default
     * of 10.
     */
    public SelectCalendarBottomSheet() {
    }

    public SelectCalendarBottomSheet(int duration) {
        this.duration = duration;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_select_calendar, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initTabLayoutViews(view);
    }

    private void initTabLayoutViews(View view) {
        tvShowSelect = view.findViewById(R.id.tv_show_select);
        Button btnSubmit = view.findViewById(R.id.btn_submit);
        btnSubmit.setOnClickListener(this);
        List<BaseFragment> list = new ArrayList<>();
        // Reuses page fragments the child FragmentManager already restored under the pager's tags,
        // so the listeners attached below reach the instances actually shown after recreation.
        startDateCalendarFragment = findOrCreatePage(ID_PAGE_START_DATE);
        endDateCalendarFragment = findOrCreatePage(ID_PAGE_END_DATE);
        list.add(startDateCalendarFragment);
        list.add(endDateCalendarFragment);
        viewPagerMain = (HackyViewPager) view.findViewById(R.id.view_pager);
        viewPagerMain.setAdapter(new MyFragementAdapter(getChildFragmentManager(), list));
        viewPagerMain.setPagerEnabled(false);
        tabLayout = (TabLayout) view.findViewById(R.id.tablayout);

        // setupWithViewPager creates one tab per adapter page and takes the titles from
        // getPageTitle.
        tabLayout.setupWithViewPager(viewPagerMain);
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Tab positions equal page indexes, so position 0 is the start-date page.
                if (tab.getPosition() == ID_PAGE_START_DATE) {
                    currentPageId = ID_PAGE_START_DATE;
                    if(selectedEndCal != null) {
                        // 跳转到结束日期往前推 duration - 1 天的日期
                        Calendar calendar = getEndCalendar(selectedEndCal, duration, false);
                        // With duration 10 and an end date on day 20 of a month, this scrolls to
                        // day 11, a ten-day window that counts both ends.
                        startDateCalendarFragment.scrollToCalendar(calendar.getYear(), calendar.getMonth(), calendar.getDay());
                    }
                } else if (tab.getPosition() == ID_PAGE_END_DATE) {
                    currentPageId = ID_PAGE_END_DATE;
                    if(selectedStartCal != null) {
                        // The forward jump is capped at the current time by getEndCalendar, so a
                        // start date close to today scrolls the end page to today.
                        Calendar calendar = getEndCalendar(selectedStartCal, duration, true);
                        endDateCalendarFragment.scrollToCalendar(calendar.getYear(), calendar.getMonth(), calendar.getDay());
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
            public void onCalendarOutOfRange(com.haibin.calendarview.Calendar calendar) {
                ToastUtil.showToast("onCalendarOutOfRange");
            }

            //选择了某一天的时候
            @Override
            public void onCalendarSelect(com.haibin.calendarview.Calendar calendar) {
                // The picked day's millis are compared with the current instant. On rejection the
                // page scrolls back to today, adding 1 because java.util.Calendar months start at
                // 0, and the earlier start selection is kept.
                java.util.Calendar instance = java.util.Calendar.getInstance(Locale.CHINA);
                // 开始日期不能大于当天日期
                if (calendar.getTimeInMillis() > instance.getTimeInMillis()) {
                    ToastUtil.showToast(R.string.qf_txt_start_time_cannot_be_later_than_today);
                    startDateCalendarFragment.scrollToCalendar(instance.get(java.util.Calendar.YEAR), instance.get(java.util.Calendar.MONTH) + 1, instance.get(java.util.Calendar.DAY_OF_MONTH));
                    return;
                }
                // Stored only after passing the check, so a rejected day never reaches submit.
                selectedStartCal = calendar;
                if(selectedEndCal != null){
                    // Shown as year/month/day with no zero padding, and an em dash between start
                    // and end once both exist.
                    tvShowSelect.setText(selectedStartCal.getYear()+"/"+selectedStartCal.getMonth()+"/"+selectedStartCal.getDay()+"—"+selectedEndCal.getYear()+"/"+selectedEndCal.getMonth()+"/"+selectedEndCal.getDay());
                }else{
                    tvShowSelect.setText(selectedStartCal.getYear()+"/"+selectedStartCal.getMonth()+"/"+selectedStartCal.getDay());
                }
            }
        });

        endDateCalendarFragment.setCalendarListener(new OnCalendarSelectListener() {
            @Override
            public void onCalendarOutOfRange(com.haibin.calendarview.Calendar calendar) {
                ToastUtil.showToast("onCalendarOutOfRange");
            }

            //选择了某一天的时候
            @Override
            public void onCalendarSelect(com.haibin.calendarview.Calendar calendar) {
                // Same rule as the start page: a rejected pick scrolls back to today and leaves
                // selectedEndCal unchanged.
                java.util.Calendar instance = java.util.Calendar.getInstance(Locale.CHINA);
                // 结束日期不能大于当天日期
                if (calendar.getTimeInMillis() > instance.getTimeInMillis()) {
                    ToastUtil.showToast(R.string.qf_txt_end_time_cannot_be_later_than_today);
                    endDateCalendarFragment.scrollToCalendar(instance.get(java.util.Calendar.YEAR), instance.get(java.util.Calendar.MONTH) + 1, instance.get(java.util.Calendar.DAY_OF_MONTH));
                    return;
                }
                selectedEndCal = calendar;
                if(selectedStartCal != null){
                    tvShowSelect.setText(selectedStartCal.getYear()+"/"+selectedStartCal.getMonth()+"/"+selectedStartCal.getDay()+"—"+selectedEndCal.getYear()+"/"+selectedEndCal.getMonth()+"/"+selectedEndCal.getDay());
                }else{
                    // With no start chosen yet, only the end date is shown.
                    tvShowSelect.setText(selectedEndCal.getYear()+"/"+selectedEndCal.getMonth()+"/"+selectedEndCal.getDay());
                }
            }
        });
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.btn_submit) {
            // The checks run in this order: start present, end present, end not before start, span
            // within limit. The first failure shows its toast and keeps the sheet open.
            if (selectedStartCal == null) {
                ToastUtil.showToast(R.string.qf_txt_select_start_time);
                return;
            }
            if (selectedEndCal == null) {
                ToastUtil.showToast(R.string.qf_txt_select_end_time);
                return;
            }
            BigDecimal startDate = new BigDecimal(selectedStartCal.getTimeInMillis());
            BigDecimal endDate = new BigDecimal(selectedEndCal.getTimeInMillis());
            // The limit is duration days in milliseconds, 86,400 × 1000 × duration, which is
            // 864,000,000 for 10 days.
            BigDecimal maxDay = new BigDecimal(60 * 60 * 24)
                    .multiply(new BigDecimal(1000))
                    .multiply(new BigDecimal(duration));
            // 结束时间不能早于开始时间
            if (selectedEndCal.getTimeInMillis() < selectedStartCal.getTimeInMillis()) {
                ToastUtil.showToast(R.string.qf_txt_end_time_must_be_later_than_start_time);
                return;
            }
            // 搜索范围不能超过 duration 天
            if (endDate.subtract(startDate).compareTo(maxDay) == 1) {
                ToastUtil.showToast(view.getContext().getString(R.string.qf_txt_search_date_exceeds) + duration + view.getContext().getString(R.string.qf_txt_days));
                return;
            }
            // The listener is optional, and the sheet dismisses whether or not one is set.
            if (calendarListener != null) {
                calendarListener.onCalendarSelect(selectedStartCal,selectedEndCal);
            }
            dismiss();
        }
    }

    private CalendarFragment findOrCreatePage(int position) {
        // The tag matches the name FragmentPagerAdapter gives the pages it adds, built from the
        // pager id and the position.
        Fragment restored = getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.view_pager + ":" + position);
        // Anything under that tag other than a CalendarFragment, including nothing at all, yields
        // a new instance.
        return restored instanceof CalendarFragment ? (CalendarFragment) restored : new CalendarFragment();
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        super.show(manager, tag);
    }

    public void setCalendarListener(CalendarListener listener) {
        this.calendarListener = listener;
    }

    /**
     * Serves the two prebuilt fragments in list order; titles depend only on position, so index 0
     * must be the start page.
     */
    public class MyFragementAdapter extends FragmentPagerAdapter {

        private List<BaseFragment> list;

        public MyFragementAdapter(FragmentManager fm, List<BaseFragment> list) {
            // With BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT only the visible page is resumed, and the
            // other page stays merely started.
            super(fm, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
            this.list = list;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            if (position == ID_PAGE_START_DATE) {
                return BaseApplication.getContext().getString(R.string.calendar_start_date);
            } else {
                // Any position other than 0 gets the end-date title.
                return BaseApplication.getContext().getString(R.string.calendar_end_date);
            }
        }

        @Override
        public BaseFragment getItem(int position) {
            return list.get(position);
        }

        @Override
        public int getCount() {
            return list.size();
        }
    }

    /**
     * 根据传入的日期，向后或者向前推算 duration - 1 天，结果不晚于今天
     * @param forward  true 往后推，false 往前推
     */
    private Calendar getEndCalendar(Calendar calendar, int duration, boolean forward){
        long timeInMillis = calendar.getTimeInMillis();
        java.util.Calendar now = java.util.Calendar.getInstance(Locale.CHINA);
        java.util.Calendar instance = java.util.Calendar.getInstance(Locale.CHINA);
        // A fresh java.util.Calendar is set to the picked day's millis and shifted by whole days,
        // so month and year boundaries roll over. With duration 10, moving forward from day 25 of
        // a 30-day month lands on day 4 of the next month.
        instance.setTimeInMillis(timeInMillis);
        if(forward){
            instance.add(java.util.Calendar.DATE,duration - 1);
        }else{
            instance.add(java.util.Calendar.DATE,-(duration - 1));
        }
        // When the shifted time is later than now, the result becomes the current moment, which
        // keeps the jump from landing on a future day.
        if(instance.getTimeInMillis() > now.getTimeInMillis()){
            instance = now;
        }
        // The result is a new Calendar with only year, month and day set, so the time of day is
        // dropped and the input is left unchanged.
        Calendar endCal = new Calendar();
        endCal.setYear(instance.get(java.util.Calendar.YEAR));
        // java.util.Calendar months start at 0, so adding 1 gives the 1-based month that
        // scrollToCalendar is also given elsewhere in this class.
        endCal.setMonth(instance.get(java.util.Calendar.MONTH) + 1);
        endCal.setDay(instance.get(java.util.Calendar.DATE));
        return endCal;
    }
}
