/*
 * Shows the contacts home list and keeps it current. In onCreate it registers for EventBus events
 * and star-contact changes and gets its adapter from the subclass; once the activity exists it
 * loads data. A load chains three callbacks: root companies from the database, minus the user's
 * own, are counted; the user's company info is fetched; then the user's memberships in that
 * company are fetched, and the chain ends in adapter.setData. Update events and star-contact
 * changes rerun the whole load, and onDestroy undoes both registrations.
 */
package cn.rongcloud.contactx.portal.newui;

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

import io.rong.imkit.model.CompanyInfo;
import io.rong.imkit.model.OrganizationMemberInfo;
import io.rong.imkit.model.RouterEvent;
import io.rong.imkit.model.StaffInfo;
import io.rong.imkit.model.UserType;
import io.rong.imkit.rcelib.CacheTask;
import io.rong.imkit.rcelib.CompanyTask;
import io.rong.imkit.rcelib.OrganizationTask;
import io.rong.imkit.rcelib.SimpleResultCallback;
import io.rong.imkit.rcelib.UserTask;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public abstract class BaseContactNewFragment extends Fragment implements UserTask.StarContactChangedObserver {
    private static final String TAG = "BaseContactNewFragment";
    protected RecyclerView recyclerView;
    protected BaseContactNewAdapter adapter;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registered here and removed in onDestroy, so updates arrive for the fragment's whole
        // lifetime, not only while its view exists.
        EventBus.getDefault().register(this);
        UserTask.getInstance().addStarContactChangedObserver(this);
        // The adapter exists before onCreateView so the RecyclerView can be given it at once.
        adapter = onResolveAdapter();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.rce_contactx_contact_fragment, container, false);
        recyclerView = view.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(adapter);
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The first load waits until the hosting activity is created; later loads come from the
        // handlers below.
        loadData();
    }

    protected abstract BaseContactNewAdapter onResolveAdapter();

    private void loadData() {
        StaffInfo staffInfo = CacheTask.getInstance().getMyStaffInfo();
        // With no cached staff info, or for a visitor account, nothing is loaded and the list
        // keeps its current rows.
        if (staffInfo == null || UserType.VISITOR.equals(staffInfo.getUserType())) {
            return;
        }

        final String companyId = staffInfo.getCompanyId();
        // A one-element array lets a nested callback store the company, because locals captured by
        // anonymous classes cannot be reassigned.
        CompanyInfo[] cp = new CompanyInfo[1];
        final List<StaffInfo> starStaffList = new ArrayList<>();
        final List<OrganizationMemberInfo> organizationMemberInfos = new ArrayList<>();
        io.rong.imkit.rcelib.CompanyTask.getInstance().getAllRootCompaniesFromDb(new SimpleResultCallback<List<CompanyInfo>>() {
            @Override
            public void onSuccessOnUiThread(List<CompanyInfo> companyList) {
                if (null != companyList) {
                    // drop the current user's own company from the list
                    Iterator<CompanyInfo> iterator = companyList.iterator();
                    while (iterator.hasNext()) {
                        // The user's staff info is read again on each pass; if it is null, no
                        // company is removed.
                        StaffInfo myStaff = CacheTask.getInstance().getMyStaffInfo();
                        CompanyInfo itemInfo = iterator.next();
                        if (myStaff != null) {
                            if (itemInfo.getId().equals(myStaff.getCompanyId())) {
                                iterator.remove();
                            }
                        }
                    }
                }
                // The count of root companies other than the user's own; for example, three root
                // companies including the user's gives 2, and a null list gives 0.
                int companyCount = companyList == null ? 0 : companyList.size();
                io.rong.imkit.rcelib.CompanyTask.getInstance().getCompanyInfo(companyId, new SimpleResultCallback<CompanyInfo>() {
                    @Override
                    public void onSuccessOnUiThread(CompanyInfo companyInfo) {
                        cp[0] = companyInfo;
                        // Memberships are fetched for the current user id within the company just
                        // received.
                        OrganizationTask.getInstance().getOrganizationInfoUnderCompany(CacheTask.getInstance().getUserId(), companyInfo, new SimpleResultCallback<List<OrganizationMemberInfo>>() {
                            @Override
                            public void onSuccessOnUiThread(List<OrganizationMemberInfo> departList) {
                                // This list is created anew by each loadData call, so results from
                                // earlier loads are not mixed in.
                                organizationMemberInfos.addAll(departList);
                                // The adapter is updated only while the fragment is still
                                // attached, because the callback can arrive after it has been
                                // removed.
                                if (isAdded()) {
                                    adapter.setData(cp[0], organizationMemberInfos, starStaffList, companyCount);
                                }
                            }
                        });
                    }

                });
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(RouterEvent.StaffCompanyUpdateEvent event) {
        loadData();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(RouterEvent.AliasChangedEvent event) {
        loadData();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(RouterEvent.StaffInfoUpdateEvent event) {
        loadData();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(RouterEvent.OnContactNeedUpdateEvent event) {
        loadData();
    }

    @Override
    public void onStarContactChanged() {
        loadData();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(RouterEvent.FriendRequestEvent friendRequestEvent) {
        // A friend request triggers only a rebind of the existing rows, not a reload.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        // Removing the observer matches the registration in onCreate, so star-contact changes no
        // longer reach this fragment after destruction.
        UserTask.getInstance().removeStarContactChangedObserver(this);
    }
}
