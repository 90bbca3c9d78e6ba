/*
 * Hosts a search bar above a PublicServiceSearchFragment and forwards the bar's events to it. A
 * soft-keyboard search resets the fragment and then starts a search with the typed key; the clear
 * button resets the fragment and reopens the keyboard. The activity itself is the click listener
 * for the close button.
 */
package cn.rongcloud.rce.kit.ui.chat.publicService;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import cn.rongcloud.BaseNoActionbarActivity;
import cn.rongcloud.common.IconBackgroundView;
import cn.rongcloud.rce.kit.R;
import cn.rongcloud.search.SearchBarListener;
import cn.rongcloud.search.SearchBarView;
import cn.rongcloud.util.Utils;
import cn.rongcloud.widget.NoDoubleClickListener;

public class PublicServiceSearchActivity extends BaseNoActionbarActivity implements NoDoubleClickListener {
    protected IconBackgroundView backImageView;
    protected SearchBarView searchBarView;
    private SearchBarListener searchBarListener;
    /**
     * Assigned later in createApp than the listener that uses it. The listener only reads it on
     * user input, after createApp has finished.
     */
    private PublicServiceSearchFragment fragment;

    @Override
    protected void createApp(Bundle savedInstanceState) {
        super.createApp(savedInstanceState);
        setContentView(R.layout.rce_activity_public_service_search);
        initStatusBarStyle(findViewById(R.id.lly_actionbar));
        backImageView = findViewById(R.id.ibtn_close_action);
        backImageView.setOnClickListener(this);
        searchBarView = findViewById(R.id.search_bar);
        searchBarView.setVisibility(View.VISIBLE);
        searchBarView.setSearchHint("公众号名称/文章关键字");
        searchBarListener = new SearchBarListener() {
            @Override public void onSearchStart(String key) {

            }

            @Override public void onSoftSearchKeyClick(String key) {
                // Resetting first returns the fragment to page 1 with an empty list and a new
                // generation, so late replies for an earlier key are dropped.
                fragment.resetSearch();
                fragment.startSearch(key);
                closeKeyBoard();
            }

            @Override public void onClearButtonClick() {
                fragment.resetSearch();
                showKeyBoard();
            }
        };
        searchBarView.setSearchBarListener(searchBarListener);
        // Looking the fragment up by tag lets a recreated activity reuse the restored fragment
        // instead of adding a second one into the container.
        fragment = (PublicServiceSearchFragment) getSupportFragmentManager().findFragmentByTag("searchManagerFragment");
        if (fragment == null) {
            fragment = new PublicServiceSearchFragment();
            // commitAllowingStateLoss lets the add go through even when the activity state has
            // already been saved, at the cost of the transaction possibly being lost on restore.
            getSupportFragmentManager().beginTransaction().add(cn.rongcloud.contact.R.id.container, fragment, "searchManagerFragment")
                .commitAllowingStateLoss();
        }
        showKeyBoard();

    }

    /**
     * Focus is requested at once, but the keyboard is only shown 300 ms later through a Handler on
     * the calling thread's looper.
     */
    private void showKeyBoard() {
        searchBarView.getEditText().requestFocus();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                //延迟弹出软键盘
                Utils.showKeyBoard(PublicServiceSearchActivity.this, searchBarView.getEditText());
            }
        }, 300L);
    }

    private void closeKeyBoard() {
        searchBarView.getEditText().clearFocus();
        Utils.closeKeyBoard(this, getWindow().getDecorView());
    }

    @Override
    public void onNoDoubleClick(View v) {
        // Only the close button is handled; clicks from any other view with this listener are
        // ignored.
        int i = v.getId();
        if (i == R.id.ibtn_close_action) {
            finish();
            overridePendingTransition(cn.rongcloud.common.R.anim.dialog_right_in, cn.rongcloud.common.R.anim.dialog_right_out);

        }
    }

    /**
     * Starts the search screen with no extras; the activity reads none.
     */
    public static void startActivity(Context context) {
        context.startActivity(new Intent(context, PublicServiceSearchActivity.class));
    }
}
