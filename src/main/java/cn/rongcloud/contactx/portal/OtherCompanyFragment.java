/*
 * Lists the root companies other than the signed-in user's own company, using OtherCompanyAdapter.
 * The pick-mode flag comes from the fragment's arguments and sets how the adapter behaves. Header
 * taps expand or collapse a company, and department taps either go to an outside listener or open
 * the organization member screen.
 */
package cn.rongcloud.contactx.portal;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.rongcloud.contact.R;
import cn.rongcloud.contactx.common.OnCompanyCategoryItemClickListener;
import cn.rongcloud.contactx.common.OnOrganizationItemClickListener;
import cn.rongcloud.contactx.organization.OrganizationMemberActivity;

import io.rong.imkit.model.CompanyInfo;
import io.rong.imkit.rcelib.CacheTask;
import io.rong.imkit.rcelib.CompanyTask;
import io.rong.imkit.rcelib.SimpleResultCallback;

import java.util.Iterator;
import java.util.List;

public class OtherCompanyFragment extends Fragment implements OnOrganizationItemClickListener,
        OnCompanyCategoryItemClickListener {
    protected RecyclerView recyclerView;
    protected OtherCompanyAdapter adapter;
    private OnOrganizationItemClickListener onOrganizationItemClickListener;

    /**
     * Stores enablePick in the arguments so it is restored when the fragment is recreated.
     */
    public static OtherCompanyFragment newInstance(boolean enablePick) {
        OtherCompanyFragment fragment = new OtherCompanyFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean("enablePick", enablePick);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing bundle or missing key means not picking; this is the case when the fragment is
        // built with the bare constructor.
        boolean enablePick = false;
        Bundle bundle = getArguments();
        if (bundle != null) {
            enablePick = bundle.getBoolean("enablePick", false);
        }
        // Built in onCreate, before onCreateView attaches it, so both listeners are set before any
        // view holder is created.
        adapter = new OtherCompanyAdapter(this, enablePick);
        adapter.setOnOrganizationItemClickListener(this);
        adapter.setOnCompanyCategoryItemClickListener(this);
    }

    /**
     * The listener must be set before a department tap to replace the default navigation.
     */
    public void setOnOrganizationItemClickListener(
            OnOrganizationItemClickListener onOrganizationItemClickListener) {
        this.onOrganizationItemClickListener = onOrganizationItemClickListener;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.rce_contactx_contact_fragment, container, false);

        recyclerView = rootView.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(adapter);

        // Loads each time the view is created; the adapter is filled when the database callback
        // returns.
        loadData();
        return rootView;
    }

    private void loadData() {
        CompanyTask.getInstance().getAllRootCompaniesFromDb(new SimpleResultCallback<List<CompanyInfo>>() {
            @Override
            public void onSuccessOnUiThread(List<CompanyInfo> companyInfos) {
                // Stops if the fragment was detached while the query was running, since setData
                // needs fragment.getString.
                if (!isAdded())
                    return;
                Iterator<CompanyInfo> iterator = companyInfos.iterator();
                while (iterator.hasNext()) {
                    CompanyInfo companyInfo = iterator.next();
                    // Removes the user's own company by id, so only other companies reach the
                    // adapter.
                    if (companyInfo.getId().equals(CacheTask.getInstance().getMyStaffInfo().getCompanyId())) {
                        iterator.remove();
                    }
                }
                // Hands off the filtered list; setData builds the rows and refreshes the list.
                adapter.setData(companyInfos);
            }
        });

    }

    @Override
    public void onCompanyCategoryItemClick(String companyId, boolean isExpand) {
        // The header passes the requested state; in pick mode the adapter ignores it.
        adapter.expandCompany(companyId, isExpand);
    }

    @Override
    public void onDepartItemClick(String departId, String departName) {
        // An outside listener takes over the tap; otherwise the department id is sent as
        // "organizationId" to the member screen.
        if (onOrganizationItemClickListener != null) {
            onOrganizationItemClickListener.onDepartItemClick(departId, departName);
        } else {
            Intent intent = new Intent(getActivity(), OrganizationMemberActivity.class);
            intent.putExtra("organizationId", departId);
            startActivity(intent);
        }
    }
}
