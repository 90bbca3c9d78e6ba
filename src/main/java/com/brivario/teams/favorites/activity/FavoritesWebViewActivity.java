/*
 * Shows a favorited web item in the base web view screen and adds favorite-specific actions.
 * createApp reads the UIFavoritesInfo extra, points the title bar's right icon at an options
 * dialog, and registers itself to receive page titles. From the dialog, the user can forward the
 * item's message or delete the favorite; a delete broadcasts an event and closes the screen.
 */
package com.brivario.teams.favorites.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.brivario.teams.R;
import com.brivario.teams.favorites.FavoritesEvent;
import com.brivario.teams.favorites.UIFavoritesInfo;

import io.rong.imkit.activity.RongWebviewActivity;
import io.rong.imkit.rcelib.BooleanResultCallback;
import io.rong.imkit.rcelib.FavoritesTask;
import io.rong.imkit.utils.RouteUtils;
import io.rong.imkit.widget.TitleBar;
import io.rong.imkit.widget.dialog.OptionsPopupDialog;

import org.greenrobot.eventbus.EventBus;

public class FavoritesWebViewActivity  extends RongWebviewActivity implements RongWebviewActivity.OnTitleReceivedListener{
    private UIFavoritesInfo uiFavoritesInfo;

    @Override
    protected void createApp(Bundle savedInstanceState) {
        super.createApp(savedInstanceState);
        // The "item_data" extra must be present, since both dialog actions dereference it.
        uiFavoritesInfo = getIntent().getParcelableExtra("item_data");
        mTitleBar.setOnRightIconClickListener(new TitleBar.OnRightIconClickListener() {
            @Override
            public void onRightIconClick(View v) {
                showDialog();
            }
        });
        setOnTitleReceivedListener(this);
    }



    /**
     * Click indices follow the label array: 0 forwards and 1 deletes.
     */
    public void showDialog(){
        OptionsPopupDialog.newInstance(FavoritesWebViewActivity.this,
                new String[]{getResources().getString(R.string.favorites_forward),
                getResources().getString(R.string.favorites_delete)})
                .setOptionsPopupDialogListener(new OptionsPopupDialog.OnOptionsItemClickedListener() {
                    @Override
                    public void onOptionsItemClicked(int which) {
                        if (which == 0) {
                            RouteUtils.routeToForwardActivity(FavoritesWebViewActivity.this,
                                    uiFavoritesInfo.getMessage(), true, false);
                        } else if (which == 1) {
                            // Deletes by the favorite's uid. Only the true outcome is handled: a
                            // toast, a single-delete event with the same uid for other listeners,
                            // then finish. A false result does nothing here.
                            FavoritesTask.getInstance().deleteSingleFavorite(uiFavoritesInfo.getFavoritesInfo().getUid(), new BooleanResultCallback(){
                                @Override
                                public void onTrueOnUiThread() {
                                    Toast.makeText(FavoritesWebViewActivity.this, R.string.favorites_delete_success,Toast.LENGTH_SHORT).show();
                                    EventBus.getDefault().post(new FavoritesEvent.FavoritesSingleDeleteEvent(uiFavoritesInfo.getFavoritesInfo().getUid()));
                                    finish();
                                }
                            });
                        }
                    }
                })
                .show();
    }
    @Override
    public void onTitleReceived(String title) {
        // The title bar shows each page title as the web view reports it.
        mTitleBar.setTitle(title);
    }
}
