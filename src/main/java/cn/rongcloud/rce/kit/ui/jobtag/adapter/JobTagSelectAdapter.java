/*
 * Lists job tags in a RecyclerView, each row showing the tag name and an enabled apply button. A
 * press passes that row's item to the JobTagApplyListener set through setJobTagApplyListener. If
 * no listener is set, the press does nothing.
 */
package cn.rongcloud.rce.kit.ui.jobtag.adapter;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.ui.jobtag.JobTagApplyListener;
import cn.rongcloud.widget.NoDoubleClickListener;

import com.xuexiang.xui.adapter.recyclerview.BaseRecyclerAdapter;
import com.xuexiang.xui.adapter.recyclerview.RecyclerViewHolder;

import io.rong.imkit.model.response.JobTagAllNameRepo;

import java.util.List;

public class JobTagSelectAdapter extends BaseRecyclerAdapter<JobTagAllNameRepo> {

    private JobTagApplyListener jobTagApplyListener;
    /**
     * The Activity argument is not stored; only the data list goes to the base adapter.
     */
    public JobTagSelectAdapter(Activity activity, List<JobTagAllNameRepo> data) {
        super(data);
    }

    @Override
    protected int getItemLayoutId(int viewType) {
        return R.layout.adapter_item_jobtag_apply;
    }

    @Override
    protected void bindData(RecyclerViewHolder holder, int position, JobTagAllNameRepo item) {
        TextView tvTitle = holder.getTextView(R.id.tv_jobtag_title);
        Button button = holder.findViewById(R.id.btn_jobtag_status);
        tvTitle.setText(item.getName());
        // Rows are recycled, so the label and enabled state are set again on every bind.
        button.setText(R.string.qf_txt_jobtag_apply_title);
        button.setEnabled(true);
        button.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View view) {
                // The listener field is read at click time, so a listener set after rows were
                // bound still receives presses.
                if(jobTagApplyListener != null){
                    jobTagApplyListener.onApply(item);
                }
            }
        });
    }

    public void setJobTagApplyListener(JobTagApplyListener jobTagApplyListener) {
        this.jobTagApplyListener = jobTagApplyListener;
    }
}
