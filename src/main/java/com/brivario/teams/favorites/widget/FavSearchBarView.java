/*
 * Search bar that turns typing in its EditText into delayed search callbacks on a
 * SearchBarListener. Each text change swaps the search icon and shows the clear button only while
 * the text is non-empty. After each change, any pending search is cancelled and a search for the
 * trimmed text is posted 500 ms later, so only the last edit in a burst reaches onSearchStart. The
 * clear button sets a flag before emptying the field, so the resulting empty text reports
 * onClearButtonClick once. The IME search key and taps on the bar report onSoftSearchKeyClick.
 */
package com.brivario.teams.favorites.widget;

import android.content.Context;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.rongcloud.search.SearchBarListener;

import com.brivario.teams.R;

/**
 * 搜索栏View
 *
 */

public class FavSearchBarView extends RelativeLayout {
    private ImageView searchIV;
    private View clearBtn;
    private EditText editSearch;
    private SearchBarListener listener;
    /**
     * Bound to the looper of the thread that constructs the view; used only to delay and cancel
     * searches.
     */
    private Handler handler;
    /**
     * Set by clearSearchContent so that the next empty-text change is reported as a clear; reset
     * once it has been reported.
     */
    private boolean searchContentCleared;

    public FavSearchBarView(final Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context, R.layout.rce_view_search_bar, this);
        searchIV = findViewById(R.id.iv_icon);
        editSearch = findViewById(R.id.et_search);
        handler = new Handler();


        editSearch.addTextChangedListener(new TextWatcher() {
            // Last posted search, kept so that a newer edit can cancel it before it runs.
            Runnable searchRunnable = null;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {


                if (!TextUtils.isEmpty(s.toString())) {
                    searchIV.setImageDrawable(getResources().getDrawable(R.mipmap.rce_ic_search_focused));
                    clearBtn.setVisibility(VISIBLE);
                } else {
                    searchIV.setImageDrawable(getResources().getDrawable(R.drawable.rce_ic_search));
                    clearBtn.setVisibility(GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // With no listener nothing is posted or reported, and a pending clear flag stays
                // set.
                if (listener == null) {
                    return;
                }
                if (searchRunnable != null) {
                    handler.removeCallbacks(searchRunnable);
                }
                // Reads the field again rather than using s, and trims it, so text made only of
                // spaces counts as empty.
                final String keywords = editSearch.getText().toString().trim();


                if (!TextUtils.isEmpty(keywords)) {

                    searchRunnable = new Runnable() {
                        @Override
                        public void run() {
                            listener.onSearchStart(keywords);
                        }
                    };
                    // Example: typing "abc" quickly posts and then cancels the runnables for "a"
                    // and "ab"; only "abc" reaches onSearchStart, 500 ms after the last key.
                    handler.postDelayed(searchRunnable, 500);
                } else if (searchContentCleared) {
                    listener.onClearButtonClick();
                    searchContentCleared = false;
                }
            }
        });

        editSearch.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
            }
        });

        editSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                // Reports the raw, untrimmed text; returning false lets the editor also run its
                // default handling of the action.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    if (listener != null) {
                        listener.onSoftSearchKeyClick(v.getText().toString());
                    }
                }
                return false;
            }
        });

        // The text watcher above dereferences clearBtn, so the text must not change before this
        // assignment.
        clearBtn = findViewById(R.id.iv_clear);

        clearBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                clearSearchContent();
                searchIV.setImageDrawable(getResources().getDrawable(R.drawable.rce_ic_search));
            }
        });
        this.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap on the bar forces the keyboard open and reports an empty search-key click,
                // but only when a listener is set.
                if (listener == null) {
                    return;
                }
                //弹出输入法
                InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(editSearch, InputMethodManager.SHOW_FORCED);
                listener.onSoftSearchKeyClick("");
            }
        });
    }

    /**
     * True only for exactly empty text; unlike the search path it does not trim, so spaces count
     * as content.
     */
    boolean isSearchTextEmpty() {
        return editSearch.getText().toString().equals("");
    }


    /**
     * 设置搜索栏监听器
     *
     * @param listener
     */
    public void setSearchBarListener(SearchBarListener listener) {
        this.listener = listener;
    }

    /**
     * 清空搜索框内容
     */
    public void clearSearchContent() {
        // The flag must be set before setText, because setText calls afterTextChanged
        // synchronously and that callback consumes the flag.
        searchContentCleared = true;
        editSearch.setText("");

    }

    public void setSearchHint(String hint) {
        editSearch.setHint(hint);
    }

    /**
     * Setting text also fires the watcher, so a non-empty string schedules a search 500 ms later
     * when a listener is set, with the cursor moved to the end. For null or empty input the text
     * is left unchanged and only the clear button is hidden.
     */
    void setSearchText(String string) {
        if (!TextUtils.isEmpty(string)) {
            editSearch.setText(string);
            editSearch.setSelection(string.length());
            searchIV.setImageDrawable(getResources().getDrawable(R.mipmap.rce_ic_search_focused));
            clearBtn.setVisibility(VISIBLE);
        } else {
            clearBtn.setVisibility(GONE);
        }
    }

    public EditText getEditText() {
        return editSearch;
    }
}
