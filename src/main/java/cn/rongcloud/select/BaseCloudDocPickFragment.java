/*
 * Shows cloud documents for picking, in multi-select or single-select mode depending on the
 * subclass. onViewCreated creates the search service and the local document store, registers with
 * PickManager, builds the list, and then loads data. Loading first reads up to 50 locally stored
 * documents and falls back to an empty-keyword server search, whose result is also saved locally.
 * handleData sorts the documents newest first and turns each into a CloudDocItemModel row with a
 * click listener. In multi mode a click toggles the id in PickManager's staff set, up to 5 ids; in
 * single mode it forwards the id to the item-click listener.
 */
package cn.rongcloud.select;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import cn.rongcloud.BaseFragment;
import cn.rongcloud.common.manager.ServerAddressManager;
import cn.rongcloud.common.net.client.ErrorCodeResult;
import cn.rongcloud.common.net.client.ResultCallBack;
import cn.rongcloud.common.net.client.RetrofitClient;
import cn.rongcloud.common.util.TimeUtil;
import cn.rongcloud.common.util.ToastUtil;
import cn.rongcloud.common.util.log.SLog;
import cn.rongcloud.contact.R;
import cn.rongcloud.contactx.common.OnCloudDocItemClickListener;
import cn.rongcloud.picker.PickManager;
import cn.rongcloud.searchx.service.ISearchService;
import cn.rongcloud.select.adapter.SelectCloudDocListAdapter;
import cn.rongcloud.select.model.CloudDocItemModel;
import cn.rongcloud.select.model.ListItemModel;

import io.rong.imkit.database.impl.CloudDocDBImpl;
import io.rong.imkit.model.internal.InternaSearchCloudDocInfo;
import io.rong.imkit.rcelib.SimpleResultCallback;
import io.rong.imkit.utils.OgUrlParserUtils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Subclasses only choose the mode; isMulti is read when the adapter is built and again for every
 * row in handleData, so it should return the same value each time.
 */
public abstract class BaseCloudDocPickFragment extends BaseFragment implements PickManager.OnCheckStatusUpdateListener {
    /**
     * 多选/单选的模式子类实现
     */
    public abstract boolean isMulti();

    /**
     * Created in onViewCreated and used only by the server fallback in getRecentListFromServer.
     */
    private ISearchService service;
    private SelectCloudDocListAdapter adapter;
    /**
     * Local document store: read first by initData, and written with each server result.
     */
    private CloudDocDBImpl cloudDocDBImpl;
    private final String TAG = "BaseCloudDocPickFragment";
    /**
     * May stay null, in which case single-mode clicks do nothing.
     */
    private OnCloudDocItemClickListener onCloudDocItemClickListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_select_conversation_list, container, false);
    }
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        service = RetrofitClient.newInstance().createService(ISearchService.class);
        cloudDocDBImpl = new CloudDocDBImpl();

        preInit();
        // Registered before any rows exist and removed in onDestroyView, so PickManager never
        // calls back into a destroyed view.
        PickManager.getInstance().registerOnCheckStatusUpdateListener(this);
        // Must run before initData, because handleData and onCheckStatusUpdate both use the
        // adapter created here.
        initRecyclerView(view);
        initData();
    }
    public void setOnItemClickListener(OnCloudDocItemClickListener onCloudDocItemClickListener){
        this.onCloudDocItemClickListener = onCloudDocItemClickListener;
    }

    private void preInit(){
    }
    private void initData() {
        showLoading();
        //获取数据，优先从数据库读取，数据库没有查到数据时再向服务器请求
        cloudDocDBImpl.getAllInfoByLimit(50,new SimpleResultCallback<List<InternaSearchCloudDocInfo>>() {
            @Override
            public void onSuccessOnUiThread(List<InternaSearchCloudDocInfo> list) {
                // The result can arrive after the fragment is detached, and handleData calls
                // getString, which needs an attached fragment.
                if (!isAdded()) return;
                if (list != null && list.size() > 0){
                    //从数据库读取
                    handleData(list,false);
                } else {
                    //服务器请求

                    getRecentListFromServer();
                }
            }
        });
    }
    private void getRecentListFromServer(){
        Map<String,Object> params = new HashMap<>();
        // An empty keyword is sent, so the search is not narrowed by any text.
        params.put("keyword","");
        service.searchCloudDoc(ISearchService.CLOUD_DOC_SEARCH,params).enqueue(new ResultCallBack<List<InternaSearchCloudDocInfo>>() {
            @Override
            public void onResponse(List<InternaSearchCloudDocInfo> data) {
                if (!isAdded()) return;
                // handleData sorts this same list and sets a URL on each entry, so the list saved
                // below is already sorted and carries the built URLs.
                handleData(data,true);

                if (cloudDocDBImpl != null){
                    SLog.d("Teams-Log",TAG, "保存云文档搜索数据到数据库", true);
                    cloudDocDBImpl.saveInfoToDB(data);
                }
            }

            @Override
            public void onError(ErrorCodeResult result) {
                // Only the loading view is hidden and the server's message shown; the list keeps
                // whatever it showed before.
                cancelLoading();
                ToastUtil.showToast(result.errorMsg);
            }
        });
    }
    private void handleData(List<InternaSearchCloudDocInfo> data,boolean isFromServer){
        List<ListItemModel> models = new ArrayList<>();
        // Sorts the caller's list in place, so the caller sees the new order too.
        sortByUpdateTime(data);
        for (InternaSearchCloudDocInfo info : data) {
            String id = info.getGuid(); // docGuid
            String docIcon = info.getIcon();
            String docTitle = info.getName();
            String docDetail = "";
            // Without highlight data the detail line stays an empty string.
            if (info.getHighLight() != null){
                docDetail = info.getHighLight().getContent();
                //        <em>ll </em>
                if (!TextUtils.isEmpty(docDetail)){
                    // Both tags are removed but the text between them is kept, so "<em>ll </em>"
                    // becomes "ll ".
                    docDetail = docDetail.replace("<em>","");
                    docDetail = docDetail.replace("</em>","");
                }
            }
            String docType = info.getType();
            boolean space = info.getSpace();
            // The timestamp is formatted as "yyyy-MM-dd HH:mm" and inserted into the update-time
            // string resource.
            String docTime = getString(R.string.rce_cloud_doc_update_time,TimeUtil.formatTimeSimpleToString(info.getUpdateAt(),"yyyy-MM-dd HH:mm"));

            // Only server results get a URL here; rows read from the local store keep whatever URL
            // they already hold.
            if (isFromServer){
                //从服务器拿到数据来规范数据结构
                String middle = OgUrlParserUtils.getMiddleByDocType(docType, space);
                // URL = document server address + a path segment chosen from the doc type and
                // space flag + the guid.
                String url = ServerAddressManager.getInstance().getServerAddress().getDocServer() + middle + id;
                info.setUrl(url);
            }


            CloudDocItemModel model = new CloudDocItemModel();
            model.setId(id);
            model.setDocTitle(docTitle);
            model.setDocDetail(docDetail);
            model.setDocIcon(docIcon);
            model.setDocTime(docTime);
            // Every new row starts unchecked whatever PickManager holds; refreshPage is what
            // copies PickManager's state back into the rows.
            model.setChecked(false);

            if (isMulti()){
                model.setListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The row's own flag decides the direction: checked rows are unchecked and
                        // removed from PickManager, unchecked rows are added.
                        if (model.isChecked()){
                            //取消选中
                            model.setChecked(false);
                            PickManager.getInstance().checkStaff(id, false);
                            // The row is looked up by id at click time rather than by a captured
                            // position.
                            adapter.notifyItemChanged(findPositionByTargetId(id));

                        } else {
                            // The limit counts every id in PickManager's checked staff set. With 5
                            // already checked, a sixth click only shows the toast and changes
                            // nothing.
                            if (PickManager.getInstance().getCheckedStaffIds().size() == 5){
                                ToastUtil.showToast(getString(R.string.qf_txt_maximum_selection,5));
                            } else {
                                //选中
                                model.setChecked(true);
                                PickManager.getInstance().checkStaff(id, true);
                                adapter.notifyItemChanged(findPositionByTargetId(id));
                            }
                        }
                    }
                });
            } else {
                model.setListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The guid is the only thing passed on; the URL set above is not.
                        if(onCloudDocItemClickListener != null){
                            onCloudDocItemClickListener.onDocItemClick(id);
                        }
                    }
                });
            }
            models.add(model);
        }
        // Replaces the whole list, so calling this again discards earlier rows and their checked
        // flags.
        adapter.setModelList(models);
        adapter.notifyDataSetChanged();
        cancelLoading();
    }

    @Override
    public void onCheckStatusUpdate(String id) {
        // Only redraws; the row's checked flag is not changed here. An id that is not in the list
        // causes a full redraw.
        if (findPositionByTargetId(id) != -1){
            adapter.notifyItemChanged(findPositionByTargetId(id));
        } else {
            adapter.notifyDataSetChanged();
        }
    }


    /**
     * Resyncs every row's checked flag with PickManager's staff ids; does nothing before
     * initRecyclerView has created the adapter.
     */
    public void refreshPage() {
        if (adapter != null){
            Set<String> ids = PickManager.getInstance().getCheckedStaffIds();
            List<ListItemModel> models = adapter.getModelList();
            for (int i = 0; i < models.size(); i++) {
                ListItemModel model = models.get(i);
                if (model instanceof CloudDocItemModel){
                    CloudDocItemModel temp = (CloudDocItemModel) model;
                    if (!ids.contains(temp.getId())){
                        temp.setChecked(false);
                    } else {
                        temp.setChecked(true);
                    }
                }
            }
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Null or empty lists are returned untouched; other lists are ordered by updateAt, newest
     * first.
     */
    private void sortByUpdateTime(List<InternaSearchCloudDocInfo> list) {
        if (list==null || list.size()  == 0){
            return;
        }
        list.sort(new Comparator<InternaSearchCloudDocInfo>() {
            @Override
            public int compare(InternaSearchCloudDocInfo o1, InternaSearchCloudDocInfo o2) {
                // Explicit comparisons give -1, 1 or 0 without subtracting timestamps; for
                // example, updateAt 200 is placed before 100.
                if (o1.getUpdateAt() > o2.getUpdateAt()){
                    return -1;
                } else if (o1.getUpdateAt() < o2.getUpdateAt()){
                    return 1;
                } else {
                    return 0;
                }
            }
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with the registration in onViewCreated.
        PickManager.getInstance().unRegisterOnCheckStatusUpdateListener(this);
    }
    /**
     * Linear scan that returns the index of the first row whose id matches, or -1 if there is
     * none.
     */
    private int findPositionByTargetId(String targetId) {
        List<ListItemModel> models = adapter.getModelList();
        for (int i = 0; i < models.size(); i++) {
            ListItemModel model = models.get(i);
            if (TextUtils.equals(model.getId(),targetId)){
                return i;
            }
        }
        return -1;
    }
    private void initRecyclerView(View view) {
        // The shared layout's recent-contact title is hidden when present; a layout without it is
        // fine.
        View tv_title_recent_contact = view.findViewById(R.id.tv_title_recent_contact);
        if (tv_title_recent_contact != null){
            tv_title_recent_contact.setVisibility(View.GONE);
        }
        RecyclerView mRV = view.findViewById(R.id.rv_conversation_list);
        adapter = new SelectCloudDocListAdapter(getActivity());
        // The mode is set before the adapter is attached, so the first bind already uses it.
        adapter.setMulti(isMulti());
        closeDefaultAnimator(mRV);
        mRV.setLayoutManager(new LinearLayoutManager(getActivity()));
        mRV.setAdapter(adapter);
    }
    /**
     * Zero durations and no change animations make notifyItemChanged redraw a toggled row at once;
     * the cast requires the list's animator to be a SimpleItemAnimator.
     */
    public void closeDefaultAnimator(RecyclerView recyclerView) {
        recyclerView.getItemAnimator().setAddDuration(0);
        recyclerView.getItemAnimator().setChangeDuration(0);
        recyclerView.getItemAnimator().setMoveDuration(0);
        recyclerView.getItemAnimator().setRemoveDuration(0);
        ((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
    }
}
