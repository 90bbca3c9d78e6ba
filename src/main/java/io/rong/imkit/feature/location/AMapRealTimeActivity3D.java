/*
 * Lists the users taking part in live location sharing, one name per line, with a button that ends
 * this user's sharing and closes the screen. participantNames merges three sources in order: the
 * ids in the "participants" extra, the SDK's current participants of the conversation bound in
 * LocationManager3D, and the current user. Each id appears once. Names come from
 * UserDataCacheManager, and the list is built only once in createApp.
 */
package io.rong.imkit.feature.location;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import cn.rongcloud.BaseActivity;

import io.rong.imkit.R;
import io.rong.imkit.userinfo.cache.UserDataCacheManager;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.UserInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Live location sharing of the conversation on screen: who shares (extra "participants" and the
 * current ones), and a button to stop sharing. The map is the host's.
 */
public class AMapRealTimeActivity3D extends BaseActivity {

    @Override
    protected void createApp(@Nullable Bundle savedInstanceState) {
        super.createApp(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        root.setPadding(padding, padding, padding, padding);
        TextView participantsView = new TextView(this);
        participantsView.setText(TextUtils.join("\n", participantNames()));
        root.addView(participantsView);
        Button quit = new Button(this);
        quit.setText(R.string.rc_real_time_location_quit);
        quit.setOnClickListener(v -> {
            // Only clears LocationManager3D's sharing flag, so the next joinLocationSharing sends
            // a start or join notice again.
            LocationManager3D.getInstance().quitLocationSharing();
            finish();
        });
        root.addView(quit);
        setContentView(root);
    }

    private List<String> participantNames() {
        List<String> ids = new ArrayList<>();
        List<String> given = getIntent().getStringArrayListExtra("participants");
        if (given != null) {
            ids.addAll(given);
        }
        LocationManager3D manager = LocationManager3D.getInstance();
        // The SDK is asked only when a conversation is bound; otherwise only the extra and the
        // current user are listed.
        if (manager.getConversationType() != null && manager.getTargetId() != null) {
            List<String> current = RongIMClient.getInstance().getRealTimeLocationParticipants(
                    manager.getConversationType(), manager.getTargetId());
            if (current != null) {
                for (String id : current) {
                    // Keeps first-seen order without duplicates, e.g. given [a, b] and current [b,
                    // c] give [a, b, c].
                    if (!ids.contains(id)) {
                        ids.add(id);
                    }
                }
            }
        }
        String me = RongIMClient.getInstance().getCurrentUserId();
        // The current user goes last unless already listed.
        if (me != null && !ids.contains(me)) {
            ids.add(me);
        }
        List<String> names = new ArrayList<>();
        for (String id : ids) {
            UserInfo userInfo = UserDataCacheManager.getInstance().getUserInfo(id);
            // A missing user or an empty name shows the raw id instead.
            names.add(userInfo != null && !TextUtils.isEmpty(userInfo.getName()) ? userInfo.getName() : id);
        }
        return names;
    }

    @Override
    public void onCreateActionBar(ActionBar actionBar) {
        super.onCreateActionBar(actionBar);
        actionBar.setTitle(R.string.rc_real_time_location_sharing);
    }
}
