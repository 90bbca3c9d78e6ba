/*
 * Renders a tapped user reference in chat text in a blue, non-underlined style and opens that
 * user's detail screen on click. Both the color and the launch use the application context from
 * RceApp, not the view's own context.
 */
package cn.rongcloud.rce.kit.ui.chat.provider.spannable;

import android.content.Context;
import android.content.Intent;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import androidx.core.content.ContextCompat;

import cn.rongcloud.common.Const;
import cn.rongcloud.contact.UserDetailActivity;
import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.RceApp;

public class CustomClickableSpan extends ClickableSpan {
    private static final String TAG = "CustomClickableSpan";
    /**
     * User id passed unchanged as the detail screen's Const.USER_ID extra; a null id is passed
     * through as is.
     */
    private String userId;

    public CustomClickableSpan(String userId) {
        this.userId = userId;
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        ds.setColor(ContextCompat.getColor(RceApp.getContext(), R.color.rce_change_text_blue));
        ds.setUnderlineText(false);
    }


    @Override
    public void onClick(View view) {
        Context context = RceApp.getContext();
        Intent intent = new Intent(context, UserDetailActivity.class);
        // The intent is started from the application context rather than an activity, so it needs
        // FLAG_ACTIVITY_NEW_TASK to be allowed to launch.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(Const.USER_ID, userId);
        context.startActivity(intent);
    }
}
