/*
 * Footer row under a result list. The row's visibility depends on the current size of the caller's
 * results list. update(true) shows a loading-more tip and cancels any pending hide. update(false)
 * shows the no-more-data text and posts a 500 ms task on the UI handler that hides the tip and
 * records that state for isFadeTips().
 */
package cn.rongcloud.searchx.viewHolder;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import cn.rongcloud.contact.R;

import io.rong.imkit.rcelib.TaskManager;

import java.util.List;

/** 底部布局 */
public class FootViewHolder extends RecyclerView.ViewHolder {

    /**
     * The footer needs more than this many results: with 9 results it is hidden, and with 10 it is
     * shown.
     */
    private static final int VISIBLE_EACH_PAGE_COUNT = 9;

    private TextView tips;

    private boolean fadeTips = false;

    private Runnable hideTipsTask;

    /**
     * Holds the caller's list reference, so items added later are counted on the next update();
     * only the size is read.
     */
    private List results;

    public FootViewHolder(View itemView, List results) {
        super(itemView);
        this.results = results;
        tips = itemView.findViewById(R.id.tips);
    }

    public void update(boolean hasMoreData) {
        if (results == null
                || results.size() == 0
                || (results.size() <= VISIBLE_EACH_PAGE_COUNT)) {
            itemView.setVisibility(View.GONE);
        } else {
            itemView.setVisibility(View.VISIBLE);
        }
        if (hasMoreData) {
            // Removing the pending hide keeps an earlier "no more" call from hiding the loading
            // tip 500 ms later.
            if (hideTipsTask != null) {
                TaskManager.getInstance().getUiHandler().removeCallbacks(hideTipsTask);
            }
            fadeTips = false;
            tips.setVisibility(View.VISIBLE);
            tips.setText(R.string.rce_loading_more);
        } else {
            tips.setText(R.string.qf_txt_no_more_data);
            // The task is kept in hideTipsTask so a later update(true) can cancel it.
            TaskManager.getInstance()
                    .getUiHandler()
                    .postDelayed(
                            hideTipsTask = new Runnable() {
                                @Override
                                public void run() {
                                    tips.setVisibility(View.GONE);
                                    fadeTips = true;
                                }
                            },
                            500);
        }
    }

    public boolean isFadeTips() {
        return fadeTips;
    }
}
