/*
 * Location preview for a favorited location message. It reuses the 3D map preview and adds a
 * favorites action bar with back and options buttons. The favorite is read from the "item_data"
 * extra. The options dialog either forwards its message or deletes it by uid. A successful delete
 * posts a FavoritesSingleDeleteEvent and closes the screen.
 */
package com.brivario.teams.favorites.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import cn.rongcloud.BaseActivity;
import cn.rongcloud.widget.NoDoubleClickListener;

import com.brivario.teams.R;
import com.brivario.teams.favorites.FavoritesEvent;
import com.brivario.teams.favorites.UIFavoritesInfo;

import io.rong.imkit.feature.location.AMapPreviewActivity3D;
import io.rong.imkit.rcelib.BooleanResultCallback;
import io.rong.imkit.rcelib.FavoritesTask;
import io.rong.imkit.utils.RouteUtils;
import io.rong.imkit.widget.dialog.OptionsPopupDialog;

import org.greenrobot.eventbus.EventBus;

public class FavoritesAMapPreviewActivity extends AMapPreviewActivity3D {
    private UIFavoritesInfo uiFavoritesInfo;

    @Override
    protected void createApp(Bundle savedInstanceState) {
        super.createApp(savedInstanceState);
        // The layout is set after super.createApp has run. The action bar code below then looks up
        // its views in the custom layout installed by setActionBar.
        setContentView(R.layout.rc_location_preview_activity_3d);
        // This may be null if the launcher left out the extra, but showDialog dereferences it
        // without a check, so callers must supply "item_data".
        uiFavoritesInfo = getIntent().getParcelableExtra("item_data");
    }

    @Override
    public void onCreateActionBar(BaseActivity.ActionBar actionBar) {
        super.onCreateActionBar(actionBar);
        // Replaces the inherited action bar with the favorites layout. Back and options are then
        // bound to views inside that layout.
        View actionBarView = actionBar.setActionBar(R.layout.rce_action_bar_favorites);
        TextView title = actionBarView.findViewById(R.id.rce_tv_nav_title);
        title.setText(R.string.rc_ext_plugin_location);

        actionBarView.findViewById(R.id.rce_imgbtn_nav_back).setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View view) {
                finish();
            }
        });

        actionBarView.findViewById(R.id.rce_imgbtn_nav_option).setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View view) {
                showDialog();
            }
        });
    }

    public void showDialog() {
        String forward = getResources().getString(R.string.favorites_forward);
        String delete = getResources().getString(R.string.favorites_delete);
        OptionsPopupDialog.newInstance(this, new String[]{forward, delete}).setOptionsPopupDialogListener(new OptionsPopupDialog.OnOptionsItemClickedListener() {
            @Override
            public void onOptionsItemClicked(int which) {
                // The index follows the order of the option array: 0 is forward and 1 is delete.
                if (which == 0) {
                    RouteUtils.routeToForwardActivity(FavoritesAMapPreviewActivity.this, uiFavoritesInfo.getMessage(), true, false);
                } else if (which == 1) {
                    FavoritesTask.getInstance().deleteSingleFavorite(uiFavoritesInfo.getFavoritesInfo().getUid(), new BooleanResultCallback() {
                        @Override
                        public void onTrueOnUiThread() {
                            Toast.makeText(FavoritesAMapPreviewActivity.this, R.string.favorites_delete_success, Toast.LENGTH_SHORT).show();
                            // Posting the deleted uid lets FavoritesDetailActivity close itself
                            // when it shows the same favorite. This activity then finishes as
                            // well.
                            EventBus.getDefault().post(new FavoritesEvent.FavoritesSingleDeleteEvent(uiFavoritesInfo.getFavoritesInfo().getUid()));
                            finish();
                        }
                    });
                }
            }
        }).show();
    }
}
