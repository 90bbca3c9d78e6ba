/*
 * Bottom sheet that lists work notice data sources. Tapping a row routes to that item's action
 * URL, and the back button closes the sheet. The constructor stores the list and listener and sets
 * window dimming. The adapter is built only in onCreate, which runs when the dialog is first
 * shown. Before that, setSourceList only replaces the stored list, and setSelectedItem does
 * nothing. The list wraps its content for fewer than four rows and otherwise gets a fixed
 * scrolling height.
 */
package cn.rongcloud.rce.kit.dialog;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.rongcloud.common.IconBackgroundView;
import cn.rongcloud.rce.kit.R;
import cn.rongcloud.widget.NoDoubleClickListener;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.xuexiang.xui.adapter.recyclerview.DividerItemDecoration;
import com.xuexiang.xui.adapter.recyclerview.RecyclerViewHolder;
import com.xuexiang.xui.utils.DensityUtils;

import io.rong.imkit.model.WorkNoticeMessageDataSourceInfo;
import io.rong.imkit.utils.RouteUtils;

import java.util.List;

public class BottomDaFuMenuDialog extends BottomSheetDialog implements NoDoubleClickListener {
    private IconBackgroundView btnBack;
    private TextView tvTitleDialog;
    private RecyclerView recyclerView;
    private BottomDaFuMenuAdapter bottomMenuAdapter;
    private List<WorkNoticeMessageDataSourceInfo> sourceList;
    /**
     * Last clicked view id and time, kept by isFastDoubleClick to spot repeat clicks; durTime is
     * the 1000 ms window.
     */
    int lastClickViewId;
    long lastClickTime;
    final long durTime = 1000;

    private BottomDialogListener listener;
    public interface BottomDialogListener {
        void onConfirm(List<WorkNoticeMessageDataSourceInfo> source);

        void dismiss();
    }

    public BottomDaFuMenuDialog(Context context, List<WorkNoticeMessageDataSourceInfo> sourceList, BottomDialogListener listener) {
        super(context, R.style.RceTheme_Translucent);
        this.sourceList = sourceList;
        this.listener = listener;
        Window window = this.getWindow();
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        // Assigns the flags field outright, dropping any flags the window already had, before the
        // dim amount is applied with setAttributes.
        layoutParams.flags = 2;
        layoutParams.dimAmount = 0.5f;
        window.setAttributes(layoutParams);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rce_dafu_dialog_bottom);
        setCanceledOnTouchOutside(true);
        btnBack = (IconBackgroundView) findViewById(R.id.ibtn_back);
        // The dialog is the click listener through the NoDoubleClickListener interface it
        // implements; onNoDoubleClick dispatches by view id.
        btnBack.setOnClickListener(this);
        tvTitleDialog = (TextView) findViewById(R.id.tv_title);
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        // The adapter is created from whatever sourceList holds at this moment, including any list
        // set earlier through setSourceList.
        bottomMenuAdapter = new BottomDaFuMenuAdapter(sourceList);
        bottomMenuAdapter.setOnItemClickListener(new RecyclerViewHolder.OnItemClickListener<WorkNoticeMessageDataSourceInfo>() {
            @Override
            public void onItemClick(View itemView, WorkNoticeMessageDataSourceInfo item, int position) {
                // 根据 action.url 路由跳转
                if (item != null && item.getAction() != null && !TextUtils.isEmpty(item.getAction().getUrl())) {
                    RouteUtils.routeToActionView(itemView.getContext(), item.getAction().getUrl(), "");
                }
            }
        });
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext(),LinearLayoutManager.VERTICAL,false);
        // Adds a 1-unit divider in the gray line color between vertical rows.
        DividerItemDecoration itemDecoration = new DividerItemDecoration(getContext(),LinearLayoutManager.VERTICAL,1,getContext().getResources().getColor(R.color.rce_change_gray_line));
        recyclerView.addItemDecoration(itemDecoration);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setAdapter(bottomMenuAdapter);
        // Fewer than four rows wrap their content; four or more pin the list to 223 dp in pixels.
        // For example, 3 items wrap, while 5 items scroll inside 223 dp.
        if (bottomMenuAdapter.getItemCount() < 4) {
            recyclerView.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
        } else {
            recyclerView.getLayoutParams().height = DensityUtils.dp2px(223);
        }
    }

    @Override
    public void onNoDoubleClick(View view) {
        int vId = view.getId();
        if (vId == R.id.ibtn_back) {
           this.dismiss();
        }
    }

    public void setSelectedItem(List<WorkNoticeMessageDataSourceInfo> list){
        // The adapter exists only after onCreate, so an earlier call is ignored.
        if (bottomMenuAdapter != null) {
            bottomMenuAdapter.setSelectedItemList(list);
        }
    }
    //两次点击间隔不能少于1000ms
    protected boolean isFastDoubleClick(int viewId){
        long curTime = System.currentTimeMillis();
        // Repeats count only for the same view id within 1000 ms. A true result leaves the stored
        // time unchanged. For example, clicks at 0, 600 and 1100 ms give false, true and then
        // false, because 1100 is measured from 0.
        if(lastClickViewId == viewId && Math.abs(curTime - lastClickTime) < durTime){
            return true;
        }
        lastClickTime = curTime;
        lastClickViewId = viewId;
        return false;
    }


    public void setSourceList(List<WorkNoticeMessageDataSourceInfo> sourceList){
        this.sourceList = sourceList;
        // Before onCreate the new list is only stored; afterwards it replaces the adapter's data
        // and every row is redrawn.
        if (bottomMenuAdapter != null) {
            bottomMenuAdapter.resetDataSource(this.sourceList);
            bottomMenuAdapter.notifyDataSetChanged();
        }
    }
}
