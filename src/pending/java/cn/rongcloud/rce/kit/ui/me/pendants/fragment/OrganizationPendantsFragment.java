/*
 * Shows one group of organization pendants in a GridView, with single selection stored on the item
 * beans themselves. A tap selects the tapped item and clears all the others, then reports the
 * tapped item to an OnSelectItemListener set from outside. updateList applies a wear or unwear
 * result for one record, and clearSelectStatus drops the selection but keeps the wear state. Each
 * change ends with notifyDataSetChanged so the grid redraws from the beans.
 */
package cn.rongcloud.rce.kit.ui.me.pendants.fragment;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cn.rongcloud.BaseFragment;
import cn.rongcloud.common.bean.TabPendantsItemBean;
import cn.rongcloud.common.bean.TabPendantsListBean;
import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.ui.me.pendants.OnSelectItemListener;
import cn.rongcloud.rce.kit.ui.me.pendants.adapter.OrganizationGridViewAdapter;

public class OrganizationPendantsFragment extends BaseFragment {
    /**
     * 网格列表
     */
    private GridView gridView;

    /**
     * 组织列表
     */
    private OrganizationGridViewAdapter adapter;
    /**
     * This holds the last bean passed to setData, even when that bean is null or empty, and is
     * returned by getTabPendantsListBean.
     */
    private TabPendantsListBean tabPendantsListBean;

    private OnSelectItemListener onSelectItemListener;

    public static OrganizationPendantsFragment getInstance() {
        return new OrganizationPendantsFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.rce_fragment_organization_pendants, null);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initView(view);
    }


    private void initView(@NonNull View view) {
        gridView = (GridView) view.findViewById(R.id.organization_grid_view);
        adapter = new OrganizationGridViewAdapter();
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Only the tapped position triggers the listener. Items after it are still
                // deselected later in this same pass.
                for (int i = 0; i < adapter.getCount(); i++) {
                    TabPendantsItemBean item = adapter.getItem(i);
                    // 选中点击项，其余取消选中
                    if (i == position) {
                        item.setSelected(true);
                        if (onSelectItemListener != null) {
                            onSelectItemListener.onSelectItem(item);
                        }
                    } else {
                        item.setSelected(false);
                    }
                }
                adapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * A null or empty bean returns early and leaves the adapter's previous list in place. If this
     * is called before onViewCreated, the adapter is still null, so the list is kept only in the
     * field and is not shown.
     */
    public void setData(TabPendantsListBean bean) {
        tabPendantsListBean = bean;
        if (bean == null || bean.getList() == null || bean.getList().isEmpty()) {
            return;
        }
        if (adapter != null) {
            adapter.setList(bean.getList());
        }
    }

    /**
     * When status is true, the matching item becomes worn and selected and every other item is
     * unworn and unselected. For example, with records 5, 7 and 9, updateList(7, true) leaves only
     * 7 worn. When status is false, only the first matching item is cleared and the loop stops
     * there.
     */
    public void updateList(int recordId, boolean status) {
        if (adapter == null) {
            return;
        }
        for (int i = 0; i < adapter.getCount(); i++) {
            TabPendantsItemBean item = adapter.getItem(i);
            if (status) {
                if (item != null) {
                    if (item.getRecordId() == recordId) {
                        item.setWearStatus(true);
                        item.setSelected(true);
                    } else {
                        item.setWearStatus(false);
                        item.setSelected(false);
                    }
                }
            } else {
                if (item != null && item.getRecordId() == recordId) {
                    item.setWearStatus(false);
                    item.setSelected(false);
                    break;
                }
            }
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Only the selected flag is cleared here; wear status is left untouched.
     */
    public void clearSelectStatus() {
        if (adapter != null) {
            for (int i = 0; i < adapter.getCount(); i++) {
                TabPendantsItemBean item = adapter.getItem(i);
                if (item != null) {
                    item.setSelected(false);
                }
            }
            adapter.notifyDataSetChanged();
        }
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
        // Redrawing on resume shows any item changes made while the fragment was paused.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }
}
