/*
 * Shows a notice explaining why a meeting room cannot be booked. startActivity puts the hint text
 * into the launching Intent and opens the screen with a bottom slide-in animation. createApp reads
 * that extra back into the hint TextView. The back button in the custom action bar just finishes
 * the activity.
 */
package com.brivario.schedule.meeting;

import android.app.Activity;
import android.app.ActivityOptions;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import cn.rongcloud.BaseActivity;
import cn.rongcloud.common.IconBackgroundView;
import cn.rongcloud.widget.NoDoubleClickListener;

import com.brivario.schedule.R;
import com.brivario.schedule.utils.ScheduleConst;

public class MeetingForbidCreate extends BaseActivity {
    @Override
    protected void createApp(Bundle savedInstanceState) {
        super.createApp(savedInstanceState);
        setContentView(R.layout.activity_meeting_forbid_create);
        initData();
    }

    private void initData() {
        // If the screen is started without startActivity the extra is null, and TextView shows
        // empty text for null.
        String forbidMeetingHint = getIntent().getStringExtra(ScheduleConst.INTENT_MEETING_FORBID_CREATE_HINT);
        TextView tvForbidCreateHint = findViewById(R.id.tv_forbid_create_hint);
        tvForbidCreateHint.setText(forbidMeetingHint);
    }

    @Override
    public void onCreateActionBar(ActionBar actionBar) {
        super.onCreateActionBar(actionBar);
        View view = actionBar.setActionBar(R.layout.common_actionbar_option_text);
        IconBackgroundView ibtnBack = view.findViewById(R.id.ibtn_back);
        ibtnBack.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                finish();
            }
        });
    }


    public static void startActivity(Activity mContext, String bookHint) {
        Intent intent = new Intent(mContext,MeetingForbidCreate.class);
        intent.putExtra(ScheduleConst.INTENT_MEETING_FORBID_CREATE_HINT,bookHint);
        // makeCustomAnimation applies the first resource to the entering screen and the second to
        // the calling activity as it leaves.
        Bundle bundle = ActivityOptions.makeCustomAnimation(mContext,R.anim.dialog_bottom_in,R.anim.dialog_bottom_out).toBundle();
        mContext.startActivity(intent,bundle);
    }

}
