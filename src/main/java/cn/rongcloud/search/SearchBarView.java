/*
 * Search bar view that inflates its own layout and sends field events to a SearchBarListener. The
 * text watcher shows the clear button while there is text, delays each non-empty keyword by 800 ms
 * before onSearchStart, and reports emptying through onClearButtonClick. The searchContentCleared
 * flag, set by clearSearchContent and reset in afterTextChanged, decides which watcher step
 * reports a clear. A focus change either opens the soft keyboard or saves the trimmed text to
 * search history, and the keyboard's search action calls onSoftSearchKeyClick.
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
import cn.rongcloud.utils.KeyboardUtils;

import io.rong.imkit.rcelib.CacheTask;

public class SearchBarView extends RelativeLayout {

    private EditText editSearch;
    private View clearBtn;
    private ImageView searchIV;
    private SearchBarListener listener;
    private Handler handler;
    /**
     * 内容被清空
     */
    private boolean searchContentCleared;

    public SearchBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context, R.layout.rce_view_search_bar, this);
        searchIV = (ImageView) findViewById(R.id.iv_icon);
        editSearch = (EditText) findViewById(R.id.et_search);
        // Bound to the constructing thread's looper, normally the main one. It holds the pending
        // debounced search so that later edits can cancel it.
        handler = new Handler();
        // Assigned before the watcher is registered, so every watcher callback finds the button
        // already set.
        clearBtn = findViewById(R.id.iv_clear);
        editSearch.addTextChangedListener(new TextWatcher() {
            Runnable searchRunnable = null;
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Uses the untrimmed text: "  " makes the clear button visible, but
                // afterTextChanged trims it to empty and starts no search.
                if (!TextUtils.isEmpty(s.toString())) {
                    searchIV.setImageDrawable(getResources().getDrawable(R.drawable.rce_ic_search));
                    clearBtn.setVisibility(VISIBLE);
                    clearBtn.setVisibility(VISIBLE);

                } else {
                    searchIV.setImageDrawable(getResources().getDrawable(R.drawable.rce_ic_search));
                    clearBtn.setVisibility(GONE);
                    clearBtn.setVisibility(GONE);
                    // Only a manual deletion reaches the callback here. A clear started by
                    // clearSearchContent has set the flag, so afterTextChanged sends that callback
                    // once instead.
                    if (listener != null && !searchContentCleared) {
                        listener.onClearButtonClick();
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every edit cancels the waiting search before deciding anything. Emptying the
                // field within 800 ms of the last keystroke therefore leaves no search pending,
                // and nulling the field avoids removing the same runnable twice.
                if (searchRunnable != null) {
                    handler.removeCallbacks(searchRunnable);
                    searchRunnable = null;
                }
                if (listener != null) {
                    final String keywords = editSearch.getText().toString().trim();
                    if (!TextUtils.isEmpty(keywords)) {
                        searchRunnable = new Runnable() {
                            public void run() {
                                listener.onSearchStart(keywords);
                            }
                        };
                        // Every non-empty change replaces any pending search and schedules
                        // onSearchStart 800 ms later with the text of that moment.
                        handler.postDelayed(searchRunnable, 800);
                    }else if (searchContentCleared){
                        // Reached only after clearSearchContent. Clearing the flag makes a later
                        // manual deletion be reported by onTextChanged again. With no listener
                        // set, the flag is not reset.
                        listener.onClearButtonClick();
                        searchContentCleared = false;
                    }
                }
            }
        });
       // onCreateActionMode returns false, so the text-selection action mode never starts and no
       // cut, copy or paste bar appears.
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
                }else{
                    //失去焦点，取消长按的状态
                    editSearch.cancelLongPress();
                    // Only text that is not blank after trimming goes to CacheTask's search
                    // history.
                    String text = editSearch.getText().toString().trim();
                    if (!TextUtils.isEmpty(text)){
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
                // Not consuming the action lets the editor's default behaviour for the search key
                // continue after the listener call.
                return false;
            }
        });

        clearBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                clearSearchContent();
                searchIV.setImageDrawable(getResources().getDrawable(R.drawable.rce_ic_search));
            }
        });

    }

    boolean isSearchTextEmpty(){
        // Exact comparison with "" and no trim, so whitespace counts as content here while the
        // listeners treat it as empty.
        return editSearch.getText().toString().equals("");
    }

    public void setSearchBarListener(SearchBarListener searchBarListener) {
        this.listener = searchBarListener;
    }

    public void clearSearchContent() {
        // Set before setText because setText calls the watcher at once, and the watcher uses the
        // flag to report this clear from afterTextChanged.
        searchContentCleared = true;
        editSearch.setText("");
    }

    public void setSearchHint(String hint) {
        editSearch.setHint(hint);

    }

    void setSearchText(String text) {
        // Null or empty input only hides the clear button and keeps the existing text. Other text
        // passes through the watcher, so it schedules onSearchStart just as typing does, and the
        // cursor is moved after the last character.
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
    public void setSearchBarViewContentHighLight(){
        if (editSearch != null && !TextUtils.isEmpty(editSearch.getText())){

            /**
             * 延迟100ms在主线程中恢复editSearch的编辑状态，并选中高亮全部内容。
             */
            Handler handler = new Handler(Looper.getMainLooper());
            // Posted on a separate main-looper Handler that the watcher never cancels. The text
            // check ran only at call time, so the highlight runs even if the text is removed
            // before the 100 ms pass.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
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

                }
            }, 100);
        }
    }
}
