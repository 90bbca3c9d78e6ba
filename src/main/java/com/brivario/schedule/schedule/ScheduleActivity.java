/*
 * Hosts the schedule screen. On first creation it places a ScheduleMainFragment into the
 * schedule_content container. The custom action bar gives a back button that finishes the activity
 * and a fixed title. Callers open it through the static startActivity helper, which adds a custom
 * slide-in/slide-out animation.
 */
package com.brivario.schedule.schedule;

import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import cn.rongcloud.BaseActivity;
import cn.rongcloud.widget.NoDoubleClickListener;

import com.brivario.schedule.R;
import com.brivario.schedule.ScheduleMainFragment;

/**
 * 日历(会议)主页面
 */

public class ScheduleActivity extends BaseActivity {

    @Override
    protected void createApp(Bundle savedInstanceState) {
        super.createApp(savedInstanceState);
        setContentView(R.layout.rce_activity_schedule);
        // The fragment is added only when there is no saved state, because after recreation the
        // fragment manager restores the existing fragment and adding again would put a second copy
        // in the container.
        if (savedInstanceState == null) {
            addFragment();
        }
    }

    private void addFragment() {
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        ScheduleMainFragment scheduleMainFragment = new ScheduleMainFragment();
        fragmentTransaction.add(R.id.schedule_content, scheduleMainFragment);
        // commitAllowingStateLoss lets the commit go through even after state has been saved, but
        // the transaction is not kept if the activity is then killed and restored.
        fragmentTransaction.commitAllowingStateLoss();
    }

    @Override
    public void onCreateActionBar(ActionBar actionbar) {
        super.onCreateActionBar(actionbar);
        View actionbarView = actionbar.setActionBar(R.layout.rce_actionbar_schedule);
        ImageButton btnBack = actionbarView.findViewById(R.id.imgbtn_custom_nav_back);
        btnBack.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                finish();
            }
        });
        TextView title = actionbarView.findViewById(R.id.tv_custom_nav_title);
        title.setText(R.string.rce_schedule_schedule_text);
    }

    public static void startActivity(Context context) {
        context.startActivity(new Intent(context, ScheduleActivity.class),
                ActivityOptions.makeCustomAnimation(context, R.anim.dialog_right_in, R.anim.dialog_right_out).toBundle());
    }
}
