/*
 * Shows a list of honor pendants grouped in sections and lets the user act on the one that was
 * tapped. setData switches between the list with its two buttons and an empty-state panel. The
 * adapter reports a tap back through onSelectItem, which stores the chosen item and updates the
 * selected flag across every group. The two buttons then read that stored item: one opens its
 * details screen, the other opens a private conversation keyed by its customer code. setData and
 * onSelectItem use the views set up in initView, so they must be called only after onViewCreated.
 */
package cn.rongcloud.pendant.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import cn.rongcloud.BaseFragment;
import cn.rongcloud.common.bean.TabPendantsItemBean;
import cn.rongcloud.common.bean.TabPendantsListBean;
import cn.rongcloud.contact.R;
import cn.rongcloud.pendant.HonorPendantDetailsActivity;
import cn.rongcloud.pendant.OnSelectItemListener;
import cn.rongcloud.pendant.adapter.MedalHonorAdapter;
import cn.rongcloud.widget.NoDoubleClickListener;

import io.rong.imkit.utils.RouteUtils;
import io.rong.imkit.widget.FixedLinearLayoutManager;
import io.rong.imlib.model.Conversation;

import java.util.List;

/**
 * 勋章/荣誉 Fragment
 */
public class MedalHonorFragment extends BaseFragment implements NoDoubleClickListener, OnSelectItemListener {
    private TextView tvConsultHonor;
    private TextView tvHonorDetails;
    private TextView tvEmptyContent;
    private RecyclerView rvHonorPendants;
    private MedalHonorAdapter adapter;
    private LinearLayout llEmptyHonor;
    private LinearLayout llBtnContainer;
    /**
     * Filled from the "tag" argument in onCreate when arguments are present; otherwise it stays
     * null.
     */
    private String tag;
    /**
     * Item last reported through onSelectItem; it stays null until the first tap, and until then
     * both buttons do nothing when clicked.
     */
    private TabPendantsItemBean selectHonorBean;

    public MedalHonorFragment() {
    }

    /**
     * 返回一个已封装需要参数的 Fragment 实例
     */
    public static MedalHonorFragment getInstance(String tag) {
        // The tag goes into the arguments Bundle rather than a field so it survives the system
        // recreating the fragment, since onCreate reads it back from there.
        MedalHonorFragment fragment = new MedalHonorFragment();
        Bundle bundle = new Bundle();
        bundle.putString("tag", tag);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            tag = getArguments().getString("tag");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflating with a null parent means the layout params on the XML root are not resolved
        // against the container.
        return inflater.inflate(R.layout.rce_fragment_honor_pendants, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initView(view);
    }

    private void initView(View view) {
        llEmptyHonor = view.findViewById(R.id.ll_empty_honor);
        // 找到该布局中的TextView
        this.tvEmptyContent = llEmptyHonor.findViewById(R.id.tv_empty_content);

        llBtnContainer = view.findViewById(R.id.ll_btn_container);
        tvHonorDetails = view.findViewById(R.id.tv_view_honor_details);
        tvConsultHonor = view.findViewById(R.id.tv_consult_problem_honor);
        tvHonorDetails.setOnClickListener(this);
        tvConsultHonor.setOnClickListener(this);

        rvHonorPendants = view.findViewById(R.id.rv_honor_pendants);
        FixedLinearLayoutManager layoutManager = new FixedLinearLayoutManager(getActivity());
        rvHonorPendants.setLayoutManager(layoutManager);
        adapter = new MedalHonorAdapter(getActivity(), this);
        // 将适配器设置给 RecyclerView
        rvHonorPendants.setAdapter(adapter);
    }

    public void setData(List<TabPendantsListBean> list) {
        // The empty panel is shown for a null list, an empty list, or a list whose groups hold no
        // items; for example, two groups with a null list and an empty list give the empty panel.
        if (list == null || list.isEmpty() || isEmptyData(list)) {
            llBtnContainer.setVisibility(View.GONE);
            rvHonorPendants.setVisibility(View.GONE);
            llEmptyHonor.setVisibility(View.VISIBLE);
            tvEmptyContent.setText(R.string.rce_no_honor_pendant);
        } else {
            llBtnContainer.setVisibility(View.VISIBLE);
            rvHonorPendants.setVisibility(View.VISIBLE);
            llEmptyHonor.setVisibility(View.GONE);
            // Reached only when at least one group has a non-empty item list, so the buttons never
            // appear over an empty list.
            adapter.setMedalsList(list);
        }
    }

    /**
     * Returns false as soon as one group has a non-null, non-empty item list. Null groups and
     * groups with null or empty lists are skipped, so a list made only of such groups returns
     * true.
     */
    private boolean isEmptyData(List<TabPendantsListBean> list) {
        for (TabPendantsListBean bean : list) {
            if (bean == null || bean.getList() == null || bean.getList().isEmpty()) continue;
            return false;
        }
        return true;
    }

    @Override
    public void onNoDoubleClick(View v) {
        // Both buttons send their clicks here through NoDoubleClickListener, registered in
        // initView.
        int id = v.getId();
        if (id == R.id.tv_view_honor_details) {
            if (null != selectHonorBean) {
                HonorPendantDetailsActivity.Companion.startActivity(getActivity(), selectHonorBean);
            }
        } else if (id == R.id.tv_consult_problem_honor) {
            // The customer code is used as the target id of the private conversation, so an empty
            // code leaves the click without effect.
            if (null != selectHonorBean && !TextUtils.isEmpty(selectHonorBean.getCustomerCode())) {
                RouteUtils.routeToConversationActivity(getContext(), Conversation.ConversationType.PRIVATE, selectHonorBean.getCustomerCode());
            }
        }
    }

    @Override
    public void onSelectItem(TabPendantsItemBean bean) {
        if (null != bean) {
            selectHonorBean = bean;
            // 列表选择标志同步
            if (adapter != null && adapter.getMedalsList() != null && !adapter.getMedalsList().isEmpty()) {
                // Selection is matched by record id across all groups. Every item sharing the
                // tapped item's id is marked selected, and all other items are cleared before the
                // list redraws.
                for (TabPendantsListBean data : adapter.getMedalsList()) {
                    if (data == null || data.getList() == null || data.getList().isEmpty()) continue;
                    for (TabPendantsItemBean item : data.getList()) {
                        if (item == null) continue;
                        item.setSelected(item.getRecordId() == bean.getRecordId());
                    }
                }
                adapter.notifyDataSetChanged();
            }
            // The details button is enabled once any item has been chosen; nothing in this class
            // disables it again.
            tvHonorDetails.setEnabled(true);
        }
    }
}
