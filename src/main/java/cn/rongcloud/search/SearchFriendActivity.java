/*
 * Contact search screen that puts a SearchBarView above a SearchFriendsFragment and passes the
 * bar's events to that fragment. Only the keyboard's search key starts a search. Clearing resets
 * the fragment and reopens the keyboard.
 */
package cn.rongcloud.search;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import cn.rongcloud.BaseNoActionbarActivity;
import cn.rongcloud.contact.R;
import cn.rongcloud.util.Utils;
import cn.rongcloud.widget.NoDoubleClickListener;

/**
 * 搜索联系人
 */
public class SearchFriendActivity extends BaseNoActionbarActivity implements NoDoubleClickListener {

    protected SearchBarView searchBarView;

    protected View backImageView;

    protected TextView titleTextView;
    private SearchFriendsFragment fragment;

    @Override
    protected void createApp(Bundle savedInstanceState) {
        super.createApp(savedInstanceState);
        setContentView(R.layout.rce_contact_searchx_activity_module_search);

        backImageView = findViewById(R.id.iv_back);
        backImageView.setOnClickListener(this);

        searchBarView = (SearchBarView) findViewById(R.id.search_bar);
        searchBarView.setVisibility(View.VISIBLE);

        titleTextView = (TextView) findViewById(R.id.search_title);
        titleTextView.setText(R.string.rce_search);

        SearchBarListener searchBarListener = new SearchBarListener() {
            @Override
            public void onSoftSearchKeyClick(String text) {
                // Shows the fragment in case it was hidden, runs doSearch with the trimmed text,
                // then closes the keyboard. Clearing focus makes the bar save that text to search
                // history.
                getSupportFragmentManager().beginTransaction().show(fragment).commitAllowingStateLoss();
                fragment.doSearch(text);
                closeKeyBoard();
            }

            @Override
            public void onClearButtonClick() {
                fragment.onClearButtonClick();
                showKeyBoard();
            }

            @Override
            public void onSearchStart(String keywords) {
            }
        };
        searchBarView.setSearchBarListener(searchBarListener);
        // The listener reads the fragment field when a callback fires, not when the listener is
        // created.
        fragment = new SearchFriendsFragment();
        searchBarView.getEditText().setHint(getString(R.string.rce_hint_search_friends));
        getSupportFragmentManager().beginTransaction().add(R.id.container, fragment, "moduleSearchResultFragment").commitAllowingStateLoss();

        showKeyBoard();
    }


    private void showKeyBoard(){
        // Focus is requested at once, and the keyboard is shown 300 ms later through Utils. The
        // bar's own focus listener also asks for the soft keyboard when focus arrives.
        searchBarView.getEditText().requestFocus();
        (new Handler()).postDelayed(new Runnable() {
            public void run() {
                Utils.showKeyBoard(SearchFriendActivity.this, searchBarView.getEditText());
            }
        }, 300);
    }
    private void closeKeyBoard(){
        // Clearing focus runs the bar's focus-loss handler, which records non-blank text as
        // history before the keyboard is hidden.
        searchBarView.getEditText().clearFocus();
        Utils.closeKeyBoard(SearchFriendActivity.this, getWindow().getDecorView());
    }

    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onNoDoubleClick(View v) {
        // Back-icon clicks arrive here from the listener set in createApp. The keyboard is closed
        // before finish.
        if (v.getId() == R.id.iv_back) {
            Utils.closeKeyBoard(SearchFriendActivity.this, searchBarView.getEditText());
            finish();
        }
    }

}
