/*
 * Draws a horizontal hour-by-hour timeline of room bookings for one day inside a FrameLayout. init
 * first turns the booking records into hour and minute events through setBookedList, which also
 * sets isToday from the first record's date. It then inflates one equal-width cell for each hour
 * from timeLineStartTime to timeLineEndTime, counting both ends. In each cell, a booking bar is
 * shown and trimmed by margins from the events that touch that hour. A minute indicator is placed
 * by the current minute and shown only in today's current hour. Each call to init adds another row
 * as a new child.
 */
package com.brivario.schedule.widget.scheduleview.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brivario.schedule.R;
import com.brivario.schedule.meeting.MeetingRoomBookingInfo;
import com.brivario.schedule.utils.TimeUtil;
import com.xuexiang.xui.utils.DensityUtils;
import com.xuexiang.xutil.display.ScreenUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class ScheduleTimeLineView extends FrameLayout {

    /**
     * Horizontal row holding one inflated cell per hour; init creates a new one on every call.
     */
    private LinearLayout llyTimeLine;

    private final Context mContext;

    //时间轴开始时间
    private int timeLineStartTime=9;
    //时间轴结束时间
    private int timeLineEndTime=19;

    private List<MeetingRoomBookingInfo> bookedList;

    /**
     * Whether the bookings fall on the current date; setBookedList sets it from the first record,
     * and it decides whether the minute indicator is shown.
     */
    private boolean isToday;

    public ScheduleTimeLineView(Context context) {
        super(context);
        this.mContext = context;
    }

    public ScheduleTimeLineView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.mContext = context;
    }

    public ScheduleTimeLineView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.mContext = context;
    }

    /**
     * 初始化View数据
     * @param context 上下文（Activity）
     * @param bookedList 预定信息
     */
    public void init(Context context, List<MeetingRoomBookingInfo> bookedList){

        // Parsing runs first because it also sets isToday, which the indicator check in the loop
        // reads.
        List<ScheduleTimeEvent> bookTimeList= setBookedList(bookedList);

        llyTimeLine=new LinearLayout(context);
        llyTimeLine.setOrientation(LinearLayout.HORIZONTAL);
        int linesWidth= DensityUtils.dp2px(1);
        // Number of gaps between hours, e.g. 19-9 = 10, while the loop below draws 11 cells
        // because both ends are inclusive.
        int hourCount=timeLineEndTime-timeLineStartTime;
        //屏幕宽度
        int screenWidth= ScreenUtils.getScreenWidth()- DensityUtils.dp2px(40);
        //一个小时线右侧竖线+左侧竖线+ItemView自身宽度则表示一个小时
        llyTimeLine.setPadding(0,0,0,0);
        // Cell width is the screen width less 40dp and one 1dp line per gap, split over
        // hourCount+1 cells. Example: a 1080px screen at density 3 gives 960px; 960-10*3 = 930;
        // 930/11 = 84 after integer division.
        int itemWidth=(screenWidth-hourCount*linesWidth)/(hourCount+1);
        LinearLayout.LayoutParams lvpItem=new LinearLayout.LayoutParams(itemWidth,LinearLayout.LayoutParams.WRAP_CONTENT);
        LinearLayout.LayoutParams lvpBorder4=new LinearLayout.LayoutParams(itemWidth,LinearLayout.LayoutParams.WRAP_CONTENT);
        lvpBorder4.leftMargin=0;
        //条目背景
        View itemView;
        View vMinuteIndicator = null;
        View  scheduleItemView;
        TextView tvTime;

        Calendar calendar = Calendar.getInstance();
        int currentHour=calendar.get(Calendar.HOUR_OF_DAY);
        // currentMonth holds Calendar.MINUTE, the current minute within the hour, and drives the
        // indicator offset.
        int currentMonth=calendar.get(Calendar.MINUTE);
        //每分钟的偏移量
        BigDecimal minuteBigDecimal = new BigDecimal(itemWidth);
        // Pixels per minute keep their fraction before any multiplying. Example: a width
        // of 84 gives 84/60 = 1.4, so minute 45 sits at 63px.
        BigDecimal minDecimal= minuteBigDecimal.divide(new BigDecimal(60), 4, RoundingMode.HALF_DOWN);
        // Indicator offset in pixels for the current minute, truncated by intValue below; every
        // cell gets this margin, but only the current hour's cell shows the indicator.
        BigDecimal offsetDecimal = minDecimal.multiply(new BigDecimal(currentMonth));


        //添加每小时的时间线
        for(int i=timeLineStartTime;i<=timeLineEndTime;i++){
            //时间线ItemView
            View bgView= LayoutInflater.from(context).inflate(R.layout.schedule_time_line_bgview,null);
            itemView=bgView.findViewById(R.id.view_item);
            tvTime=bgView.findViewById(R.id.tv_item);
            // Each hour gets a freshly inflated cell, labelled with the bare hour number, e.g. "9"
            // through "19".
            tvTime.setText(String.valueOf(i));

            vMinuteIndicator =bgView.findViewById(R.id.view_current_time);//指示线
            // New params are copied from the inflated ones, so the indicator keeps its layout
            // rules and only its left margin changes.
            RelativeLayout.LayoutParams  layoutParams=new RelativeLayout.LayoutParams(vMinuteIndicator.getLayoutParams());
            layoutParams.leftMargin=offsetDecimal.intValue();
            vMinuteIndicator.setLayoutParams(layoutParams);

            //时间轴上的事件线
            scheduleItemView=bgView.findViewById(R.id.view_shcedule_item);
            ScheduleTimeEvent scheduleTimeEvent;
            // Every event is tested against this hour. A cell has one bar, so when several events
            // touch the same hour, margins from later events in the list replace those from
            // earlier ones.
            for(int j=0;j<bookTimeList.size();j++){
                scheduleTimeEvent= bookTimeList.get(j);
                RelativeLayout.LayoutParams scheduleLayoutParams=(RelativeLayout.LayoutParams)scheduleItemView.getLayoutParams();
                // In the start hour the bar begins at the start minute, e.g. 9:15 at 1.4px/min
                // gives a 21px left margin.
                if(i==scheduleTimeEvent.startHour){
                    scheduleItemView.setVisibility(View.VISIBLE);
                    BigDecimal startMinut= minDecimal.multiply(new BigDecimal(scheduleTimeEvent.startMinute));
                    scheduleLayoutParams.leftMargin=startMinut.intValue();
                }
                // Hours strictly between start and end show the bar with its inflated margins
                // unchanged.
                if(i>scheduleTimeEvent.startHour&& i<scheduleTimeEvent.endHour){
                    scheduleItemView.setVisibility(View.VISIBLE);
                }
                if(i==scheduleTimeEvent.endHour){
                    scheduleItemView.setVisibility(View.VISIBLE);
                    BigDecimal startMinut= minDecimal.multiply(new BigDecimal(scheduleTimeEvent.endMinute));
                    // The right margin trims the span back from the cell's right edge. Example: an
                    // end of 10:30 at 1.4px/min in an 84px cell gives 84-42 = 42. An event that
                    // starts and ends in the same hour gets both margins.
                    scheduleLayoutParams.rightMargin=itemWidth-startMinut.intValue();
                }
                scheduleItemView.setLayoutParams(scheduleLayoutParams);
            }
            // Shown only when the bookings are for today and this cell is the current hour;
            // otherwise GONE, so it takes no space.
            vMinuteIndicator.setVisibility(isToday()&&currentHour==i?View.VISIBLE:View.GONE);

            // The first and last cells use their own background drawables; cells in between get a
            // plain colour.
            if(i== timeLineStartTime){
                itemView.setBackgroundResource(R.drawable.bg_left_f2f2f7_8);
            } else if(i== timeLineEndTime){
                itemView.setBackgroundResource(R.drawable.bg_right_f2f2f7_8);
            } else {
                itemView.setBackgroundColor(getContext().getColor(R.color.rce_qr_color_f2f2f7));
            }
            // Every cell is added with the same itemWidth params, so the cells divide the row
            // evenly.
            llyTimeLine.addView(bgView, lvpItem);

        }

        addView(llyTimeLine);
    }

    public boolean isToday() {
        return isToday;
    }

    public void setToday(boolean today) {
        isToday = today;
    }

    /**
     * 解析时间线事件
     */
    private List<ScheduleTimeEvent> setBookedList(List<MeetingRoomBookingInfo> bookedList) {

        // Null or empty input returns an empty list and leaves isToday unchanged, so init draws no
        // bars.
        List<ScheduleTimeEvent> list=new ArrayList<>();

        if(bookedList!=null&&bookedList.size()>0){
            // Only the first record's booking date, parsed as yyyy-MM-dd, decides isToday for the
            // whole list.
            Date date = TimeUtil.StringToDate(bookedList.get(0).getBookingDate(), "yyyy-MM-dd");
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            setToday(TimeUtil.isSameDay(calendar,Calendar.getInstance()));

            ScheduleTimeEvent timeEvent;
            for(MeetingRoomBookingInfo bookingInfo :bookedList){

                String startTime = bookingInfo.getBeginTime();
                String endTime = bookingInfo.getEndTime();
                // Records missing a begin or end time are skipped. Times are parsed as HH:mm and
                // split with the Date getters, e.g. "10:30" gives 10 and 30.
                if(!TextUtils.isEmpty(startTime) && !TextUtils.isEmpty(endTime)){
                    Date startDate = TimeUtil.StringToDate(startTime, "HH:mm");
                    int startHour = startDate.getHours();
                    int startMinute = startDate.getMinutes();
                    Date endDate = TimeUtil.StringToDate(endTime, "HH:mm");
                    int endHour = endDate.getHours();
                    int endMinute = endDate.getMinutes();
                    timeEvent=new ScheduleTimeEvent(startHour,startMinute,endHour,endMinute);
                    list.add(timeEvent);
                }
            }
        }
        return list;
    }


    /**
     * One parsed booking span in hours and minutes; init reads its private fields directly, since
     * it is an inner class.
     */
    class ScheduleTimeEvent{
        private int startHour ;
        private int startMinute;
        private int endHour ;
        private int endMinute ;

        public ScheduleTimeEvent(int startHour,int startMinute,int endHour ,int endMinute){
            this.startHour = startHour;
            this.startMinute = startMinute;
            this.endHour = endHour;
            this.endMinute = endMinute;
        }

    }

}
