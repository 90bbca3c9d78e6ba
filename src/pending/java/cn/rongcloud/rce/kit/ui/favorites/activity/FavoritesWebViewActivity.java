/*
 * Shows a favorited web link in the shared web view screen under its own action bar. The page
 * title becomes the bar title, and the option button offers to forward or remove the favorite. The
 * favorite arrives as a UIFavoritesInfo in the item_data extra; its message is what gets forwarded
 * and its uid is what gets deleted.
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
import io.rong.imkit.tools.RongWebviewActivity;
import io.rong.imkit.utilities.OptionsPopupDialog;

public class FavoritesWebViewActivity extends RongWebviewActivity implements RongWebviewActivity.OnTitleReceivedListener {

    private TextView titleView;
    private UIFavoritesInfo uiFavoritesInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        uiFavoritesInfo = getIntent().getParcelableExtra("item_data");
    }

    @Override
    protected void onCreateActionbar(RongBaseActivity.ActionBar actionBar) {
        // Replaces the default bar with the favorites layout and registers this activity as the
        // title listener, which gives onTitleReceived a titleView to write to.
        View actionBarContainer = actionBar.setActionBar(R.layout.rce_action_bar_favorites);
        titleView = (TextView) actionBarContainer.findViewById(R.id.rce_tv_nav_title);
        View back = actionBarContainer.findViewById(R.id.rce_imgbtn_nav_back);
        View option = actionBarContainer.findViewById(R.id.rce_imgbtn_nav_option);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        option.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDialog();
            }
        });
        setOnTitleReceivedListener(this);
    }

    /**
     * Index 0 forwards the stored message as a single forward. Index 1 deletes the favorite
     * through FavoritesTask, and when the callback reports true on the UI thread it shows a toast,
     * posts a FavoritesSingleDeleteEvent carrying the uid for EventBus subscribers, and closes.
     */
    public void showDialog() {
        OptionsPopupDialog.newInstance(this, new String[]{getResources().getString(R.string.rce_transfer_picture), getResources().getString(R.string.rce_remove)}).setOptionsPopupDialogListener(new OptionsPopupDialog.OnOptionsItemClickedListener() {
            @Override
            public void onOptionsItemClicked(int which) {
                if (which == 0) {
                    Intent intent =  new Intent(FavoritesWebViewActivity.this, ForwardActivity.class);
                    intent.putExtra(ForwardConst.SINGLE_FORWARD, true);
                    intent.putExtra(ForwardConst.FORWARD_MESSAGE, uiFavoritesInfo.getMessage());
                    startActivity(intent);
                } else if(which == 1) {
                    FavoritesTask.getInstance().deleteSingleFavorite(uiFavoritesInfo.getFavoritesInfo().getUid(), new BooleanResultCallback() {
                        @Override
                        public void onTrueOnUiThread() {
                            Toast.makeText(FavoritesWebViewActivity.this, R.string.rce_delete_success, Toast.LENGTH_SHORT).show();
                            EventBus.getDefault().post(new FavoritesEvent.FavoritesSingleDeleteEvent(uiFavoritesInfo.getFavoritesInfo().getUid()));
                            finish();
                        }
                    });
                }
            }
        }).show();
    }

    @Override
    public void onTitleReceived(String title) {
        // Fills the action bar title with the page title reported by the web view.
        titleView.setText(title);
    }

}
