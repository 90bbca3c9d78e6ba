/*
 * Web page screen built on the base web activity: title and URL go in as intent extras, the action
 * bar option is hidden, and back closes the screen.
 */
package cn.rongcloud.rce.kit.ui;

import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;

import cn.rongcloud.BaseActivity;
import cn.rongcloud.rce.kit.RceWebBaseActivity;

public class RceWebActivity extends RceWebBaseActivity {
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back finishes the activity and consumes the event; every other key goes to the base
        // class.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onCreateActionBar(BaseActivity.ActionBar actionBar) {
        super.onCreateActionBar(actionBar);
        // Runs after the base setup, so the option ends up hidden.
        actionBar.setOptionVisible(View.GONE);
    }


    /**
     * Title and URL travel as intent extras under the keys title and url.
     */
    public static void startActivity(Context from, String title, String webUrl) {
        Intent intent = new Intent(from, RceWebActivity.class);
        intent.putExtra("title", title);
        intent.putExtra("url", webUrl);
        from.startActivity(intent);
    }
}
