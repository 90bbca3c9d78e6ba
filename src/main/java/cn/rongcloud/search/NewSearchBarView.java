/*
 * Compound search bar that inflates a text field, a search icon and a clear button, and reports
 * what the user does to one SearchBarListener. A TextWatcher on the field drives most of it: it
 * shows or hides the clear button, turns typing into delayed onSearchStart calls on the shared
 * handler, and reports clearing through onClearButtonClick. The searchContentCleared flag links
 * clearSearchContent with the watcher, so a clear from code and a manual deletion each give one
 * clear callback. Losing focus stores the trimmed text as search history, and the keyboard's
 * search key sends it through onSoftSearchKeyClick.
 */
package cn.rongcloud.search;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.rongcloud.contact.R;

import com.xuexiang.xui.utils.KeyboardUtils;

import io.rong.imkit.rcelib.CacheTask;

/**
 * @description: 搜索头
 **/
public class NewSearchBarView extends RelativeLayout {

    private EditText editSearch;
    private View clearBtn;
    private ImageView searchIV;
    private SearchBarListener listener;
    private Handler handler;
    /**
     * 内容被清空
     */
    private boolean searchContentCleared;

    public NewSearchBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context, R.layout.rce_view_new_search_bar, this);
        searchIV = (ImageView) findViewById(R.id.iv_icon);
        editSearch = (EditText) findViewById(R.id.et_search);
        // Created without a looper, so it posts to the looper of the thread that builds the view,
        // normally the main one. The watcher uses it to delay and cancel searches.
        handler = new Handler();
        editSearch.addTextChangedListener(new TextWatcher() {
            Runnable searchRunnable = null;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Checks the raw text, not the trimmed text, so a lone space shows the clear
                // button even though afterTextChanged will not search for it.
                if (!TextUtils.isEmpty(s.toString())) {
                    searchIV.setImageDrawable(getResources().getDrawable(R.drawable.rce_ic_search));
                    clearBtn.setVisibility(VISIBLE);
                } else {
                    searchIV.setImageDrawable(getResources().getDrawable(R.drawable.rce_ic_search));
                    clearBtn.setVisibility(GONE);
                    // A manual deletion of the last character leaves the flag false and is
                    // reported here. After clearSearchContent the flag is true, so this call is
                    // skipped and afterTextChanged reports it instead.
                    if (listener != null && !searchContentCleared) {
                        listener.onClearButtonClick();
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Removing the pending search first means any change drops it, including one that
                // empties the field: deleting "a" within 800 ms of typing it cancels the search
                // for "a".
                if (searchRunnable != null) {
                    handler.removeCallbacks(searchRunnable);
                }
                if (listener != null) {
                    final String keywords = editSearch.getText().toString().trim();
                    if (!TextUtils.isEmpty(keywords)) {
                        searchRunnable = new Runnable() {
                            public void run() {
                                listener.onSearchStart(keywords);
                            }
                        };
                        // Each non-empty change replaces any pending onSearchStart with one 800 ms
                        // later, with the text captured at that change. Typing "ab" quickly posts
                        // only the call for "ab".
                        handler.postDelayed(searchRunnable, 800);
                    } else if (searchContentCleared) {
                        // Resetting the flag lets a later manual deletion be reported by
                        // onTextChanged again. If no listener is set during the clear, the flag
                        // stays true until the next clear.
                        listener.onClearButtonClick();
                        searchContentCleared = false;
                    }
                }
            }
        });
        // Returning false from onCreateActionMode stops the selection action mode from starting,
        // so a long-press selection shows no cut, copy or paste menu.
        editSearch.setCustomSelectionActionModeCallback(new ActionMode.Callback() {
            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                return false;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                return false;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {

            }
        });
        editSearch.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    KeyboardUtils.showSoftInput(editSearch);
                } else {
                    //失去焦点，取消长按的状态
                    editSearch.cancelLongPress();
                    // The trimmed text is passed to CacheTask's search history only when it is not
                    // blank.
                    String text = editSearch.getText().toString().trim();
                    if (!TextUtils.isEmpty(text)) {
                        CacheTask.getInstance().saveToSearchHistoryDb(text);
                    }
                }
            }
        });

        editSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    if (listener != null) {
                        String text = editSearch.getText().toString().trim();
                        listener.onSoftSearchKeyClick(text);
                    }
                }
                // Returning false leaves the action unconsumed, so the editor's default handling
                // still runs after the listener has been told.
                return false;
            }
        });

        clearBtn = findViewById(R.id.iv_clear);
        clearBtn.setOnClickListener(v -> {
            clearSearchContent();
            searchIV.setImageDrawable(getResources().getDrawable(R.drawable.rce_ic_search));
        });

    }

    /**
     * Compares the untrimmed text with "", so input made only of spaces counts as non-empty here,
     * unlike the trimmed checks in the listeners.
     */
    boolean isSearchTextEmpty() {
        return editSearch.getText().toString().equals("");
    }

    public void setSearchBarListener(SearchBarListener searchBarListener) {
        this.listener = searchBarListener;
    }

    public void clearSearchContent() {
        // The flag must be set before setText, because setText runs the watcher at once and the
        // watcher reads the flag to decide where the clear is reported.
        searchContentCleared = true;
        editSearch.setText("");
    }

    public void setSearchHint(String hint) {
        editSearch.setHint(hint);
    }

    void setSearchText(String text) {
        // An empty argument only hides the clear button and leaves the current text in place.
        // Non-empty text goes through the watcher like typing, so a set listener gets
        // onSearchStart 800 ms later.
        if (TextUtils.isEmpty(text)) {
            clearBtn.setVisibility(GONE);
        } else {
            editSearch.setText(text);
            editSearch.setSelection(text.length());
            searchIV.setImageDrawable(getResources().getDrawable(R.drawable.rce_ic_search));
            clearBtn.setVisibility(VISIBLE);
        }
    }

    public EditText getEditText() {
        return editSearch;
    }

    /**
     * 内容高亮以及显示光标
     */
    public void setSearchBarViewContentHighLight() {
        if (editSearch != null && !TextUtils.isEmpty(editSearch.getText())) {

            /**
             * 延迟100ms在主线程中恢复editSearch的编辑状态，并选中高亮全部内容。
             */
            Handler handler = new Handler(Looper.getMainLooper());
            // Uses its own main-looper Handler, so removeCallbacks in the watcher never cancels
            // this action. The text check above runs only once, so this action still runs if the
            // field is emptied within the 100 ms.
            handler.postDelayed(() -> {
                // 关闭长按复制状态
                editSearch.cancelLongPress();

                //开启输入框编辑状态
                editSearch.setEnabled(true);
                editSearch.setFocusable(true);
                editSearch.setFocusableInTouchMode(true);

                //编辑状态下，默认获取焦点并选中所有文本内容
                editSearch.requestFocus();
                editSearch.selectAll();

                //获取焦点后，选中文本内容，使所有文本内容呈蓝色高亮显示状态并弹出复制按钮状态
                editSearch.performLongClick();

            }, 100);
        }
    }
}
