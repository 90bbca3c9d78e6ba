/*
 * Shows a favorited location on the map preview inherited from AMapPreviewActivity, with a
 * favorites-styled action bar. The favorite arrives as the "item_data" Parcelable extra and is
 * kept in uiFavoritesInfo, which both menu options read. The option button opens a two-item menu
 * that either forwards the stored message as a single forward or deletes the favorite by uid. A
 * successful delete shows a toast, posts a FavoritesSingleDeleteEvent so listeners such as
 * FavoritesDetailActivity can close, and finishes this screen.
 */
package cn.rongcloud.rce.kit.ui.favorites.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.ui.favorites.FavoritesEvent;
import cn.rongcloud.rce.kit.ui.favorites.UIFavoritesInfo;
import cn.rongcloud.rce.kit.ui.forward.ForwardActivity;
import cn.rongcloud.rce.kit.ui.forward.ForwardConst;
import io.rong.imkit.rcelib.BooleanResultCallback;
import io.rong.imkit.rcelib.FavoritesTask;
import io.rong.eventbus.EventBus;
import io.rong.imkit.RongBaseActivity;
import io.rong.imkit.plugin.location.AMapPreviewActivity;
import io.rong.imkit.utilities.OptionsPopupDialog;

/**
 * 收藏高德地图预览界面
 */
public class FavoritesAMapPreviewActivity extends AMapPreviewActivity {

    /**
     * Set once in onCreate from the intent and read only in showDialog, so the menu relies on the
     * launcher supplying "item_data".
     */
    private UIFavoritesInfo uiFavoritesInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rc_location_preview_activity);

        uiFavoritesInfo = getIntent().getParcelableExtra("item_data");
    }

    @Override
    protected void onCreateActionbar(final RongBaseActivity.ActionBar actionBar) {
        // Replaces the default bar with a custom layout; the title, back and option views are
        // looked up inside that returned view.
        final View customView = actionBar.setActionBar(R.layout.rce_action_bar_favorites);
        TextView textView = (TextView) customView.findViewById(R.id.rce_tv_nav_title);
        textView.setText(R.string.rc_plugin_location);

        View navLeftBtn = customView.findViewById(R.id.rce_imgbtn_nav_back);
        navLeftBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        View navRightBtn = customView.findViewById(R.id.rce_imgbtn_nav_option);
        navRightBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDialog();
            }
        });
    }

    /**
     * The order of itemNames must match the which checks below: index 0 forwards, index 1 deletes.
     */
    public void showDialog() {
        String[] itemNames = new String[]{
                getResources().getString(R.string.rce_transfer_picture),
                getResources().getString(R.string.rce_remove)
        };

        OptionsPopupDialog.newInstance(this, itemNames)
                .setOptionsPopupDialogListener(new OptionsPopupDialog.OnOptionsItemClickedListener() {
                    @Override
                    public void onOptionsItemClicked(int which) {
                        if (which == 0) {
                            // SINGLE_FORWARD true pairs with FORWARD_MESSAGE holding one Message,
                            // unlike the list form used by the multi-select forward action.
                            Intent intent = new Intent(FavoritesAMapPreviewActivity.this, ForwardActivity.class);
                            intent.putExtra(ForwardConst.SINGLE_FORWARD, true);
                            intent.putExtra(ForwardConst.FORWARD_MESSAGE, uiFavoritesInfo.getMessage());
                            startActivity(intent);
                        } else if (which == 1) {
                            // Only onTrueOnUiThread is overridden here, so nothing in this screen
                            // reacts to a failed delete and it stays open.
                            FavoritesTask.getInstance().deleteSingleFavorite(uiFavoritesInfo.getFavoritesInfo().getUid(), new BooleanResultCallback() {
                                @Override
                                public void onTrueOnUiThread() {
                                    Toast.makeText(FavoritesAMapPreviewActivity.this, R.string.rce_delete_success, Toast.LENGTH_SHORT).show();
                                    // The event carries the deleted uid so each listener can
                                    // compare it with the favorite it shows.
                                    FavoritesEvent.FavoritesSingleDeleteEvent event = new FavoritesEvent.FavoritesSingleDeleteEvent(uiFavoritesInfo.getFavoritesInfo().getUid());
                                    EventBus.getDefault().post(event);
                                    finish();
                                }
                            });
                        }
                    }
                })
                .show();
    }
}
