/*
 * Shows the honor pendants in a RecyclerView of grouped lists, or an empty panel when no group has
 * items. The fragment passes itself to MedalHonorAdapter as its OnSelectItemListener, so a tap on
 * a list item calls back into onSelectItem. That callback records the chosen item, marks every
 * matching item as selected and redraws the list. The two buttons then act on the recorded item:
 * one opens its detail screen, and the other opens a private conversation with its customer code.
 * setData may only run after onViewCreated, because it touches views that initView assigns.
 */
package cn.rongcloud.rce.kit.ui.me.pendants.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import cn.rongcloud.BaseFragment;
import cn.rongcloud.common.bean.TabPendantsItemBean;
import cn.rongcloud.common.bean.TabPendantsListBean;
import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.ui.me.HonorPendantDetailsActivity;
import cn.rongcloud.rce.kit.ui.me.pendants.OnSelectItemListener;
import cn.rongcloud.rce.kit.ui.me.pendants.adapter.MedalHonorAdapter;
import cn.rongcloud.widget.NoDoubleClickListener;

import io.rong.imkit.utils.RouteUtils;
import io.rong.imkit.widget.FixedLinearLayoutManager;
import io.rong.imlib.model.Conversation;

import java.util.List;

public class MedalHonorFragment extends BaseFragment implements NoDoubleClickListener, OnSelectItemListener {

    private final static String TAG = "tag";
    private String tag;
    private TextView tvHonorDetails;
    private TextView tvConsultHonor;
    private RecyclerView rvHonorPendants;
    private MedalHonorAdapter adapter;

    private TextView tvEmptyContent;
    private LinearLayout llBtnContainer;
    private LinearLayout llEmptyHonor;
    /**
     * Stays null until the first onSelectItem call, and both buttons do nothing while it is null.
     */
    private TabPendantsItemBean selectHonorBean;

    /**
     * The tag goes into the arguments Bundle under the key "tag", so it survives fragment
     * recreation; onCreate reads it back into the tag field.
     */
    public static MedalHonorFragment getInstance(String tag) {
        MedalHonorFragment medalHonorFragment = new MedalHonorFragment();
        Bundle args = new Bundle();
        args.putString(TAG, tag);
        medalHonorFragment.setArguments(args);
        return medalHonorFragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            tag = getArguments().getString(TAG);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.rce_fragment_honor_pendants, null);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initView(view);
    }

    private void initView(@NonNull View view) {
        llEmptyHonor = view.findViewById(R.id.ll_empty_honor);
        tvEmptyContent = llEmptyHonor.findViewById(R.id.tv_empty_content);

        llBtnContainer = view.findViewById(R.id.ll_btn_container);
        tvHonorDetails = view.findViewById(R.id.tv_view_honor_details);
        tvConsultHonor = view.findViewById(R.id.tv_consult_problem_honor);
        tvHonorDetails.setOnClickListener(this);
        tvConsultHonor.setOnClickListener(this);

        rvHonorPendants = view.findViewById(R.id.rv_honor_pendants);

        final FixedLinearLayoutManager layoutManager = new FixedLinearLayoutManager(getActivity());
        rvHonorPendants.setLayoutManager(layoutManager);
        // Passing this fragment as the listener is what routes item taps from the adapter to
        // onSelectItem.
        adapter = new MedalHonorAdapter(getActivity(), this);
        rvHonorPendants.setAdapter(adapter);
    }


    /**
     * This shows the empty panel when the list is null or empty, or when every group is null or
     * has an empty item list. For example, two groups whose lists are both empty make isEmptyData
     * return true, so the empty text is set.
     */
    public void setData(List<TabPendantsListBean> list) {
        if (list == null || list.isEmpty() || isEmptyData(list)) {
            llBtnContainer.setVisibility(View.GONE);
            rvHonorPendants.setVisibility(View.GONE);
            llEmptyHonor.setVisibility(View.VISIBLE);
            tvEmptyContent.setText(R.string.rce_no_honor_pendant);
        } else {
            llBtnContainer.setVisibility(View.VISIBLE);
            rvHonorPendants.setVisibility(View.VISIBLE);
            llEmptyHonor.setVisibility(View.GONE);
            // The adapter receives the whole outer list, including any empty or null groups.
            adapter.setMedalsList(list);
        }
    }

    /**
     * This returns false at the first group holding a non-empty item list, and true otherwise; an
     * empty outer list also gives true.
     */
    private boolean isEmptyData(List<TabPendantsListBean> list) {
        for (TabPendantsListBean bean : list) {
            if (bean == null || bean.getList() == null || bean.getList().isEmpty()) {
                continue;
            } else {
                return false;
            }
        }
        return true;
    }

    @Override
    public void onNoDoubleClick(View v) {
        // Repeated taps are filtered by NoDoubleClickListener before this runs, so each branch
        // fires once per accepted click.
        int id = v.getId();
        if (id == R.id.tv_view_honor_details) {
            if (selectHonorBean != null)
                HonorPendantDetailsActivity.Companion.startActivity(getActivity(), selectHonorBean);
        } else if (id == R.id.tv_consult_problem_honor) {
            // A selection without a customer code opens no conversation, because that code is the
            // target id of the private chat.
            if (selectHonorBean != null && !TextUtils.isEmpty(selectHonorBean.getCustomerCode()))
                RouteUtils.routeToConversationActivity(getContext(), Conversation.ConversationType.PRIVATE, selectHonorBean.getCustomerCode());
        }
    }

    @Override
    public void onSelectItem(TabPendantsItemBean bean) {
        if (bean != null) {
            this.selectHonorBean = bean;
            if (adapter != null) {
                if (adapter.getMedalsList() != null && !adapter.getMedalsList().isEmpty()) {
                    for (TabPendantsListBean medalList : adapter.getMedalsList()) {
                        if (medalList == null || medalList.getList() == null || medalList.getList().isEmpty()) {
                            continue;
                        }
                        for (TabPendantsItemBean itemBean : medalList.getList()) {
                            if (itemBean != null) {
                                itemBean.setSelected(false);
                                if (itemBean.getRecordId() == bean.getRecordId()) {
                                    itemBean.setSelected(true);
                                }
                            }
                        }
                    }
                    adapter.notifyDataSetChanged();
                }
            }
            // The details button is enabled even when the adapter holds no lists.
            tvHonorDetails.setEnabled(true);
        }
    }
}
