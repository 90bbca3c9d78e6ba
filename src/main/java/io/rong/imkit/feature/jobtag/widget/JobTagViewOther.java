/*
 * Shows a user's job tags, given as "<status>;<name>" strings, in wrapping chip rows with no
 * delete or add controls. The XML constructor reads the tagInConversation attribute to choose
 * between the conversation adapter and JobTagViewOtherAdapter, while the code-only constructor
 * always uses the latter. refreshList keeps only approved tags unless the user id matches the
 * cached one. A tap on a chip shows its name part in a popup.
 */
package io.rong.imkit.feature.jobtag.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import cn.rongcloud.common.manager.CacheManager;

import com.google.android.flexbox.FlexDirection;
import com.google.android.flexbox.FlexWrap;
import com.google.android.flexbox.FlexboxLayoutManager;
import com.google.android.flexbox.JustifyContent;
import com.xuexiang.xui.adapter.recyclerview.RecyclerViewHolder;

import io.rong.imkit.R;
import io.rong.imkit.widget.OptionMenuPop;

import java.util.ArrayList;
import java.util.List;

public class JobTagViewOther extends FrameLayout {

    private RecyclerView rvTag;

    private boolean isInConversation;

    /**
     * 自定义内容
     */
    private List<String> mLabelDatas = new ArrayList<>();

    /**
     * Raw type, so either adapter subclass fits here; both hold String items.
     */
    private FlexboxLayoutAdapter mAdapter;

    public JobTagViewOther(@NonNull Context context) {
        super(context);
        initView(false);
    }

    public JobTagViewOther(@NonNull Context context, AttributeSet attrs) {
        super(context, attrs);
        // Reads tagInConversation from the JobTagView styleable, defaulting to false; recycle
        // comes after the read, because the array may not be used once it has been recycled.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.JobTagView);
        boolean tagInConversation = typedArray.getBoolean(R.styleable.JobTagView_tagInConversation, false);
        typedArray.recycle();
        initView(tagInConversation);
    }

    public void refreshList(String userID, List<String> labelDatas) {
        if (labelDatas == null || labelDatas.isEmpty()) {
            // Clears the adapter and returns early; mLabelDatas keeps its previous reference.
            mAdapter.clear();
            return;
        }

        if (TextUtils.equals(userID, CacheManager.getInstance().getUserId())) {
            mLabelDatas = labelDatas;
        } else {
            // Other users only see approved tags (status 0 or 2)
            List<String> temp = new ArrayList<>();
            for (String s : labelDatas) {
                if (TextUtils.isEmpty(s)) continue;
                if (!s.contains(";")) continue;
                // info[0] is the text before the first ';', that is, the status.
                String[] info = s.split(";", -1);
                if (TextUtils.equals(info[0], "0") || TextUtils.equals(info[0], "2")) {
                    temp.add(s);
                }
            }
            mLabelDatas = temp;
        }

        // Both branches end here, so the adapter always receives the list chosen above.
        mAdapter.resetDataSource(mLabelDatas);
        mAdapter.notifyDataSetChanged();
    }

    private void initView(boolean tagInConversation) {
        View view = inflate(getContext(), R.layout.rce_layout_jobtag_view_other, this);
        rvTag = view.findViewById(R.id.rv_tag);

        if(tagInConversation){
            mAdapter = new JobTagViewConversationAdapter(mLabelDatas);
        }else {
            mAdapter = new JobTagViewOtherAdapter(mLabelDatas);
        }
        rvTag.setLayoutManager(getFlexboxLayoutManager(getContext()));
        rvTag.setAdapter(mAdapter);
        // One click handler serves whichever adapter was chosen; items without ';' or with an
        // empty name open nothing.
        mAdapter.setOnItemClickListener(new RecyclerViewHolder.OnItemClickListener<String>() {
            @Override
            public void onItemClick(View itemView, String item, int position) {
                if (!TextUtils.isEmpty(item) && item.contains(";")) {
                    String[] info = item.split(";", -1);
                    // Example: "1;Go" opens a popup showing Go.
                    String tag = info[1];
                    if (!TextUtils.isEmpty(tag)) {
                        OptionMenuPop optionMenuPop = new OptionMenuPop(JobTagViewOther.this.getContext(), tag);
                        optionMenuPop.showAsDropDown(JobTagViewOther.this.rvTag, -20, -20);
                    }
                }
            }
        });
    }

    public void setLayoutGravity(int gravity){
        // LayoutParams here means FrameLayout.LayoutParams, so the cast fails if rvTag holds
        // params of another type. The gravity is changed on the existing params object.
        FrameLayout.LayoutParams layoutParams = (LayoutParams) rvTag.getLayoutParams();
        layoutParams.gravity = gravity;
    }

    private FlexboxLayoutManager getFlexboxLayoutManager(Context context) {
        FlexboxLayoutManager flexboxLayoutManager = new FlexboxLayoutManager(context);
        flexboxLayoutManager.setFlexDirection(FlexDirection.ROW);
        flexboxLayoutManager.setFlexWrap(FlexWrap.WRAP);
        flexboxLayoutManager.setJustifyContent(JustifyContent.FLEX_START);
        return flexboxLayoutManager;
    }

    public boolean isInConversation() {
        return isInConversation;
    }

    public void setInConversation(boolean inConversation) {
        isInConversation = inConversation;
    }
}
