/*
 * Base fragment that lets subclasses inflate the layout, then wires the shared list in
 * onViewCreated. It finds R.id.recyclerView, gets the adapter from the subclass and attaches it
 * with a vertical linear layout. setStaffList forwards rows to that adapter and refreshes it, and
 * a click listener is stored for subclasses to use.
 */
package cn.rongcloud.contactx.portal;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.rongcloud.BaseFragment;
import cn.rongcloud.contact.R;
import cn.rongcloud.contactx.common.OnStaffItemClickListener;

import io.rong.imkit.model.StaffInfo;

import java.util.List;

public abstract class BaseStaffListFragment extends BaseFragment {
    protected RecyclerView recyclerView;
    protected BaseStaffListAdapter baseStaffListAdapter;
    protected OnStaffItemClickListener onStaffItemClickListener;

    @Nullable
    @Override
    public abstract View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState);

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The layout returned by the subclass's onCreateView must contain a view with id
        // recyclerView, or the setup below fails.
        initBaseView(view);
    }

    private void initBaseView(View view) {
        recyclerView = view.findViewById(R.id.recyclerView);
        // The adapter is created here, after the view exists, so it stays null until onViewCreated
        // has run.
        baseStaffListAdapter = onResolveAdapter();
        recyclerView.setAdapter(baseStaffListAdapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
    }

    protected abstract BaseStaffListAdapter onResolveAdapter();

    /**
     * Only valid after onViewCreated; the list is appended to the adapter's rows, then
     * notifyDataSetChanged redraws them, since the adapter does not notify itself.
     */
    protected void setStaffList(List<StaffInfo> staffList) {
        this.baseStaffListAdapter.setStaffList(staffList);
        this.baseStaffListAdapter.notifyDataSetChanged();
    }

    public void setOnStaffItemClickListener(OnStaffItemClickListener onStaffItemClickListener) {
        this.onStaffItemClickListener = onStaffItemClickListener;
    }
}
