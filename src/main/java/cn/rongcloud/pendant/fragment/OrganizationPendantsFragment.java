/*
 * Shows one group of organization pendants in a grid and keeps each item's selected and worn flags
 * in step with the host. The group can be handed in through setData before or after the view
 * exists: the bean is kept in a field and copied into the adapter either in onViewCreated or right
 * away if the adapter already exists. A grid tap marks exactly the tapped position selected and
 * forwards that item to the listener set by setOnSelectItemListener. updateList and
 * clearSelectStatus let the host change worn and selected flags later, and each change ends with
 * notifyDataSetChanged so the grid redraws.
 */
package cn.rongcloud.pendant.fragment;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import cn.rongcloud.BaseFragment;
import cn.rongcloud.common.bean.TabPendantsItemBean;
import cn.rongcloud.common.bean.TabPendantsListBean;
import cn.rongcloud.contact.R;
import cn.rongcloud.pendant.OnSelectItemListener;
import cn.rongcloud.pendant.adapter.OrganizationGridViewAdapter;

/**
 * 组织挂饰 Fragment
 */
public class OrganizationPendantsFragment extends BaseFragment {
    private GridView gridView;
    private OrganizationGridViewAdapter adapter;
    /**
     * Supplied by the host and may be null, in which case taps still update selection but report
     * to no one.
     */
    private OnSelectItemListener onSelectItemListener;
    private TabPendantsListBean tabPendantsListBean;

    public OrganizationPendantsFragment() {
    }

    /**
     * 返回一个已封装需要参数的 Fragment 实例
     */
    public static OrganizationPendantsFragment getInstance() {
        // No arguments are stored; the data arrives later through setData.
        return new OrganizationPendantsFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.rce_fragment_organization_pendants, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        gridView = view.findViewById(R.id.organization_grid_view);
        adapter = new OrganizationGridViewAdapter();
        if (tabPendantsListBean != null && tabPendantsListBean.getList() != null && !tabPendantsListBean.getList().isEmpty()) {
            adapter.setList(tabPendantsListBean.getList());
        }
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Walks every item so the tapped one becomes the only selected entry. For example,
                // tapping position 2 of 4 sets item 2 true and items 0, 1 and 3 false, then
                // reports item 2 to the listener.
                for (int i = 0; i < adapter.getCount(); i++) {
                    TabPendantsItemBean itemBean = adapter.getItem(i);
                    if (i == position) {
                        itemBean.setSelected(true);
                        if (onSelectItemListener != null) {
                            onSelectItemListener.onSelectItem(itemBean);
                        }
                    } else {
                        itemBean.setSelected(false);
                    }
                }
                adapter.notifyDataSetChanged();
            }
        });
    }

    public void setData(TabPendantsListBean tabPendantsListBean) {
        this.tabPendantsListBean = tabPendantsListBean;
        // A null bean, or one with a null or empty list, is still stored but leaves the adapter
        // untouched, so any items shown before stay on screen.
        if (tabPendantsListBean == null || tabPendantsListBean.getList() == null || tabPendantsListBean.getList().isEmpty()) {
            return;
        }
        // A call made before onViewCreated only stores the bean; the adapter is filled from it
        // in onViewCreated.
        if (adapter != null) {
            adapter.setList(tabPendantsListBean.getList());
        }
    }

    /**
     * With status true, every item whose record id matches becomes worn and selected, and all
     * other items are cleared. With status false, only the first match is cleared and the loop
     * stops, leaving other items as they were. Before the view exists, the adapter is null and the
     * call does nothing.
     */
    public void updateList(int recordId, boolean status) {
        if (adapter == null) {
            return;
        }
        for (int i = 0; i < adapter.getCount(); i++) {
            TabPendantsItemBean itemBean = adapter.getItem(i);
            if (status) {
                if (itemBean != null) {
                    if (itemBean.getRecordId() == recordId) {
                        itemBean.setWearStatus(true);
                        itemBean.setSelected(true);
                    } else {
                        itemBean.setWearStatus(false);
                        itemBean.setSelected(false);
                    }
                }
            } else {
                if (itemBean != null && itemBean.getRecordId() == recordId) {
                    itemBean.setWearStatus(false);
                    itemBean.setSelected(false);
                    break;
                }
            }
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Clears only the selected flag; worn flags are kept.
     */
    public void clearSelectStatus() {
        if (adapter == null) {
            return;
        }
        for (int i = 0; i < adapter.getCount(); i++) {
            TabPendantsItemBean itemBean = adapter.getItem(i);
            if (itemBean != null) {
                itemBean.setSelected(false);
            }
        }
        adapter.notifyDataSetChanged();
    }

    public TabPendantsListBean getTabPendantsListBean() {
        return tabPendantsListBean;
    }

    public void setOnSelectItemListener(OnSelectItemListener onSelectItemListener) {
        this.onSelectItemListener = onSelectItemListener;
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d("1213", "onPause: Organiz");
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d("1213", "onResume: Organiz");
        // Redraws on return so that flag changes made to the items while the fragment was paused
        // show up in the grid.
        if (null != adapter) {
            adapter.notifyDataSetChanged();
        }
    }
}
