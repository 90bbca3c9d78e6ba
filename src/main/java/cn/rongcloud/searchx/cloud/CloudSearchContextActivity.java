/*
 * Shows the messages around one point in a conversation, reached from a cloud search result.
 * createApp reads the target id, conversation type and target time from the intent, builds the
 * list and pull-to-refresh layout, and creates a SearchViewModel that loads the first page around
 * that time. The view model's LiveData then drives the screen: message lists go to the adapter,
 * header and footer results end the refresh animations, boolean flags show or hide the top, bottom
 * and empty views, and page events scroll to or highlight a row. Pull gestures and the top and
 * bottom buttons all call the view model's onRefresh and onLoadMore, and onDestroy detaches the
 * observers added with observeForever.
 */
package cn.rongcloud.searchx.cloud;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;

import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import cn.rongcloud.BaseActivity;
import cn.rongcloud.common.CommonConstant;
import cn.rongcloud.searchx.viewModel.SearchViewModel;

import io.rong.imkit.R;
import io.rong.imkit.conversation.MessageListAdapter;
import io.rong.imkit.event.uievent.BgColorEvent;
import io.rong.imkit.event.uievent.PageEvent;
import io.rong.imkit.event.uievent.ScrollEvent;
import io.rong.imkit.model.UiMessage;
import io.rong.imkit.widget.FixedLinearLayoutManager;
import io.rong.imkit.widget.adapter.IViewProviderListener;
import io.rong.imkit.widget.refresh.SmartRefreshLayout;
import io.rong.imkit.widget.refresh.api.RefreshLayout;
import io.rong.imkit.widget.refresh.listener.OnLoadMoreListener;
import io.rong.imkit.widget.refresh.listener.OnRefreshListener;
import io.rong.imkit.widget.refresh.wrapper.RongRefreshFooter;
import io.rong.imkit.widget.refresh.wrapper.RongRefreshHeader;
import io.rong.imlib.model.Conversation;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Serves as the adapter's item listener, where clicks and long clicks are ignored, and as the
 * refresh layout's listener for both pull directions.
 */
public class CloudSearchContextActivity extends BaseActivity
        implements IViewProviderListener<UiMessage>, OnRefreshListener, OnLoadMoreListener {

    protected RecyclerView mList;
    protected SmartRefreshLayout mRefreshLayout;
    protected Button topRefresh;
    protected Button bottomRefresh;
    protected LinearLayoutManager mLinearLayoutManager;
    protected MessageListAdapter mAdapter;
    private SearchViewModel viewModel;
    private String targetId = "";
    private Conversation.ConversationType conversationType;
    /**
     * Comes from the "targetTime" intent extra and is 0 when the extra is missing; it is used
     * once, for the first context load.
     */
    private long targetTime;

    Observer<List<UiMessage>> mListObserver = new Observer<List<UiMessage>>() {
        @Override
        public void onChanged(List<UiMessage> uiMessageList) {
            // An empty result leaves the list as it is, so an empty emission never clears rows
            // already shown; otherwise the adapter gets its own copy instead of the LiveData's
            // list instance.
            if (uiMessageList.size() > 0) {
                List<UiMessage> msgList = new ArrayList<>();
                msgList.addAll(uiMessageList);
                refreshList(msgList);
            }
        }
    };

    final Observer<PageEvent> mPageObserver = new Observer<PageEvent>() {
        @Override
        public void onChanged(PageEvent pageEvent) {
            // Events that arrive while the activity is finishing are dropped, so no scrolling or
            // view lookups happen on a screen being torn down.
            if (isFinishing()) {
                return;
            }
            if (pageEvent instanceof ScrollEvent) {
                if (mList.getLayoutManager() instanceof LinearLayoutManager) {
                    // The event position counts messages only, so the adapter's header rows are
                    // added first; for example, one header and position 5 give adapter index 6.
                    int scrollMessageIndex = mAdapter.getHeadersCount() + ((ScrollEvent) pageEvent).getPosition();
                    LinearLayoutManager manager = (LinearLayoutManager) mList.getLayoutManager();
                    manager.scrollToPositionWithOffset(scrollMessageIndex, 0);
                }
            } else if (pageEvent instanceof BgColorEvent) {
                if (mList.getLayoutManager() instanceof LinearLayoutManager) {
                    BgColorEvent bgColorEvent = (BgColorEvent) pageEvent;
                    int viewPosition = bgColorEvent.getPosition();
                    boolean isChangeColor = bgColorEvent.isChange();
                    // A position of -1 means there is no target row, and nothing is scrolled or
                    // colored.
                    if (viewPosition != -1) {
                        Handler mainThreadHandler = new Handler(Looper.getMainLooper());
                        if (isChangeColor) {
                            // The row may not be laid out yet, so the lookup waits for a global
                            // layout pass; the listener removes itself only once the view is
                            // found, so it keeps running on each later layout until then.
                            mList.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                                @Override
                                public void onGlobalLayout() {
                                    final View bgView = mList.getLayoutManager().findViewByPosition(viewPosition);
                                    if (bgView != null) {
                                        bgView.setBackgroundResource(R.color.qf_color_locate_msg);
                                        // The highlight lasts 1000 ms, after which the same view
                                        // object is set back to transparent.
                                        mainThreadHandler.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                bgView.setBackgroundResource(R.color.color_transparent);
                                            }
                                        }, 1000);
                                        mList.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                    }
                                }
                            });
                        }
                        // The scroll runs 200 ms later whether or not a color change was asked
                        // for, and it uses the event position as given, without adding the header
                        // count as the ScrollEvent branch does.
                        mainThreadHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                mList.getLayoutManager().scrollToPosition(viewPosition);
                            }
                        }, 200);
                    }
                }
            }
        }
    };

    /**
     * Each header result ends the refresh animation; a false result also turns off
     * pull-to-refresh, so no further requests are made from the top.
     */
    Observer<Boolean> headerObserver = new Observer<Boolean>() {
        @Override
        public void onChanged(Boolean success) {
            mRefreshLayout.finishRefresh();
            if (!success) {
                mRefreshLayout.setEnableRefresh(false);
            }
        }
    };

    /**
     * On false the footer shows its no-more-data state and load-more is switched off; on true only
     * the current load-more animation is ended.
     */
    Observer<Boolean> footerObserver = new Observer<Boolean>() {
        @Override
        public void onChanged(Boolean success) {
            if (!success) {
                mRefreshLayout.finishLoadMoreWithNoMoreData();
                mRefreshLayout.setEnableLoadMore(false);
            } else {
                mRefreshLayout.finishLoadMore();
            }
        }
    };

    /**
     * The top button appears only while the view model reports true.
     */
    Observer<Boolean> topShowObserver = new Observer<Boolean>() {
        @Override
        public void onChanged(Boolean success) {
            if (topRefresh != null) {
                topRefresh.setVisibility(success ? View.VISIBLE : View.GONE);
            }
        }
    };

    /**
     * The emitted value is ignored: every emission sets the empty layout and redraws the whole
     * list.
     */
    Observer<Boolean> emptyShowObserver = new Observer<Boolean>() {
        @Override
        public void onChanged(Boolean success) {
            if (mAdapter != null) {
                mAdapter.setEmptyView(R.layout.rc_conversationlist_empty_view);
                mAdapter.notifyDataSetChanged();
            }
        }
    };

    Observer<Boolean> bottomShowObserver = new Observer<Boolean>() {
        @Override
        public void onChanged(Boolean success) {
            if (bottomRefresh != null) {
                bottomRefresh.setVisibility(success ? View.VISIBLE : View.GONE);
            }
        }
    };

    /**
     * Observers added with observeForever are not tied to the activity lifecycle, so they are
     * removed here to stop the view model's LiveData from holding and calling this activity after
     * it is destroyed.
     */
    @Override
    protected void onDestroy() {
        if (viewModel != null) {
            viewModel.getMsgContextLiveData().removeObserver(mListObserver);
            viewModel.getMsgContextHeaderLiveData().removeObserver(headerObserver);
            viewModel.getMsgContextFooterLiveData().removeObserver(footerObserver);
            viewModel.getMsgContextLiveData().removeObserver(mListObserver);

            viewModel.getMsgContextShowTopLiveData().removeObserver(topShowObserver);
            viewModel.getMsgContextShowBottomLiveData().removeObserver(bottomShowObserver);
            viewModel.getMsgContextShowEmptyLiveData().removeObserver(emptyShowObserver);
        }
        if (mList != null) {
            mList.removeOnScrollListener(mScrollListener);
        }
        super.onDestroy();
    }

    @Override
    protected void createApp(Bundle savedInstanceState) {
        // Extras are read before super.createApp; a missing conversation type gives 0, which is
        // handed to ConversationType.setValue.
        targetId = getIntent().getStringExtra(CommonConstant.ConversationConst.TARGET_ID);
        int type = getIntent().getIntExtra(CommonConstant.ConversationConst.CONVERSATION_TYPE, 0);
        targetTime = getIntent().getLongExtra("targetTime", 0L);
        conversationType = Conversation.ConversationType.setValue(type);
        super.createApp(savedInstanceState);
        setContentView(cn.rongcloud.contact.R.layout.cloud_search_context_layout);
        topRefresh = findViewById(cn.rongcloud.contact.R.id.btn_top);
        topRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Has the same effect as a pull-down refresh gesture.
                viewModel.onRefresh();
            }
        });

        bottomRefresh = findViewById(cn.rongcloud.contact.R.id.btn_bottom);
        bottomRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Has the same effect as a pull-up load-more gesture.
                viewModel.onLoadMore();
            }
        });
        mList = findViewById(cn.rongcloud.contact.R.id.rc_message_list);
        // The layout manager is set before the adapter, so the first data submitted is laid out
        // bottom-anchored.
        mLinearLayoutManager = createLayoutManager();
        mList.setLayoutManager(mLinearLayoutManager);

        mRefreshLayout = findViewById(cn.rongcloud.contact.R.id.rc_refresh);
        mAdapter = onResolveAdapter();
        mList.setAdapter(mAdapter);
        mList.addOnScrollListener(mScrollListener);
        // Requires the list's item animator to be a non-null SimpleItemAnimator, which
        // RecyclerView's default animator is.
        closeDefaultAnimator(mList);
        viewModel = new SearchViewModel(this.getApplication(), targetId, conversationType);
        mRefreshLayout.setNestedScrollingEnabled(true);
        mRefreshLayout.setRefreshHeader(new RongRefreshHeader(this));
        mRefreshLayout.setRefreshFooter(new RongRefreshFooter(this));
        mRefreshLayout.setEnableRefresh(true);
        mRefreshLayout.setEnableLoadMore(true);
        mRefreshLayout.setOnRefreshListener(this);
        mRefreshLayout.setOnLoadMoreListener(this);
        mRefreshLayout.setEnableFooterFollowWhenNoMoreData(true);
        mRefreshLayout.setEnableLoadMoreWhenContentNotFull(true);
        // Shows the header's refreshing animation for the first load; headerObserver's
        // finishRefresh ends it when the view model reports back.
        mRefreshLayout.autoRefreshAnimationOnly();
        // The first load is started before the observers attach; LiveData hands an observer its
        // current value when it is added, so a result already set is not lost.
        viewModel.cloudSearchContextFirst(targetTime);
        viewModel.getMsgContextLiveData().observeForever(mListObserver);
        viewModel.getMsgContextHeaderLiveData().observeForever(headerObserver);
        viewModel.getMsgContextFooterLiveData().observeForever(footerObserver);
        viewModel.getPageEventLiveData().observeForever(mPageObserver);

        viewModel.getMsgContextShowTopLiveData().observeForever(topShowObserver);
        viewModel.getMsgContextShowBottomLiveData().observeForever(bottomShowObserver);
        viewModel.getMsgContextShowEmptyLiveData().observeForever(emptyShowObserver);
    }

    /**
     * Three cases: a target above the first visible row, or below the last, is brought into view
     * with scrollToPosition; a visible target is scrolled to the top by its child's offset, e.g.
     * first 10, last 20, target 14 reads child 4's top.
     */
    private void moveToPosition(int position) {
        if (mLinearLayoutManager != null) {
            int firstItem = mLinearLayoutManager.findFirstVisibleItemPosition();
            int lastItem = mLinearLayoutManager.findLastVisibleItemPosition();
            if (position <= firstItem) {
                mList.scrollToPosition(position);
            } else if (position <= lastItem) {
                int top = mList.getChildAt(position - firstItem).getTop();
                mList.scrollBy(0, top);
            } else {
                mList.scrollToPosition(position);
            }
        }
    }

    /**
     * Setting every duration to 0 and turning off change animations makes list updates appear at
     * once instead of animating or cross-fading rows.
     */
    public void closeDefaultAnimator(RecyclerView mRecyclerView) {
        mRecyclerView.getItemAnimator().setAddDuration(0);
        mRecyclerView.getItemAnimator().setChangeDuration(0);
        mRecyclerView.getItemAnimator().setMoveDuration(0);
        mRecyclerView.getItemAnimator().setRemoveDuration(0);
        ((SimpleItemAnimator) mRecyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
    }

    /**
     * Linear scan for the first message whose sent time matches exactly; it returns 0 both when
     * index 0 matches and when nothing matches, including for an empty list.
     */
    private int findPositionBySentTime(List<UiMessage> list, long sentTime) {
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).getSentTime() == sentTime) {
                return i;
            }
        }
        return 0;
    }

    private void refreshList(List<UiMessage> dataList) {
        // An update that arrives mid-layout or mid-scroll is dropped, not queued, so the list
        // shows it only once a later emission lands while the list is idle.
        if (!mList.isComputingLayout() && mList.getScrollState() == RecyclerView.SCROLL_STATE_IDLE) {
            mAdapter.submitList(dataList);
        }
    }

    /**
     * Factory that subclasses can override; the adapter is bound to this list and uses this
     * activity as its item listener.
     */
    protected MessageListAdapter onResolveAdapter() {
        return new MessageListAdapter(mList, this);
    }

    /**
     * Forwards both scroll callbacks to the protected hooks below, which do nothing unless a
     * subclass overrides them.
     */
    private final RecyclerView.OnScrollListener mScrollListener =
            new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView rv, int dx, int dy) {
                    super.onScrolled(rv, dx, dy);
                    onRecyclerViewScrolled(rv, dx, dy);
                }

                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    onRecyclerViewScrollStateChanged(recyclerView, newState);
                }
            };

    /**
     * 创建 layout manager
     *
     * @return LinearLayoutManager
     */
    private LinearLayoutManager createLayoutManager() {
        LinearLayoutManager layout = new FixedLinearLayoutManager(this);
        // Stacking from the end keeps a short list pinned to the bottom, as in a chat view.
        layout.setStackFromEnd(true);
        return layout;
    }

    @Override
    public void onViewClick(int position, View v, UiMessage data, JSONObject extra) {

    }

    @Override
    public boolean onViewLongClick(int position, View v, UiMessage data) {
        // Returning false leaves the long press unconsumed.
        return false;
    }

    @Override
    public void onCreateActionBar(ActionBar actionBar) {
        super.onCreateActionBar(actionBar);
        // The action bar's option control is hidden; only the title is shown.
        actionBar.setOptionVisible(View.GONE);
        actionBar.setTitle(cn.rongcloud.contact.R.string.qf_txt_cloud_context_title);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    protected void onRecyclerViewScrolled(RecyclerView recyclerView, int dx, int dy) {
    }

    protected void onRecyclerViewScrollStateChanged(RecyclerView recyclerView, int newState) {
    }

    @Override
    public void onLoadMore(RefreshLayout refreshLayout) {
        if (viewModel != null) {
            viewModel.onLoadMore();
        }
    }

    @Override
    public void onRefresh(RefreshLayout refreshLayout) {
        if (viewModel != null) {
            viewModel.onRefresh();
        }
    }
}
