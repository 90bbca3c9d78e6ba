/*
 * Search screen for public accounts and article keywords: it shows a search bar and hosts a
 * PublicServiceSearchFragment that runs the searches. The search bar's listener drives the
 * fragment: the keyboard's search key resets it, starts a new search and hides the keyboard, while
 * the clear button resets it and brings the keyboard back. The fragment is looked up by tag before
 * one is added, so a recreated activity reuses the restored instance rather than adding a second
 * one.
 */
package cn.rongcloud.rce.kit.ui.chat.ps;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.rongcloud.BaseNoActionbarActivity;
import cn.rongcloud.rce.kit.R;
import cn.rongcloud.search.SearchBarListener;
import cn.rongcloud.search.SearchBarView;
import cn.rongcloud.util.Utils;
import cn.rongcloud.widget.NoDoubleClickListener;

public class PublicServiceSearchActivity extends BaseNoActionbarActivity implements NoDoubleClickListener {

    protected ImageView backImageView;
    protected SearchBarView searchBarView;
    protected TextView titleTextView;
    private SearchBarListener searchBarListener;
    /**
     * Assigned in createApp; the search bar callbacks call straight into it.
     */
    private PublicServiceSearchFragment fragment;

    @Override
    protected void createApp(Bundle savedInstanceState) {
        super.createApp(savedInstanceState);
        setContentView(R.layout.rce_activity_public_service_search);
        initStatusBarStyle(findViewById(R.id.lly_actionbar));
        backImageView = (ImageView) findViewById(R.id.iv_back);
        // The activity itself is the click listener; onNoDoubleClick handles the back button.
        backImageView.setOnClickListener(this);
        searchBarView = (SearchBarView) findViewById(R.id.search_bar);
        searchBarView.setVisibility(View.VISIBLE);
        searchBarView.setSearchHint("公众号名称/文章关键字");
        titleTextView = (TextView) findViewById(R.id.search_title);
        titleTextView.setText(R.string.rce_search);
        //监听软键盘搜索按钮的点击
        searchBarListener = new SearchBarListener() {
            @Override
            public void onSearchStart(String keyword) {

            }

            @Override
            public void onSoftSearchKeyClick(String keyword) {
                fragment.resetSearch();
                //开始新的搜索
                fragment.search(keyword, 1);
                closeKeyBoard();
            }

            @Override
            public void onClearButtonClick() {
                fragment.resetSearch();
                showKeyBoard();
            }
        };

        searchBarView.setSearchBarListener(searchBarListener);
        fragment = (PublicServiceSearchFragment) getSupportFragmentManager().findFragmentByTag("searchManagerFragment");
        if (fragment == null) {
            fragment = new PublicServiceSearchFragment();
            // commitAllowingStateLoss lets the add go through even after the activity's state has
            // been saved.
            getSupportFragmentManager().beginTransaction().add(cn.rongcloud.contact.R.id.container, fragment, "searchManagerFragment").commitAllowingStateLoss();
        }
        showKeyBoard();
    }


    /**
     * Focus is taken at once, but the keyboard is shown only 300 ms later through a Handler
     * posting to this thread.
     */
    private void showKeyBoard() {
        searchBarView.getEditText().requestFocus();
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Utils.showKeyBoard(PublicServiceSearchActivity.this, searchBarView.getEditText());
            }
        }, 300);
    }

    private void closeKeyBoard() {
        searchBarView.getEditText().clearFocus();
        Utils.closeKeyBoard(PublicServiceSearchActivity.this, getWindow().getDecorView());
    }

    /**
     * Back finishes the activity and plays the right-in and right-out animation pair.
     */
    @Override
    public void onNoDoubleClick(View v) {
        int id = v.getId();
        if (id == cn.rongcloud.contact.R.id.iv_back) {
            finish();
            overridePendingTransition(cn.rongcloud.common.R.anim.dialog_right_in, cn.rongcloud.common.R.anim.dialog_right_out);
        }
    }

    /**
     * Opens this screen with a plain Intent and no extras.
     */
    public static void startActivity(Context context) {
        Intent intent = new Intent(context, PublicServiceSearchActivity.class);
        context.startActivity(intent);
    }
}
