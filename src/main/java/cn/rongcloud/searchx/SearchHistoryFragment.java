/*
 * Shows recent search keywords as tappable tags. Each onResume reloads the list from CacheTask;
 * the UI-thread callback stores it, tells the background listener whether any keyword exists, and
 * builds one TextView per keyword while the fragment is attached. It then shows or hides the
 * content area. A tap on a tag passes that keyword to OnSearchHistoryClickListener, and the
 * content area consumes every touch so touches do not pass through it.
 */
package cn.rongcloud.searchx;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import cn.rongcloud.contact.R;
import cn.rongcloud.widget.NoDoubleClickListener;

import com.brivario.teamsui.layout.AutoSizeFlowTagLayout;

import io.rong.imkit.rcelib.CacheTask;
import io.rong.imkit.rcelib.SimpleResultCallback;

import java.util.List;

public class SearchHistoryFragment extends Fragment implements View.OnTouchListener {
    private AutoSizeFlowTagLayout tagLayout;
    private LinearLayout llyContent;
    /**
     * Set to each index as tags are built, so it ends at the last keyword's index.
     */
    private int position;
    /**
     * Holds the list from the most recent load; updateContainerVisibility reads it.
     */
    private List<String> curKeyWordList;
    private OnSearchHistoryClickListener onSearchHistoryClickListener;
    private OnSearchHistoryBackgroundListener onSearchHistoryBackgroundListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LayoutInflater layoutInflater = LayoutInflater.from(getContext());
        // Inflated with attachToRoot false, so the fragment manager attaches the view itself.
        View view = layoutInflater.inflate(R.layout.rce_searchx_fragment_history, container, false);
        tagLayout = view.findViewById(R.id.tagLayout);
        llyContent = view.findViewById(R.id.lly_content);
        llyContent.setOnTouchListener(this);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading on every resume means keywords saved while this screen was away show up on
        // return.
        loadSearchHistory();
    }

    public void setOnSearchHistoryClickListener(OnSearchHistoryClickListener onSearchHistoryClickListener) {
        this.onSearchHistoryClickListener = onSearchHistoryClickListener;
    }

    public void setOnSearchHistoryBackgroundListener(OnSearchHistoryBackgroundListener onSearchHistoryBackgroundListener) {
        this.onSearchHistoryBackgroundListener = onSearchHistoryBackgroundListener;
    }

    public void loadSearchHistory() {
        // Old tags are removed before the request, so the layout stays empty until the callback
        // arrives; tagLayout is still null before onCreateView.
        if (tagLayout != null) {
            tagLayout.removeAllViews();
        }
        CacheTask.getInstance().getSearchHistory(5, new SimpleResultCallback<List<String>>() {
            @Override
            public void onSuccessOnUiThread(List<String> keywordList) {
                curKeyWordList = keywordList;
                // False for both a null and an empty list; the loop condition checks it first, so
                // a null list is never read.
                boolean hasKeyWord = curKeyWordList != null && !curKeyWordList.isEmpty();
                if (onSearchHistoryBackgroundListener != null) {
                    // The background listener hears the result before any tag is built.
                    onSearchHistoryBackgroundListener.onShowBackground(hasKeyWord);
                }
                for (int i = 0; hasKeyWord && i < keywordList.size(); i++) {
                    position = i;
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    // setMargins takes pixels, so each tag gets 16 px above and 16 px to its right
                    // whatever the screen density.
                    lp.setMargins(0, 16, 16, 0);
                    // If the fragment was detached by the time the callback runs, no tags are
                    // built, but the visibility update below still runs.
                    if (isAdded()) {
                        TextView textView = new TextView(getContext());
                        textView.setBackgroundResource(R.drawable.rce_bg_search_history);
                        textView.setTextColor(ContextCompat.getColor(getActivity(), R.color.qf_color_48484a));
                        textView.setText(keywordList.get(i));
                        textView.setMaxLines(1);
                        // One line, at most 10 ems wide, ending in an ellipsis, so long keywords
                        // are cut off on screen.
                        textView.setMaxEms(10);
                        textView.setEllipsize(TextUtils.TruncateAt.END);
                        textView.setTextSize(12);
                        textView.setLayoutParams(lp);
                        // The view id holds the keyword's index for the click handler
                        textView.setId(i);
                        textView.setOnClickListener(new NoDoubleClickListener() {
                            @Override
                            public void onNoDoubleClick(View v) {
                                if (onSearchHistoryClickListener != null) {
                                    // keywordList is the list captured by this load, so a click
                                    // reports a keyword from the load that built that tag.
                                    onSearchHistoryClickListener.onClickSearchHistory(keywordList.get(textView.getId()));
                                }
                            }
                        });
                        tagLayout.addView(textView);
                    }


                }
                // Runs whether or not tags were built, so an empty result hides the whole content
                // area.
                updateContainerVisibility();
            }
        });
    }

    private void updateContainerVisibility() {
        if (curKeyWordList != null && !curKeyWordList.isEmpty()) {
            llyContent.setVisibility(View.VISIBLE);
        } else {
            llyContent.setVisibility(View.GONE);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (llyContent != null) {
            llyContent.setOnTouchListener(null);
        }
        // Only the click listener is dropped; the background listener stays set.
        onSearchHistoryClickListener = null;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returning true consumes every touch on the content area.
        return true;
    }

    public interface OnSearchHistoryBackgroundListener {
        void onShowBackground(boolean hasKeyWord);
    }

    public interface OnSearchHistoryClickListener {
        void onClickSearchHistory(String keyword);
    }
}
