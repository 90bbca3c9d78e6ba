/*
 * A bottom sheet that loads a paged list from a URL and shows it in a RecyclerView with a
 * load-more footer. newInstance puts the URL in the arguments. onCreateView reads it back and
 * wires the views, and onViewCreated asks for page 1. Later pages come through onLoadMore, and
 * updateDate merges each page into the adapter and switches between the list and the empty layout.
 * Tapping an item routes to its action URL and closes the sheet. A touch listener on the list
 * decides when the sheet may take over a vertical drag.
 */
package cn.rongcloud.rce.kit.dialog;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.rongcloud.common.IconBackgroundView;
import cn.rongcloud.common.net.client.ErrorCodeResult;
import cn.rongcloud.common.net.client.ResultCallBack;
import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.ui.task.TaskModuleManager;
import cn.rongcloud.utils.GsonUtil;
import cn.rongcloud.widget.BaseFullBottomSheetFragment;
import cn.rongcloud.widget.NoDoubleClickListener;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.xuexiang.xui.adapter.recyclerview.DividerItemDecoration;
import com.xuexiang.xui.adapter.recyclerview.RecyclerViewHolder;
import com.xuexiang.xui.utils.DensityUtils;

import io.rong.imkit.model.WorkNoticeMessageDataSourceInfo;
import io.rong.imkit.model.WorkNoticeMessageDocOrCustomerInfo;
import io.rong.imkit.utils.RouteUtils;
import io.rong.imkit.widget.refresh.SmartRefreshLayout;
import io.rong.imkit.widget.refresh.api.RefreshLayout;
import io.rong.imkit.widget.refresh.listener.OnLoadMoreListener;
import io.rong.imkit.widget.refresh.wrapper.RongRefreshFooter;

import java.util.ArrayList;
import java.util.List;

/**
 * The back button's clicks arrive through onNoDoubleClick, and the refresh footer's load-more
 * events arrive through onLoadMore.
 */
public class BottomDaFuMenuDialogFragment extends BaseFullBottomSheetFragment implements NoDoubleClickListener, OnLoadMoreListener {

    /**
     * Bundle key that newInstance writes the URL under and initData reads it from.
     */
    private static final String REQUEST_URL = "requestUrl";
    private static final String REQUEST_URL_PATH = "/qfin-api/rce-smart-assistant/cs/app/list";
    private View view;
    private RecyclerView recyclerView;
    private SmartRefreshLayout mRefreshLayout;
    private BottomDaFuMenuAdapter bottomMenuAdapter;
    private BottomDialogListener listener;
    private IconBackgroundView btnBack;

    public static BottomDaFuMenuDialogFragment newInstance(String requestUrl) {
        Bundle args = new Bundle();
        args.putString(REQUEST_URL, requestUrl);
        BottomDaFuMenuDialogFragment fragment = new BottomDaFuMenuDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * One-based page to request next. It resets to 1 in onViewCreated and moves forward only after
     * a non-empty page arrives.
     */
    private  int pageNum = 1;
    private static final int pageSize = 20;
    private View layoutEmpty;
    private TextView tvTitleDialog;
    private List<WorkNoticeMessageDataSourceInfo> sourceList = new ArrayList<>();
    /**
     * Marks whether the current response belongs to an initial load or an appended page. It
     * decides whether old rows are cleared and how a failure is shown. Once onLoadMore sets it, it
     * stays true until onViewCreated resets it.
     */
    private boolean isLoadMoreRequest = false;
    private String requestUrl; //请求地址
    /**
     * Blocks overlapping requests. Both callbacks clear it before the isAdded check, so a response
     * that arrives after detach does not leave it stuck.
     */
    private boolean isRequesting = false;
    /**
     * Total reported by the server, compared with the adapter's item count to decide whether more
     * pages exist.
     */
    private int totalCount;
    private static final int LIST_MIN_HEIGHT_DP = 200;
    private static final int LIST_MAX_HEIGHT_DP = 400;
    /**
     * Y position recorded at ACTION_DOWN, used to measure how far the finger has moved during a
     * drag.
     */
    private float listTouchDownY;


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The view is inflated only once per fragment instance. A later onCreateView reuses it and
        // runs initView on it again.
        if (view == null) {
            view = inflater.inflate(R.layout.rce_dafu_dialog_bottom, container,false);
        }
        // The sheet wraps its content, and its height is capped at 512dp converted to pixels.
        setWrapContentHeight(true);
        setMaxHeightPx(DensityUtils.dp2px(512));
        // initData must run before onViewCreated starts requestData, because the request needs
        // requestUrl.
        initData();
        initView(view);
        return view;
    }

    private void initData() {
        Bundle args = getArguments();
        if (args != null) {
            requestUrl = args.getString(REQUEST_URL);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // 允许拖动
        BottomSheetBehavior<FrameLayout> b = getBehavior();
        // getBehavior can return null, so dragging and hiding are configured only when a behavior
        // exists.
        if (b != null) {
            b.setDraggable(true);
            // 拖到底部继续下拉可关闭
            b.setHideable(true);
        }
    }

    /**
     * The last accepted click time and view id, with a 1000 ms window, are read by
     * isFastDoubleClick.
     */
    long lastClickTime;
    int  lastClickViewId;
    final long durTime = 1000L;

    protected void initView(View view) {
        btnBack = view.findViewById(R.id.ibtn_back);
        btnBack.setOnClickListener(this);
        tvTitleDialog = view.findViewById(R.id.tv_title);
        recyclerView = view.findViewById(R.id.recyclerView);
        layoutEmpty = view.findViewById(R.id.layout_empty);
        mRefreshLayout = view.findViewById(R.id.rc_refresh);

        // 禁用下拉刷新
        mRefreshLayout.setEnableRefresh(false);
        // 禁用过度滚动
        mRefreshLayout.setEnableOverScrollDrag(false);
        mRefreshLayout.setEnableOverScrollBounce(false);

        mRefreshLayout.setEnableNestedScroll(true); // 关键：让 RefreshLayout 参与嵌套滚动
        RongRefreshFooter footer = new RongRefreshFooter(getContext());
        mRefreshLayout.setRefreshFooter(footer);
        mRefreshLayout.setOnLoadMoreListener(this);
        // RecyclerView 启用嵌套滚动
        recyclerView.setNestedScrollingEnabled(true);
        bottomMenuAdapter = new BottomDaFuMenuAdapter(sourceList);
        // Items with no action or an empty action URL are ignored. Any other item routes to its
        // URL with an empty third argument and then closes the sheet.
        bottomMenuAdapter.setOnItemClickListener((RecyclerViewHolder.OnItemClickListener<WorkNoticeMessageDataSourceInfo>) (itemView, item, position) -> {
            if (item ==null || item.getAction() ==null || TextUtils.isEmpty(item.getAction().getUrl())) {
                return;
            }
            RouteUtils.routeToActionView(itemView.getContext(), item.getAction().getUrl(), "");
            dismiss();
        });

        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false);

        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(
                getContext(), 1, 1, getContext().getResources().getColor(R.color.rce_change_gray_line));
        recyclerView.addItemDecoration(dividerItemDecoration);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(bottomMenuAdapter);

        // 列表区域内优先竖向滑动：防止外层 Sheet 在空隙处错误拖拽
        bindListSheetNestedDrag();
    }

    /**
     * Nested scrolling：在列表上触摸时，由列表优先消费竖向滚动，避免 BottomSheet 先拦截。
     */
    private void bindListSheetNestedDrag() {
        recyclerView.addOnItemTouchListener(new RecyclerView.SimpleOnItemTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
                // ACTION_DOWN locks every ancestor against intercepting. On ACTION_MOVE the lock
                // stays while the list can still scroll up or the finger has moved down at most 8
                // px. Example: the list is at its top and the finger has moved 20 px down, so
                // canScrollUp is false and 20 > 8; the lock is released and the sheet can be
                // dragged down to hide.
                switch (e.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        listTouchDownY = e.getY();
                        disallowParentsIntercept(rv, true);
                        break;
                    case MotionEvent.ACTION_MOVE:
                        float dy = e.getY() - listTouchDownY;
                        boolean canScrollUp = rv.canScrollVertically(-1);
                        boolean lockListForScroll = canScrollUp || dy <= 8f;
                        disallowParentsIntercept(rv, lockListForScroll);
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        disallowParentsIntercept(rv, false);
                        break;
                    default:
                        break;
                }
                // Returning false leaves the events to the RecyclerView itself, so the listener
                // only adjusts what the parents may intercept.
                return false;
            }
        });
    }

    /**
     * Walks the whole ancestor chain rather than only the direct parent, because the sheet
     * container can sit several levels above the list.
     */
    private void disallowParentsIntercept(View childInContainer, boolean disallow) {
        ViewParent parent = childInContainer.getParent();
        while (parent != null) {
            parent.requestDisallowInterceptTouchEvent(disallow);
            parent = parent.getParent();
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Resets paging so that the first response is handled as an initial load and replaces any
        // rows already shown.
        pageNum = 1;
        isLoadMoreRequest = false;
        requestData();
    }

    private void requestData() {
        Log.d(TAG,"常见数据requestData:requestUrl: " + requestUrl);
        // While a request is in flight, further calls return at once, so a load-more fired during
        // the initial load is dropped.
        if (isRequesting) return;
        isRequesting = true;
        Log.d(TAG, "常见数据requestData: requestUrl=" + requestUrl + ", pageNum=" + pageNum + ", isLoadMore=" + isLoadMoreRequest);
        TaskModuleManager.getInstance().getDaFuRelateData(requestUrl, pageNum, pageSize, new ResultCallBack<WorkNoticeMessageDocOrCustomerInfo>() {
            @Override
            public void onResponse(WorkNoticeMessageDocOrCustomerInfo result) {
                isRequesting = false;
                // Once the fragment is no longer added, the response is dropped without touching
                // the views.
                if (!isAdded()) return;
                if (result == null) {
                    handleRequestError();
                    return;
                }
                Log.d(TAG,"常见数据onSuccess: " + GsonUtil.getInstance().objToJson(result));
                updateDate(result, pageNum);
            }

            @Override
            public void onError(ErrorCodeResult error) {
                Log.d(TAG,"常见数据onFail: " + error.errorMsg);
                isRequesting = false;
                if (!isAdded()) return;
                Log.d(TAG,"常见数据onFail: " + error.errorMsg);
                handleRequestError();
            }
        });
    }

    /**
     * A failed page append keeps the rows already shown and marks the footer as failed. A failed
     * initial load hides the list and shows the empty layout.
     */
    private void handleRequestError() {
        if (isLoadMoreRequest) {
            mRefreshLayout.finishLoadMore(false);
        } else {
            mRefreshLayout.setVisibility(View.GONE);
            layoutEmpty.setVisibility(View.VISIBLE);
        }
    }

    private void updateDate(WorkNoticeMessageDocOrCustomerInfo workNoticeMessageDocOrCustomerInfo, int tmpPageNum) {
        tvTitleDialog.setText(workNoticeMessageDocOrCustomerInfo.getTitle());
        totalCount = workNoticeMessageDocOrCustomerInfo.getTotal();

        // A null rows list is treated as an empty page.
        List<WorkNoticeMessageDataSourceInfo> rows = workNoticeMessageDocOrCustomerInfo.getRows() != null
                ? workNoticeMessageDocOrCustomerInfo.getRows() : new ArrayList<>();
        // An initial load clears the shared list, which may be one passed to setSourceList, and
        // clears the footer's no-more-data state.
        if (!isLoadMoreRequest) {
            // 首次请求，清空数据
            sourceList.clear();
            bottomMenuAdapter.resetDataSource(sourceList);
            mRefreshLayout.setNoMoreData(false);
        }
        if (!rows.isEmpty()) {
            layoutEmpty.setVisibility(View.GONE);
            mRefreshLayout.setVisibility(View.VISIBLE);
            bottomMenuAdapter.loadMore(rows);
            // Example: page 1 returns 20 rows, so pageNum becomes 2. An empty page leaves pageNum
            // unchanged, so the next attempt asks for the same page.
            pageNum = tmpPageNum + 1; // 仅在非空数据时递增
        } else if (!isLoadMoreRequest) {
            mRefreshLayout.setVisibility(View.GONE);
            layoutEmpty.setVisibility(View.VISIBLE);
        }

        // 统一处理 enableLoadMore 和结束刷新逻辑
        boolean enableLoadMore = bottomMenuAdapter.getItemCount() < totalCount;
        mRefreshLayout.setEnableLoadMore(enableLoadMore);

        if (isLoadMoreRequest) {
            if (enableLoadMore) {
                mRefreshLayout.finishLoadMore();
            } else {
                mRefreshLayout.finishLoadMoreWithNoMoreData();
            }
        } else if (!enableLoadMore) {
            // 首次加载且没有更多数据，调用 finishLoadMoreWithNoMoreData
            mRefreshLayout.finishLoadMoreWithNoMoreData();
        }
        // The sheet's height is recomputed each time the content changes.
        requestAdjustBottomSheetHeight();
    }

    @Override
    public void onNoDoubleClick(View v) {
        if (v.getId() == R.id.ibtn_back) {
            dismiss();
        }
    }

    public void setSelectedItem(List<WorkNoticeMessageDataSourceInfo> selectedItemList) {
        // Does nothing if called before initView has created the adapter.
        if (bottomMenuAdapter!=null)
            bottomMenuAdapter.setSelectedItemList(selectedItemList);
    }

    public interface BottomDialogListener {

        void onConfirm(List<WorkNoticeMessageDataSourceInfo> selections);

        void dismiss();
    }

    /**
     * Returns true when the same view id is clicked again within durTime of the last accepted
     * click. Only accepted clicks update the stored time, so the window is measured from the last
     * accepted click. Math.abs keeps a clock that moves backwards from making the difference
     * negative.
     */
    protected boolean isFastDoubleClick(int id) {
        long currentTime = System.currentTimeMillis();
        if (lastClickViewId == id && Math.abs(currentTime - lastClickTime) < durTime) {
            return true;
        }
        lastClickTime = currentTime;
        lastClickViewId = id;
        return false;
    }

    @Override
    public void onLoadMore(@NonNull RefreshLayout refreshLayout) {
        // 检查是否还有更多数据
        if (bottomMenuAdapter.getItemCount() >= totalCount) {
            mRefreshLayout.finishLoadMoreWithNoMoreData();
            return;
        }
        isLoadMoreRequest = true;
        requestData();
    }

    public void setSourceList(List<WorkNoticeMessageDataSourceInfo> sourceList) {
        // Before initView runs, the adapter built there picks up this list. Afterwards the list is
        // handed to the existing adapter.
        this.sourceList = sourceList;
        if (bottomMenuAdapter != null) {
            bottomMenuAdapter.resetDataSource(sourceList);
            bottomMenuAdapter.notifyDataSetChanged();
        }
    }
}
