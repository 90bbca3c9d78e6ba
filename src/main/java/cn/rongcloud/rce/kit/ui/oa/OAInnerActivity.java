package cn.rongcloud.rce.kit.ui.oa;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.FrameLayout;

import cn.rongcloud.BaseActivity;
import cn.rongcloud.rce.kit.R;

/**
 * The OA ("inner business") page of the workbench on a screen of its own, under a title bar with
 * a back button: the OA web page (OAFragment.OA_URL) in an OAFragment.
 */
public class OAInnerActivity extends BaseActivity {

    public static void startActivity(Context context) {
        Intent intent = new Intent(context, OAInnerActivity.class);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected void createApp(Bundle savedInstanceState) {
        super.createApp(savedInstanceState);
        FrameLayout container = new FrameLayout(this);
        container.setId(R.id.container);
        setContentView(container);
        if (savedInstanceState == null) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.container, OAFragment.newInstance(OAFragment.OA_URL, getString(R.string.rce_oa_inner_title)))
                    .commit();
        }
    }

    @Override
    public void onCreateActionBar(ActionBar actionBar) {
        super.onCreateActionBar(actionBar);
        actionBar.setTitle(R.string.rce_oa_inner_title);
    }
}
