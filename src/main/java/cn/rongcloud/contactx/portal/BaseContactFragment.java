/*
 * Shows a BaseContactAdapter in a vertical RecyclerView and refills it whenever contact-related
 * data may have changed. onCreate registers with EventBus and the star-contact observer and gets
 * the adapter from the subclass, onCreateView attaches it, onActivityCreated starts the first
 * load, and onDestroy unregisters both. loadData branches on user type: visitors get only the
 * fixed rows, while other users trigger a chain of company, organization and star-contact lookups
 * that feed setData. Each update event reruns the whole load, and friend requests only redraw.
 */
package cn.rongcloud.contactx.portal;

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

public abstract class BaseContactFragment extends Fragment implements UserTask.StarContactChangedObserver {
    private static final String TAG = "BaseContactFragment";
    protected RecyclerView recyclerView;
    protected BaseContactAdapter adapter;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        EventBus.getDefault().register(this);
        UserTask.getInstance().addStarContactChangedObserver(this);

        // Created in onCreate so the adapter exists before onCreateView attaches it.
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

        loadData();
    }

    private void loadData() {
        // Visitors skip the company and organization queries and get only the rows from
        // setOtherData.
        if (UserType.VISITOR.equals(CacheTask.getInstance().getMyStaffInfo().getUserType())) {
            UserTask.getInstance().getStarContactList(new SimpleResultCallback<List<StaffInfo>>() {
                @Override
                public void onSuccessOnUiThread(List<StaffInfo> staffInfos) {
                    // reset comes before setOtherData because setOtherData appends and would
                    // otherwise duplicate rows on reload.
                    adapter.reset();
                    adapter.setOtherData(staffInfos);
                }
            });
        } else {
            String companyId = CacheTask.getInstance().getMyStaffInfo().getCompanyId();
            // A one-element array lets the anonymous callbacks store the company, since captured
            // locals must be effectively final.
            final CompanyInfo companyInfo[] = new CompanyInfo[1];
            // These lists are fresh on every loadData call, so results from an earlier load are
            // not carried into a reload.
            List<StaffInfo> starStaffInfo = new ArrayList<>();
            List<OrganizationMemberInfo> memberInfos = new ArrayList<>();

            CompanyTask.getInstance().getAllRootCompaniesFromDb(new SimpleResultCallback<List<CompanyInfo>>() {
                @Override
                public void onSuccessOnUiThread(List<CompanyInfo> companyInfos) {
                    if (companyInfos != null) {
                        // The iterator's remove avoids the ConcurrentModificationException a
                        // for-each removal would throw; dropping the user's own company leaves
                        // only the others.
                        for (Iterator<CompanyInfo> iterator = companyInfos.iterator(); iterator.hasNext(); ) {
                            CompanyInfo next = iterator.next();
                            if (next.getId().equals(CacheTask.getInstance().getMyStaffInfo().getCompanyId())) {
                                iterator.remove();
                            }
                        }
                    }
                    // Example: four root companies including the user's own leave three, so the
                    // other-companies row shows 3; a null result counts as 0.
                    int otherCompanyCount = companyInfos == null ? 0 : companyInfos.size();
                    CompanyTask.getInstance().getCompanyInfo(companyId, new SimpleResultCallback<CompanyInfo>() {
                        @Override
                        public void onSuccessOnUiThread(CompanyInfo companyInfoResult) {
                            companyInfo[0] = companyInfoResult;
                            OrganizationTask.getInstance().getOrganizationInfoUnderCompany(CacheTask.getInstance().getUserId(), companyInfoResult, new SimpleResultCallback<List<OrganizationMemberInfo>>() {
                                @Override
                                public void onSuccessOnUiThread(List<OrganizationMemberInfo> organizationMemberInfos) {
                                    // Both the organization callback and the star-list callback
                                    // fill these shared holders and each calls setData, so
                                    // whichever finishes later rebuilds the list with both
                                    // results.
                                    memberInfos.addAll(organizationMemberInfos);
                                    // Results can arrive after the fragment is detached; isAdded
                                    // stops the adapter from being refilled then.
                                    if (isAdded()) {
                                        adapter.setData(companyInfo[0], memberInfos, starStaffInfo, otherCompanyCount);
                                    }
                                }
                            });
                        }
                    });
                    // Started in parallel with the company lookup rather than after it, so the two
                    // callbacks may finish in either order.
                    UserTask.getInstance().getStarContactList(new SimpleResultCallback<List<StaffInfo>>() {
                        @Override
                        public void onSuccessOnUiThread(List<StaffInfo> staffInfos) {
                            starStaffInfo.addAll(staffInfos);
                            if (isAdded()) {
                                adapter.setData(companyInfo[0], memberInfos, starStaffInfo, otherCompanyCount);
                            }
                        }
                    });
                }
            });
        }
    }

    /**
     * Every event handler here runs on the main thread and reruns the full load, rebuilding every
     * row.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(RouterEvent.StaffCompanyUpdateEvent staffCompanyUpdateEvent) {
        loadData();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(RouterEvent.AliasChangedEvent aliasChangedEvent) {
        loadData();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(RouterEvent.StaffInfoUpdateEvent updateEvent) {
        loadData();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(RouterEvent.OnContactNeedUpdateEvent contactNeedUpdateEvent) {
        loadData();
    }

    /**
     * Reached both through the UserTask observer registered in onCreate and, via the annotation,
     * through EventBus.
     */
    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onStarContactChanged() {
        loadData();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(RouterEvent.FriendRequestEvent friendRequestEvent) {
        // A friend request only rebinds the existing rows; no data is reloaded.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregistering balances onCreate so neither EventBus nor UserTask keeps calling this
        // fragment after it is destroyed.
        EventBus.getDefault().unregister(this);
        UserTask.getInstance().removeStarContactChangedObserver(this);
    }

    /**
     * Called once from onCreate, before any view exists.
     */
    protected abstract BaseContactAdapter onResolveAdapter();

}
