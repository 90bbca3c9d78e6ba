/*
 * Hosts one grid of pendants for a single tab and keeps the selection and wear flags of its beans
 * in step with user taps and with wear results. Data may arrive through setData before onCreate
 * builds the adapter; it is then only stored, and the first onResume that finds a non-empty stored
 * list loads it. A tap marks exactly that item selected, clears every other, and reports it to the
 * listener set via setOnSelectItemListener.
 */
package cn.rongcloud.pendant.fragment;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import androidx.annotation.Nullable;

import cn.rongcloud.BaseFragment;
import cn.rongcloud.common.bean.TabPendantsItemBean;
import cn.rongcloud.common.bean.TabPendantsListBean;
import cn.rongcloud.contact.R;
import cn.rongcloud.pendant.OnSelectItemListener;
import cn.rongcloud.pendant.adapter.OrganizationGridViewAdapter;

public class ActivityPendantsFragment extends BaseFragment {

    private OrganizationGridViewAdapter adapter;
    private TabPendantsListBean tabPendantsListBean;
    private GridView gridView;
    private OnSelectItemListener onSelectItemListener;
    /**
     * Stays true until onResume actually loads a non-empty list, so an early resume with no data
     * retries on the next one.
     */
    private boolean isFirstLoad = true;

    public static ActivityPendantsFragment getInstance() {
        return new ActivityPendantsFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("1213", "setData: onCreate:组织 ");
        // Created here rather than at construction, so setData calls made before onCreate only
        // store the data.
        adapter = new OrganizationGridViewAdapter();
    }



    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        return layoutInflater.inflate(R.layout.rce_fragment_organization_pendants, null);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Log.d("1213", "setData: onViewCreated:组织 ");
        gridView = view.findViewById(R.id.organization_grid_view);
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Walks every item, not just the tapped one, so after a tap exactly one item in
                // this grid is selected.
                for (int i = 0; i < adapter.getCount(); i++) {
                    TabPendantsItemBean localBean = adapter.getItem(i);
                    if (i == position) {
                        localBean.setSelected(true);
                        if (onSelectItemListener != null) {
                            onSelectItemListener.onSelectItem(localBean);
                        }
                    } else {
                        localBean.setSelected(false);
                    }
                }
                adapter.notifyDataSetChanged();
            }
        });
    }

    public void setData(TabPendantsListBean data) {
        this.tabPendantsListBean = data;
        Log.d("1213", "setData: 组织：" + data + "  adapter==null:" + (adapter == null));
        // A null or empty list is stored but not shown, so the grid keeps whatever list it had
        // before.
        if (data != null && data.getList() != null && !data.getList().isEmpty() && adapter != null) {
            Log.d("1213", "setData: 111");
            adapter.setList(data.getList());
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
        Log.d("1213", "onPause: ActivityP");
    }

    /**
     * Clears selection only; wear flags and the badge they drive are left as they are.
     */
    public void clearSelectStatus() {
        if(adapter != null){
            for (int i = 0; i < adapter.getCount(); i++) {
                TabPendantsItemBean localBean = adapter.getItem(i);
                if (localBean != null) {
                    localBean.setSelected(false);
                }
            }
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * With wearValue true, the item with recordId becomes both worn and selected and every other
     * item loses both flags, e.g. ids 3, 7, 9 with recordId 7 leave only 7 worn. With false, only
     * the first item with that id is cleared and the rest are untouched. If no id matches and
     * wearValue is true, all items end up unworn.
     */
    public void updateList(int recordId, boolean wearValue) {
        if(adapter == null){
            return;
        }
        for (int i = 0; i < adapter.getCount(); i++) {
            TabPendantsItemBean bean = adapter.getItem(i);
            if(wearValue){
                if (bean != null) {
                    if(bean.getRecordId() == recordId){
                        bean.setWearStatus(true);
                        bean.setSelected(true);
                    }else {
                        bean.setWearStatus(false);
                        bean.setSelected(false);
                    }
                }
            }else {
                if (bean != null) {
                    if(bean.getRecordId() == recordId){
                        bean.setWearStatus(false);
                        bean.setSelected(false);
                        break;
                    }
                }
            }
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onResume() {
        super.onResume();
        // After the first load, resuming just redraws, picking up flag changes made to the beans
        // while paused.
        if(isFirstLoad){
            if(tabPendantsListBean != null && tabPendantsListBean.getList() != null && !tabPendantsListBean.getList().isEmpty() && adapter != null){
                Log.d("1213", "setData: 111");
                adapter.setList(tabPendantsListBean.getList());
                isFirstLoad = false;
            }
        }else {
            if(adapter != null){
                adapter.notifyDataSetChanged();
            }
        }
    }
}
