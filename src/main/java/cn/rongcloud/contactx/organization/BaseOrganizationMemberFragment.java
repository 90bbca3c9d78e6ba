/*
 * Shows one level of an organization tree as a member list, with a breadcrumb of the path above
 * it. On start it fetches the starting organization's info, builds organizationPathNodes from its
 * path plus itself, and loads the last node. Drilling into a department or sub-company pushes a
 * node, while back or a breadcrumb tap pops nodes. Each load goes through
 * showCurrentOrganizationMembers, which chains organization info, then department info for the
 * manager id, then direct members, and hands the members to the subclass's adapter. The first
 * visible row of a level is saved on leaving it and restored once on returning.
 */
package cn.rongcloud.contactx.organization;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.rongcloud.BaseFragment;
import cn.rongcloud.common.CommonConstant;
import cn.rongcloud.common.util.log.SLog;
import cn.rongcloud.contact.R;
import cn.rongcloud.contactx.common.OnOrganizationItemClickListener;
import cn.rongcloud.contactx.common.OnSubCompanyItemClickListener;
import cn.rongcloud.esreport.EsReportUtils;
import cn.rongcloud.searchx.common.ActionBarTitleProvider;
import cn.rongcloud.searchx.common.OnBackPressedListener;
import cn.rongcloud.utils.GsonUtil;
import cn.rongcloud.widget.HorizontalListView;

import io.rong.imkit.RceErrorCode;
import io.rong.imkit.model.BaseOrgMemberInfo;
import io.rong.imkit.model.DepartmentInfo;
import io.rong.imkit.model.OrganizationMemberInfo;
import io.rong.imkit.model.OrganizationPathInfo;
import io.rong.imkit.model.OrganizationType;
import io.rong.imkit.model.imenum.CompanyType;
import io.rong.imkit.rcelib.OrganizationTask;
import io.rong.imkit.rcelib.SimpleResultCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 功能描述:用来展示组织架构列表的Item
 * 要求：展示出当前的名字，点击后展示当前路径名称，通过点击item切换至下一级目录
 *
 */
public abstract class BaseOrganizationMemberFragment extends BaseFragment
        implements OnOrganizationItemClickListener, OnSubCompanyItemClickListener, OnBackPressedListener, ActionBarTitleProvider {

    private static final String TAG = "OrganizationMemberAdapter";
    /**
     * Argument keys read in onCreate: the starting organization id, whether back pops to the
     * parent level, and a value kept in addressBookAuth.
     */
    public static final String INITIAL_ORGANIZATION_ID = "departId";
    public static final String SHOW_PARENT_ON_BACK_PRESSED = "showParentOnBackPressed";
    public static final String ADDRESS_BOOK_AUTH = "addressBookAuth";
    private HorizontalListView horizontalListView;

    protected BaseOrganizationMemberAdapter organizationMemberAdapter;
    protected LinearLayoutManager layoutManager;

    /**
     * 当前展示列表的Id
     */
    protected String currentOrganizationId;


    /**
     * 当前展示列表的信息
     */
    protected OrganizationMemberInfo currentOrganizationMemberInfo;
    /**
     * 用来存储组织目录路径
     */
    protected List<OrganizationPathNode> organizationPathNodes;

    private OrganizationPathAdapter organizationPathAdapter;

    /**
     * 保存上一次的列表位置
     */
    private Map<String, Integer> lastVisibleItemPositions;

    /**
     * Defaults to true, but onCreate overwrites it whenever arguments exist; Bundle.getBoolean
     * yields false for a missing key, so arguments without this key turn off popping between
     * levels.
     */
    protected boolean showParentOnBackPressed = true;

    protected String addressBookAuth;

    public BaseOrganizationMemberFragment() {
        // Keys are organization ids; values are the first visible adapter position saved when
        // leaving that organization for a child or parent.
        lastVisibleItemPositions = new HashMap<>();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            currentOrganizationId = bundle.getString(INITIAL_ORGANIZATION_ID);
            showParentOnBackPressed = bundle.getBoolean(SHOW_PARENT_ON_BACK_PRESSED);
            addressBookAuth = bundle.getString(BaseOrganizationMemberFragment.ADDRESS_BOOK_AUTH);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.rce_contactx_module_organization_member_fragment, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Views are wired only once the fragment has a view; initBaseView also starts the first
        // load.
        if (getView() != null) {
            initBaseView(getView());
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDepartItemClick(String organizationId, String organizationName) {
        // Example: viewing A with row 7 first visible, tapping department B stores {A: 7}, makes
        // the path [.., A, B] and loads B from row 0; returning to A later scrolls back to row 7.
        // A node that contains already reports in the path is ignored, so repeated taps do not
        // stack duplicates.
        OrganizationPathNode organizationPathNode = new OrganizationPathNode(organizationId, organizationName);
        if (!organizationPathNodes.contains(organizationPathNode)) {
            lastVisibleItemPositions.put(currentOrganizationId, layoutManager.findFirstVisibleItemPosition());
            organizationPathNodes.add(organizationPathNode);
            showCurrentOrganizationMembers();
        }
    }

    @Override
    public void onSubCompanyItemClick(String organizationId, String organizationName) {
        // Same push and scroll save as onDepartItemClick, used for a sub-company row.
        OrganizationPathNode organizationPathNode = new OrganizationPathNode(organizationId, organizationName);
        if (!organizationPathNodes.contains(organizationPathNode)) {
            lastVisibleItemPositions.put(currentOrganizationId, layoutManager.findFirstVisibleItemPosition());
            organizationPathNodes.add(new OrganizationPathNode(organizationId, organizationName));
            showCurrentOrganizationMembers();
        }
    }

    @Override
    public boolean onBackPressed() {
        // Returns false, leaving the back press to the host, when popping is off or the path has
        // only one node.
        return showParentOnBackPressed && showParentOrganizationMember();
    }

    public boolean showParentOrganizationMember(){
        // This never removes the first node; after popping, the parent becomes current and
        // reloads, restoring its saved scroll row.
        if (organizationPathNodes.size() > 1) {
            organizationPathNodes.remove(organizationPathNodes.size() - 1);
            showCurrentOrganizationMembers();
            return true;
        }
        return false;
    }

    protected void initBaseView(View view) {
        horizontalListView = view.findViewById(R.id.horizontalListViewEx);

        RecyclerView recyclerView = view.findViewById(R.id.recyclerView);
        // Kept in a field because clicks read the first visible row from it and each load scrolls
        // it.
        recyclerView.setLayoutManager(layoutManager = new LinearLayoutManager(getActivity()));
        // The subclass supplies the adapter through onResolveAdapter each time the view is built.
        recyclerView.setAdapter(organizationMemberAdapter = onResolveAdapter());

        organizationPathAdapter = new OrganizationPathAdapter();
        horizontalListView.setAdapter(organizationPathAdapter);
        horizontalListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Keeps nodes 0..position and drops the rest; e.g. with path [Company, Sales,
                // East], tapping position 0 leaves [Company] and loads it. Tapping the last node
                // drops nothing and reloads the current level.
                organizationPathNodes.subList(position + 1, organizationPathNodes.size()).clear();
                showCurrentOrganizationMembers();
            }
        });

        // The list must exist before the load starts, since the async result and every click
        // handler read or append to it.
        organizationPathNodes = new ArrayList<>();
        loadOrganizationPathInfo();
    }

    protected void loadOrganizationPathInfo() {
        // Fetches the starting organization given by the arguments, once per view creation.
        OrganizationTask.getInstance().getOrganizationInfo(currentOrganizationId,
                new SimpleResultCallback<OrganizationMemberInfo>() {
            @Override
            public void onSuccessOnUiThread(OrganizationMemberInfo organizationMemberInfo) {
                // A null result or a null path leaves the path empty and loads no members.
                if (organizationMemberInfo != null) {
                    Log.d(TAG,"组织架构111OrganizationMemberInfo onSuccessOnUiThread: " + GsonUtil.getInstance().objToJson(organizationMemberInfo));
                    //根据接口返回数据显示
                    List<OrganizationPathInfo> path = organizationMemberInfo.getPath();
                    OrganizationPathInfo organizationPathInfo = new OrganizationPathInfo();
                    organizationPathInfo.setId(organizationMemberInfo.getId());
                    organizationPathInfo.setName(organizationMemberInfo.getName());
                    organizationPathInfo.setType(organizationMemberInfo.getType());
                    if (path != null){
                        // Appends the organization itself to the returned ancestor list, so the
                        // loop turns ancestors and self, in the order given, into breadcrumb
                        // nodes; e.g. path [Company, Sales] for East gives [Company, Sales, East].
                        path.add(organizationPathInfo);
                        for (int i = 0; i < path.size(); i++) {
                            OrganizationPathInfo pathInfo = path.get(i);
                            OrganizationType type = pathInfo.getType();
                            OrganizationPathNode node = new OrganizationPathNode(pathInfo.getId(), pathInfo.getName());
                            organizationPathNodes.add(node);
                        }
                        //跳转到自身
                        OrganizationPathNode organizationPathNode = new OrganizationPathNode(organizationMemberInfo.getId(), organizationMemberInfo.getName());
                        // A separate self node is added only for a department that contains does
                        // not already find.
                        if (organizationMemberInfo.getType() == OrganizationType.DEPARTMENT &&
                                !organizationPathNodes.contains(organizationPathNode)) {
                            //如果自身是部门，并且也没有添加进去
                            organizationPathNodes.add(organizationPathNode);
                        }
                        // Subclasses can override showInitialData to change what happens once the
                        // path is built.
                        showInitialData();
                    }
                }
            }
        });
    }

    protected void showInitialData(){
        showCurrentOrganizationMembers();
    }

    protected void onLoadCurrentOrganizationMembers(List<BaseOrgMemberInfo> departmentMemberInfos) {
        organizationMemberAdapter.setOrganizationMemberInfos(departmentMemberInfos);
        organizationMemberAdapter.notifyDataSetChanged();

        // remove both reads and forgets the saved row, so it is used once; a level with no saved
        // entry starts at row 0.
        Integer position = lastVisibleItemPositions.remove(currentOrganizationId);
        layoutManager.scrollToPositionWithOffset(position == null ? 0 : position, 0);
    }

    protected void showCurrentOrganizationMembers() {
        if (organizationPathNodes.size() > 0) {
            // The last path node decides which organization loads; with an empty path the previous
            // id stays.
            currentOrganizationId = organizationPathNodes.get(organizationPathNodes.size() - 1).getId();
            // The id is also stored in the shared CommonConstant.targetOrgId and reported through
            // EsReportUtils on every load.
            CommonConstant.targetOrgId = currentOrganizationId;
            // 上报组织id
            EsReportUtils.getInstance().reportContactPath(currentOrganizationId);
        }
        organizationPathAdapter.setOrganizationNames(organizationPathNodes);
        organizationPathAdapter.notifyDataSetChanged();
        if (organizationPathAdapter.getCount() > 1) {
            // Posted so the selection runs after the breadcrumb has laid out its new items,
            // scrolling it to the newest node.
            horizontalListView.post(new Runnable() {
                @Override
                public void run() {
                    horizontalListView.setSelection(organizationPathAdapter.getCount() - 1);
                }
            });
        }

        // Last step of the load chain: members arrive only after the manager id has been set on
        // the adapter.
        final SimpleResultCallback<List<BaseOrgMemberInfo>> callback = new SimpleResultCallback<List<BaseOrgMemberInfo>>() {
            @Override
            public void onSuccessOnUiThread(List<BaseOrgMemberInfo> departmentMemberInfos) {
                Log.d(TAG,"组织架构departmentMemberInfos onSuccessOnUiThread: " + GsonUtil.getInstance().objToJson(departmentMemberInfos));
                cancelLoading();
                // Loading is cancelled first, but the adapter is touched only while the fragment
                // is still added and its activity is not finishing.
                if (!isAdded() || getActivity().isFinishing()) {
                    return;
                }
                onLoadCurrentOrganizationMembers(departmentMemberInfos);
            }

            @Override
            public void onFailOnUiThread(RceErrorCode errorCode) {
                SLog.e("Teams-Log", TAG, "Getting department info was failed with error code: " + errorCode);
                super.onFailOnUiThread(errorCode);
                cancelLoading();
            }
        };

        // First step: organization info for the current id, stored in
        // currentOrganizationMemberInfo, whose id then drives the department lookup.
        SimpleResultCallback organizationInfoCallback = new SimpleResultCallback<OrganizationMemberInfo>() {

            @Override
            public void onSuccessOnUiThread(OrganizationMemberInfo organizationMemberInfo) {
                BaseOrganizationMemberFragment.this.currentOrganizationMemberInfo = organizationMemberInfo;
                Log.d(TAG,"组织架构OrganizationMemberInfo onSuccessOnUiThread: " + GsonUtil.getInstance().objToJson(organizationMemberInfo));
                String organizationId = organizationMemberInfo.getId();
                OrganizationTask.getInstance().getDepartmentInfo(organizationId,
                        new SimpleResultCallback<DepartmentInfo>() {
                    @Override
                    public void onSuccessOnUiThread(DepartmentInfo departmentInfo) {
                        Log.d(TAG,"组织架构 DepartmentInfo onSuccessOnUiThread: " + GsonUtil.getInstance().objToJson(departmentInfo));
                        String managerId = departmentInfo.getManagerId();
                        // Set before members are requested, so the rows built from them see this
                        // department's manager.
                        organizationMemberAdapter.setOrganizationManagerId(managerId);
                        OrganizationTask.getInstance().getBasicDirectOrgMembers(currentOrganizationId, callback);
                    }

                    // A failed department lookup still loads the members, with the manager id
                    // cleared.
                    @Override
                    public void onFailOnUiThread(RceErrorCode errorCode) {
                        super.onFailOnUiThread(errorCode);
                        Log.d(TAG,"组织架构 onFailOnUiThread: " + "onFailOnUiThread");
                        organizationMemberAdapter.setOrganizationManagerId(null);
                        cancelLoading();
                        OrganizationTask.getInstance().getBasicDirectOrgMembers(currentOrganizationId, callback);
                    }
                });

            }

            @Override
            public void onFailOnUiThread(RceErrorCode errorCode) {
                // When organization info fails, the chain stops here: no department or member
                // request is made and the list keeps its previous rows.
                super.onFailOnUiThread(errorCode);
                cancelLoading();
            }
        };

        OrganizationTask.getInstance().getOrganizationInfo(currentOrganizationId,organizationInfoCallback);
    }


    /**
     * Called from initBaseView; each subclass supplies the adapter that builds and binds the
     * member rows.
     */
    protected abstract BaseOrganizationMemberAdapter onResolveAdapter();

    @Override
    public boolean onBackClick() {
        // Back clicks are not consumed here; popping between levels happens only in onBackPressed.
        return false;
    }

    @Override
    public String getTitle() {
        //返回公司名称
        OrganizationMemberInfo organizationMemberInfo = OrganizationTask.getInstance().getOrganizationInfo(currentOrganizationId);
        if (!organizationMemberInfo.getPath().isEmpty() && organizationMemberInfo.getCompanyType() != CompanyType.INDEPENDENT){
             return organizationMemberInfo.getPath().get(0).getName();
        }
        return organizationMemberInfo.getName();
    }
}
