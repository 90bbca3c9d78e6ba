/*
 * Shows the current user's job tags as chips that wrap across rows, with an add button that routes
 * to the apply screen. The view installs its own listener on the adapter. A tap on a chip's delete
 * icon opens a confirmation, sends the delete request, and passes the tag to the outer
 * JobViewListener only after the server reports success. A tap elsewhere on a chip shows its name
 * in a popup. refreshList pushes a new list into the adapter and sets the add button's text and
 * visibility, reading mEnableAdd at that moment.
 */
package io.rong.imkit.feature.jobtag.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import cn.rongcloud.BaseApplication;
import cn.rongcloud.common.util.DialogUtils;
import cn.rongcloud.radar.RadarUtils;
import cn.rongcloud.widget.NoDoubleClickListener;
import cn.rongcloud.widget.PromptDialog;

import com.google.android.flexbox.FlexDirection;
import com.google.android.flexbox.FlexWrap;
import com.google.android.flexbox.FlexboxLayoutManager;
import com.google.android.flexbox.JustifyContent;

import io.rong.imkit.R;
import io.rong.imkit.feature.jobtag.JobViewListener;
import io.rong.imkit.model.response.JobTagListRepo;
import io.rong.imkit.rcelib.SimpleResultCallback;
import io.rong.imkit.rcelib.UserTask;
import io.rong.imkit.rcelib.net.internal.GsonBaseInfo;
import io.rong.imkit.utils.RouteUtils;
import io.rong.imkit.widget.OptionMenuPop;

import java.util.ArrayList;
import java.util.List;

public class JobTagView extends FrameLayout {

    private RecyclerView rvTag;

    private RelativeLayout rlAddBtn;

    private TextView tvAdd;

    /**
     * 自定义内容
     */
    private List<JobTagListRepo.LabelData> mLabelDatas = new ArrayList<>();

    /**
     * Built once in initView around mLabelDatas; refreshList later swaps its data source.
     */
    private JobTagViewAdapter mAdapter;

    /**
     * Outer listener. This class calls only its onDelete, and only after a delete request
     * succeeds.
     */
    private JobViewListener jobViewListener;

    /**
     * 是否展示添加按钮
     */
    private boolean mEnableAdd;

    public JobTagView(@NonNull Context context) {
        super(context);
        initView();
    }

    public JobTagView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public void refreshList(List<JobTagListRepo.LabelData> labelDatas) {
        // A null or empty list clears the adapter and always shows the add button with the
        // first-tag text; mEnableAdd matters only when tags exist.
        if (labelDatas == null || labelDatas.size() == 0) {
            mAdapter.clear();
        }else {
            mLabelDatas = labelDatas;
            mAdapter.resetDataSource(labelDatas);
            mAdapter.notifyDataSetChanged();
        }

        if(labelDatas == null || labelDatas.size() == 0){
            rlAddBtn.setVisibility(VISIBLE);
            tvAdd.setText(R.string.qf_txt_jobtag_add);
        }else {
            tvAdd.setText(R.string.qf_txt_jobtag_only_add);
            // Visibility is decided only here, so setEnableAdd has to be called before refreshList
            // to take effect.
            if (mEnableAdd) {
                rlAddBtn.setVisibility(VISIBLE);
            } else {
                rlAddBtn.setVisibility(GONE);
            }
        }
    }

    private void initView() {
        // With this view as the root, the layout is attached to it and the returned view is this
        // FrameLayout itself.
        View view = inflate(getContext(), R.layout.rce_layout_jobtag_view, this);
        rvTag = view.findViewById(R.id.rv_tag);
        rlAddBtn = view.findViewById(R.id.rl_add);
        tvAdd = view.findViewById(R.id.tv_add);

        mAdapter = new JobTagViewAdapter(mLabelDatas);
        // The flexbox manager lays chips out left to right and wraps them onto new rows.
        rvTag.setLayoutManager(getFlexboxLayoutManager(getContext()));
        rvTag.setAdapter(mAdapter);

        // Adapter events are handled here first rather than going straight to the outer listener.
        mAdapter.setJobViewListener(new JobViewListener() {
            @Override
            public void onDelete(JobTagListRepo.LabelData labelData) {
                DialogUtils.confirm(getContext(),
                        BaseApplication.getContext().getString(R.string.qf_txt_jobtag_delete_confirm_title),
                        BaseApplication.getContext().getString(R.string.qf_txt_jobtag_delete_confirm_content),
                        BaseApplication.getContext().getString(cn.rongcloud.common.R.string.qf_txt_delete),
                        BaseApplication.getContext().getString(cn.rongcloud.common.R.string.qf_txt_cancel),
                        new PromptDialog.OnPromptButtonClickedListener() {
                            @Override
                            public void onPositiveButtonClicked() {
                                RadarUtils.getInstance().onEventVersion2("click_jobtag", "from-entrance", "delete");
                                // The id is sent as a string. The tag is not removed from this
                                // view's list; that is left to whoever receives onDelete.
                                UserTask.getInstance().requestDeleteUserJobTagById(labelData.getId() + "", new SimpleResultCallback<GsonBaseInfo>() {
                                    @Override
                                    public void onSuccessOnUiThread(GsonBaseInfo gsonBaseInfo) {
                                        if (jobViewListener != null) {
                                            jobViewListener.onDelete(labelData);
                                        }
                                    }
                                });
                            }

                            @Override
                            public void onNegativeButtonClicked() {

                            }
                        }).show();
            }

            @Override
            public void onShowPop(JobTagListRepo.LabelData labelData) {
                String content = labelData.getLabelName();
                // A tag with no name shows no popup.
                if (TextUtils.isEmpty(content)) return;
                OptionMenuPop optionMenuPop = new OptionMenuPop(JobTagView.this.getContext(), content);
                // The popup anchors to the whole tag list, offset 20 px left and 20 px up, not to
                // the tapped chip.
                optionMenuPop.showAsDropDown(JobTagView.this.rvTag, -20, -20);
            }
        });
        rlAddBtn.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                // Logs the same analytics event as the delete path, with "add" as its value,
                // before opening the apply screen.
                RadarUtils.getInstance().onEventVersion2("click_jobtag", "from-entrance", "add");
                RouteUtils.routeToJobTagApplyActivity(JobTagView.this.getContext());
            }
        });
    }

    /**
     * 是否展示添加按钮
     */
    public void setEnableAdd(boolean enableAdd) {
        this.mEnableAdd = enableAdd;
    }

    private FlexboxLayoutManager getFlexboxLayoutManager(Context context) {
        FlexboxLayoutManager flexboxLayoutManager = new FlexboxLayoutManager(context);
        flexboxLayoutManager.setFlexDirection(FlexDirection.ROW);
        flexboxLayoutManager.setFlexWrap(FlexWrap.WRAP);
        // FLEX_START packs each row's chips against its start edge.
        flexboxLayoutManager.setJustifyContent(JustifyContent.FLEX_START);
        return flexboxLayoutManager;
    }

    public void setJobViewListener(JobViewListener jobViewListener) {
        this.jobViewListener = jobViewListener;
    }
}
