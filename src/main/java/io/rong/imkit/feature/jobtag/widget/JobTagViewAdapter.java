/*
 * Binds tag records to chips whose style depends on review status and whose right-hand icon acts
 * as a delete control. A touch listener set on each bind splits a tap into a delete (on the icon)
 * or a name popup (elsewhere). It forwards both to the JobViewListener set by the owning view.
 */
package io.rong.imkit.feature.jobtag.widget;

import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import cn.rongcloud.BaseApplication;

import com.xuexiang.xui.adapter.recyclerview.RecyclerViewHolder;

import io.rong.imkit.R;
import io.rong.imkit.feature.jobtag.JobViewListener;
import io.rong.imkit.model.response.JobTagListRepo;

import java.util.List;

public class JobTagViewAdapter extends FlexboxLayoutAdapter<JobTagListRepo.LabelData> {

    /**
     * Set by the owning view; while it is null, touches are still tracked but no callback fires.
     */
    private JobViewListener jobViewListener;


    public JobTagViewAdapter(List<JobTagListRepo.LabelData> data) {
        super(data);
    }

    @Override
    protected int getItemViewLayoutId() {
        return R.layout.adapter_item_jobtag_flexbox;
    }

    @Override
    protected void bindViewData(RecyclerViewHolder holder, int position, JobTagListRepo.LabelData item) {
        TextView tvTag = (TextView) holder.findViewById(R.id.tv_tag);
        holder.text(R.id.tv_tag, item.getLabelName());

        // Statuses 0 and 2 get the success background, text colour and icon; every other value,
        // for example 1, gets the checking style.
        if (item.getStatus() == 0 || item.getStatus() == 2){
            holder.backgroundResId(R.id.tv_tag, R.drawable.qf_bg_jobtag_success);
            holder.textColorId(R.id.tv_tag, R.color.qf_color_jobtag_success_text);

            Drawable drawableRight = ContextCompat.getDrawable(BaseApplication.application, R.drawable.qf_ic_jobtag_success_cancel);
            // setCompoundDrawables draws the drawable within its own bounds, so the bounds are set
            // to its intrinsic size first; without them the icon would have no size.
            drawableRight.setBounds(0, 0, drawableRight.getIntrinsicWidth(), drawableRight.getIntrinsicHeight());
            tvTag.setCompoundDrawables(null, null, drawableRight, null);
        }else {
            holder.backgroundResId(R.id.tv_tag, R.drawable.qf_bg_jobtag_cheking);
            holder.textColorId(R.id.tv_tag, R.color.qf_color_jobtag_checking_text);

            Drawable drawableRight = ContextCompat.getDrawable(BaseApplication.application, R.drawable.qf_ic_jobtag_checking_cancel);
            drawableRight.setBounds(0, 0, drawableRight.getIntrinsicWidth(), drawableRight.getIntrinsicHeight());
            tvTag.setCompoundDrawables(null, null, drawableRight, null);
        }

        // Each bind replaces the previous listener, so a recycled view always acts on the item now
        // bound to it.
        tvTag.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Index 2 is the right-hand drawable; the array order is left, top, right, bottom.
                Drawable drawableRight = tvTag.getCompoundDrawables()[2];
                if (drawableRight == null) {
                    return false;
                }
                // The full name shows on ACTION_DOWN; deletion waits for ACTION_UP on the icon, so
                // a scroll that the parent takes over (ACTION_CANCEL) deletes nothing.
                boolean onIcon = event.getX() > tvTag.getWidth() - tvTag.getPaddingRight() - drawableRight.getIntrinsicWidth();
                // Example for the hit test above: a width of 200, right padding of 10 and an icon
                // 24 wide make the icon zone x > 166.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_UP:
                        // The delete fires only if the finger also lifts on the icon; sliding off
                        // the icon before lifting deletes nothing.
                        if (onIcon && jobViewListener != null) {
                            jobViewListener.onDelete(item);
                        }
                        break;
                    case MotionEvent.ACTION_DOWN:
                        // A tap on the right-hand icon deletes the tag, elsewhere shows its full name
                        if (onIcon) {
                            // Keeps the rest of the gesture so ACTION_UP reaches this listener.
                            return true;
                        }else {
                            // The popup opens on press, before the finger is lifted.
                            if (jobViewListener != null) {
                                jobViewListener.onShowPop(item);
                            }
                        }
                        break;
                }
                // Returns false so other touches still pass on to normal click and scroll handling.
                return false;
            }
        });
    }

    public JobViewListener getJobViewListener() {
        return jobViewListener;
    }

    public void setJobViewListener(JobViewListener jobViewListener) {
        this.jobViewListener = jobViewListener;
    }
}
