/*
 * Builds one merged, newest-first feed of article and image messages from every subscribed public
 * service, and keeps it in step with history loads, live messages, recalls and EventBus events.
 * initFragment reads the subscription ids from the local database, seeds a per-target cursor in
 * lastMessageIdMap, and asks for one page of local history per target. Each page moves that
 * target's cursor, drops messages already shown, and sets the read state from a stored
 * app-notification record before the adapter is re-sorted by sent time. A round is complete when
 * listSizeMap (or remoteListSizeMap) holds one entry per target; once a whole local round comes
 * back empty, paging switches to remote history that starts at each cursor's sent time. Incoming
 * messages are inserted at the top, recalls remove rows, and comment events drive favoriting and
 * forwarding.
 */
package cn.rongcloud.rce.kit.ui.chat.ps;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import cn.rongcloud.common.CommonConstant;
import cn.rongcloud.common.manager.ThreadManager;
import cn.rongcloud.common.util.ToastUtil;
import cn.rongcloud.common.util.log.SLog;
import cn.rongcloud.common.widget.SimpleDividerItemDecoration;
import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.ui.forward.ForwardActivity;

import com.brivario.teams.favorites.FavoritesUtils;
import com.brivario.teamslib.LazyChatFragment;

import io.rong.common.RLog;
import io.rong.imkit.IMCenter;
import io.rong.imkit.MessageItemLongClickAction;
import io.rong.imkit.MessageItemLongClickActionManager;
import io.rong.imkit.RceErrorCode;
import io.rong.imkit.RongIM;
import io.rong.imkit.conversation.extension.component.moreaction.OnMoreActionStateListener;
import io.rong.imkit.conversationlist.viewmodel.ConversationListViewModel;
import io.rong.imkit.feature.forward.IHistoryDataResultCallback;
import io.rong.imkit.feature.location.IUserInfoProvider;
import io.rong.imkit.feature.mention.RongMentionManager;
import io.rong.imkit.model.AppNotificationInfo;
import io.rong.imkit.model.AppNotificationStatus;
import io.rong.imkit.model.FavoritesInfo;
import io.rong.imkit.model.PublicServiceInfo;
import io.rong.imkit.model.RouterEvent;
import io.rong.imkit.model.UiMessage;
import io.rong.imkit.model.imenum.CommentOperation;
import io.rong.imkit.model.internal.InternalFavoritesListInfo;
import io.rong.imkit.rcelib.AppNotificationTask;
import io.rong.imkit.rcelib.BooleanResultCallback;
import io.rong.imkit.rcelib.FavoritesTask;
import io.rong.imkit.rcelib.PublicServiceTask;
import io.rong.imkit.rcelib.SimpleResultCallback;
import io.rong.imkit.userinfo.cache.UserDataCacheManager;
import io.rong.imkit.utils.RongUtils;
import io.rong.imkit.widget.refresh.SmartRefreshLayout;
import io.rong.imkit.widget.refresh.api.RefreshLayout;
import io.rong.imkit.widget.refresh.listener.OnLoadMoreListener;
import io.rong.imkit.widget.refresh.listener.OnRefreshListener;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.UserInfo;
import io.rong.imlib.publicservice.message.PublicServiceRichContentMessage;
import io.rong.message.ImageMessage;
import io.rong.message.RecallNotificationMessage;
import io.rong.message.RichContentItem;
import io.rong.message.RichContentMessage;
import io.rong.push.RongPushClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.jetbrains.annotations.NotNull;

public class PublicServiceChatFragment extends LazyChatFragment
        implements OnRefreshListener, OnLoadMoreListener, IUserInfoProvider {

    public static final String TAG = "PublicServiceChatFragment";
    /**
     * Page size for every local history request made here, one request per subscribed target, so a
     * round can add up to 50 times the number of targets before filtering.
     */
    private static int DEFAULT_HISTORY_MESSAGE_COUNT = 50; // 默认当前会话本地拉取的消息数目
    /**
     * Page size for each remote history request, also sent once per target per round.
     */
    private static int DEFAULT_REMOTE_MESSAGE_COUNT = 50; // 默认当前会话服务器拉取的消息数目
    private static final int TIP_DEFAULT_MESSAGE_COUNT = 1;

    private static final String UN_READ_COUNT = "unReadCount";
    public static final int SCROLL_MODE_NORMAL = 1;
    public static final int SCROLL_MODE_TOP = 2;
    public static final int SCROLL_MODE_BOTTOM = 3;
    private static final String LIST_STATE = "listState";
    /**
     * Message UID mapped to the favorite uid that the server returned when the add succeeded;
     * UN_FAVORITE checks it before the id carried by the event, and a successful delete removes
     * the entry; it lives in memory only.
     */
    private Map<String, String> favMap = new HashMap<>();
    private Conversation.ConversationType mConversationType;
    /**
     * Set from the activity's isFinishing() in onPause; when true, onPause already unregisters
     * from EventBus and onDestroy skips doing it again.
     */
    private boolean finishing = false;
    private boolean hasMessage = false;
    /**
     * Per-target paging cursor holding the last message of the most recent page, local or remote;
     * initFragment seeds every target with an empty Message so the first lookups find a non-null
     * entry.
     */
    private Map<String, Message> lastMessageIdMap = new HashMap<>();
    /**
     * Per-target size of the last local page in the current round; onLoadMore clears it, and the
     * round counts as complete once it has as many keys as there are targets.
     */
    private Map<String, Integer> listSizeMap = new HashMap<>();
    /**
     * Marks which targets have answered the current remote round; every put stores 0, so only the
     * number of keys matters.
     */
    private Map<String, Integer> remoteListSizeMap = new HashMap<>();
    /**
     * Stays true until a complete local round returns no messages for any target; after that
     * onLoadMore requests remote history instead.
     */
    private boolean mHasMoreLocalMessagesUp = true;
    private boolean mHasMoreLocalMessagesDown = true;
    private boolean mCSNeedToQuit = false;
    private boolean mShouldInsertMsg = true;
    private LinearLayout mNotificationContainer;

    private final int CS_HUMAN_MODE_CUSTOMER_EXPIRE = 0;
    private final int CS_HUMAN_MODE_SEAT_EXPIRE = 1;

    private RecyclerView recyclerView;
    private int lastItemBottomOffset = 0, lastItemPosition = -1, lastItemHeight = 0, lastListHeight =
            0;
    // 消息列表的adapter
    private PublicServiceChatMessageListAdapter mListAdapter;
    private Parcelable mListViewState;
    private Bundle mSavedInstanceState;
    private View contentView;
    private boolean isNeedRefresh;
    private MessageItemLongClickAction clickAction;
    private Message firstUnreadMessage;

    //消息同步回执时间
    private long mSyncReadStatusMsgTime;
    private View mMsgListView;

    private boolean isShowTipMessageCountInBackground = true;

    private Conversation mConversation = null;

    private ExecutorService executorService = Executors.newCachedThreadPool();
    private ConversationListViewModel mConversationListViewModel;
    private int latestTotalCount;
    /**
     * Subscribed public-service ids in the order the database returns them, which is also the
     * order in which history requests are sent.
     */
    private List<String> mPublicServiceConversationTargetIds;
    private OnMoreActionStateListener moreActionStateListener;

    private SmartRefreshLayout swipeRefreshLayout;
    /**
     * Number of targets, compared with the sizes of the round maps to tell when every callback of
     * a round has arrived.
     */
    private int targetIdSize;
    /**
     * Pull offset limit of 70 dp in pixels, e.g. 70 × 3.0 density = 210 px.
     */
    private float mOffsetLimit;

    /** 是否滚动上拉就stop了，然后要去刷新消息列表 */
    private boolean onScrollStopRefreshList = false;

    private boolean isClickUnread = false;

    public PublicServiceChatFragment() {}

    /**
     * Keeps the saved bundle and restores the list's Parcelable state stored under LIST_STATE,
     * when there is one.
     */
    @Override
    public void onCreate(@Nullable @org.jetbrains.annotations.Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSavedInstanceState = savedInstanceState;
        if (savedInstanceState != null) {
            mListViewState = savedInstanceState.getParcelable(LIST_STATE);
        }
        SLog.i(TAG, "onCreate");
    }

    /**
     * Inflates the layout, finds the refresh layout and RecyclerView inside the message-list
     * container, and wires them before any data is loaded.
     */
    @Override
    public View onCreateView(
            @NonNull @org.jetbrains.annotations.NotNull LayoutInflater inflater,
            @Nullable @org.jetbrains.annotations.Nullable ViewGroup container,
            @Nullable @org.jetbrains.annotations.Nullable Bundle savedInstanceState) {
        contentView = inflater.inflate(R.layout.rce_fragment_public_service_conversation, container, false);
        float displayDensity = getActivity().getResources().getDisplayMetrics().density;
        mOffsetLimit = 70f * displayDensity;
        mMsgListView = contentView.findViewById(R.id.rc_layout_msg_list);
        swipeRefreshLayout = mMsgListView.findViewById(R.id.swipeRefreshLayout);
        recyclerView = mMsgListView.findViewById(R.id.rc_list);

        // Adds a transparent divider drawable whose size is 20 dp converted to pixels.
        SimpleDividerItemDecoration lineDivider = new SimpleDividerItemDecoration(getContext(), R.drawable.transpart_line, RongUtils.dip2px(20));
        recyclerView.addItemDecoration(lineDivider);

        // Vertical and not reversed, so adapter position 0 sits at the top; with the descending
        // sort and inserts at 0, the newest message shows first.
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.VERTICAL,
                false));
        recyclerView.requestDisallowInterceptTouchEvent(true);
        closeDefaultAnimator(recyclerView);
        // The overridable hook must run before setAdapter so that a subclass adapter is the one
        // attached.
        mListAdapter = onResolveAdapter(getActivity());
        recyclerView.setAdapter(mListAdapter);

        swipeRefreshLayout.setEnableOverScrollDrag(true);
        // Pull-down refresh is off and load-more is on, so pulling past the end of the list calls
        // onLoadMore to fetch older pages.
        swipeRefreshLayout.setEnableRefresh(false);
        swipeRefreshLayout.setEnableAutoLoadMore(true);
        swipeRefreshLayout.setOnRefreshListener(this);
        swipeRefreshLayout.setOnLoadMoreListener(this);
        return contentView;
    }

    /**
     * Replaces the adapter data only when the RecyclerView is idle and not computing layout,
     * because notifying a RecyclerView during layout throws; otherwise it just raises the
     * deferred-refresh flag.
     */
    private void refreshList(List<UiMessage> data){
        if (!recyclerView.isComputingLayout() && recyclerView.getScrollState() == RecyclerView.SCROLL_STATE_IDLE) {
            mListAdapter.resetDataSource(data);
            mListAdapter.notifyDataSetChanged();
        } else {
            onScrollStopRefreshList = true;
        }
    }

    /**
     * Sets all four animation durations to zero and turns off change animations, so
     * notifyDataSetChanged and sorting do not make rows flicker; the cast assumes the attached
     * animator is a SimpleItemAnimator, as the default one is.
     */
    public void closeDefaultAnimator(RecyclerView recyclerView) {
        recyclerView.getItemAnimator().setAddDuration(0);
        recyclerView.getItemAnimator().setChangeDuration(0);
        recyclerView.getItemAnimator().setMoveDuration(0);
        recyclerView.getItemAnimator().setRemoveDuration(0);
        ((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Clears every push notification when the boolean resource enables it, then applies a pending
     * full refresh once.
     */
    @Override
    public void onResume() {
        if (getResources()
                .getBoolean(R.bool.rc_wipe_out_notification_message)) {
            RongPushClient.clearAllNotifications(getActivity());
        }
        if (isNeedRefresh && mListAdapter != null) {
            isNeedRefresh = false;
            mListAdapter.notifyDataSetChanged();
        }
        super.onResume();
    }

    /**
     * Looks only in the local user cache; on a miss the callback is not called at all, so callers
     * must not wait for it.
     */
    @Override
    public final void getUserInfo(String userId, UserInfoCallback callback) {
        UserInfo info = UserDataCacheManager.getInstance().getUserInfo(userId);
        if (info != null) {
            callback.onGotUserInfo(info);
        }

    }

    /**
     * 设置更多操作状态监听
     *
     * @param listener 回调
     */
    public void setMoreActionStateListener(OnMoreActionStateListener listener) {
        moreActionStateListener = listener;
    }

    /**
     * 列表 Adapter 扩展函数，可重写此函数实现自定义 Adapter 逻辑
     *
     * @param context 上下文
     * @return 返回自定义的 Adapter
     */
    public PublicServiceChatMessageListAdapter onResolveAdapter(Context context) {
        return new PublicServiceChatMessageListAdapter(context);
    }

    /**
     * The conversation type is stored first because both listeners registered next filter incoming
     * and recalled messages by it.
     */
    @Override
    protected boolean initFragment(String targetId, Conversation.ConversationType conversationType) {
        mConversationType = conversationType;
        // 接收消息
        IMCenter.getInstance().addOnReceiveMessageListener(mOnReceiveMessageListener);
        IMCenter.getInstance().addOnRecallMessageListener(mOnRecallMessageListener);

        mNotificationContainer =
                mMsgListView.findViewById(R.id.rc_notification_container);

        // The cursor map must be seeded for every target before any request, since the private
        // loader reads each target's entry straight away.
        mPublicServiceConversationTargetIds = getPublicServiceConversationTargetIds();
        targetIdSize = mPublicServiceConversationTargetIds.size();
        if (mPublicServiceConversationTargetIds != null) {
            for (String publicServiceId : mPublicServiceConversationTargetIds) {
                // An empty Message has message id 0, which the loader turns into -1 so the first
                // page starts from the newest message.
                lastMessageIdMap.put(publicServiceId, new Message());
            }

            for (String publicServiceId : mPublicServiceConversationTargetIds) {
                // One independent request per target; each callback records its page size, and the
                // last one to arrive finishes the round.
                getHistoryMessage(mConversationType, publicServiceId, DEFAULT_HISTORY_MESSAGE_COUNT, 1);
            }
        }

        // EventBus throws when the same subscriber registers twice, so registration is guarded.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        subscribeUi();
        return true;
    }

    private void subscribeUi() {
        // Gets a ConversationListViewModel scoped to this fragment.
        mConversationListViewModel = new ViewModelProvider(this).get(ConversationListViewModel.class);
    }

    /**
     * When the activity is finishing, EventBus is unregistered here so that events stop reaching a
     * fragment that is going away; the finishing flag keeps onDestroy from unregistering a second
     * time.
     */
    @Override
    public void onPause() {
        if (getActivity() != null) {
            finishing = getActivity().isFinishing();
        }
        if (finishing) {
            destroy();
        }
        if (recyclerView != null) {
            isShowTipMessageCountInBackground = true;
        }
        super.onPause();
    }

    /**
     * Unregisters from EventBus only; the IM listeners are removed in onDestroy.
     */
    private void destroy() {
        EventBus.getDefault().unregister(this);
    }

    /**
     * Removes the receive and recall listeners added in initFragment and the long-click action,
     * then unregisters from EventBus unless onPause already did.
     */
    @Override
    public void onDestroy() {
        RongMentionManager.getInstance().setAddMentionedMemberListener(null);
        MessageItemLongClickActionManager.getInstance().removeMessageItemLongClickAction(
                clickAction);
        IMCenter.getInstance().removeOnRecallMessageListener(mOnRecallMessageListener);
        IMCenter.getInstance().removeOnReceiveMessageListener(mOnReceiveMessageListener);
        if (!finishing) {
            destroy();
        }
        super.onDestroy();
    }

    protected enum LoadMessageDirection {
        DOWN,
        UP,
    }

    /**
     * Index among the RecyclerView's attached child views, not an adapter position.
     */
    private View getListViewChildAt(int position) {
        return recyclerView.getChildAt(position);
    }

    /**
     * Finds the message by the comment id used as the message UID and acts only when it is in the
     * list: FAVORITE adds a favorite, UN_FAVORITE deletes one, SHARE opens the forward screen.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(RouterEvent.PublicServiceCommentEvent event) {
       System.out.println(event.getOperation().name());
       String messageUid = event.getCommentId();
         int position = mListAdapter.findPosition(messageUid);
         CommentOperation operation = event.getOperation();
         if (position >= 0) {
              UiMessage uiMessage = mListAdapter.getItem(position);
              if (operation == CommentOperation.FAVORITE) {
                   // The favorite is built from the underlying Message of the row.
                   FavoritesInfo favoritesInfo = FavoritesUtils.renderFavoritesInfoFromMessage(getActivity(), uiMessage.getMessage());
                     FavoritesTask.getInstance().addSingleFavorite(favoritesInfo, new SimpleResultCallback<InternalFavoritesListInfo>() {
                            // Only success is handled: the uid of the first returned favorite is
                            // linked to the message so a later UN_FAVORITE can delete it; a failed
                            // add shows nothing.
                            @Override
                            public void onSuccessOnUiThread(InternalFavoritesListInfo data) {
                                 List<FavoritesInfo> favoritesInfoList = data.getFavoritesList();
                                 if (favoritesInfoList != null && favoritesInfoList.size() > 0) {
                                      FavoritesInfo favoritesInfo = favoritesInfoList.get(0);
                                      // 将uid和favid关联起来
                                      favMap.put(messageUid, favoritesInfo.getUid());
                                      ToastUtil.showToast("收藏成功");
                                 }
                            }
                     });
              }else if (operation == CommentOperation.UN_FAVORITE) {
                  String favId = event.getFavId();
                  // An id remembered in this session takes priority, and the return afterwards
                  // keeps the event's own favId from being deleted as well.
                  if (favMap.get(messageUid) != null) {
                      showLoading();
                      FavoritesTask.getInstance().deleteSingleFavorite(favMap.get(messageUid), new BooleanResultCallback() {
                          @Override
                          public void onTrueOnUiThread() {
                              favMap.remove(messageUid);
                              cancelLoading();
                              ToastUtil.showToast("取消收藏");
                          }

                          @Override
                          public void onFalseOnUiThread(RceErrorCode rceErrorCode) {
                              super.onFalseOnUiThread(rceErrorCode);
                              cancelLoading();
                          }
                      });
                      return;
                  }
                  // An empty favId or "0" means there is no stored favorite, so nothing is deleted
                  // and no loading dialog is shown.
                  if (TextUtils.isEmpty(favId) || TextUtils.equals(favId, "0")) {
                      return;
                  }
                  showLoading();
                  FavoritesTask.getInstance().deleteSingleFavorite(favId, new BooleanResultCallback() {
                      @Override
                      public void onTrueOnUiThread() {
                          cancelLoading();
                          ToastUtil.showToast("取消收藏");
                      }

                      @Override
                      public void onFalseOnUiThread(RceErrorCode rceErrorCode) {
                          super.onFalseOnUiThread(rceErrorCode);
                          cancelLoading();
                      }
                  });
              }else if (operation == CommentOperation.SHARE) {
                   ArrayList<Message> messageArrayList = new ArrayList<>();
                  Message sourceMessage;
                  // Public-service rich content is rebuilt as a plain RichContentMessage before
                  // forwarding; content of other types, such as images, does nothing on SHARE.
                  if(uiMessage.getContent() instanceof PublicServiceRichContentMessage){
                      RichContentItem item = ((PublicServiceRichContentMessage) uiMessage.getContent()).getMessage();
                      if(item == null) return;
                      sourceMessage = getRichContentMessage(item,uiMessage.getMessage());
                      messageArrayList.add(sourceMessage);
                      //转发
                      Intent intent = new Intent(getActivity(), ForwardActivity.class);
                      // The forward screen receives a one-item list with single-forward off and
                      // combine index 0.
                      intent.putParcelableArrayListExtra(CommonConstant.ForwardConst.FORWARD_MESSAGE_LIST, messageArrayList);
                      intent.putExtra(CommonConstant.ForwardConst.SINGLE_FORWARD, false);//SINGLE_FORWARD 合并转发
                      intent.putExtra(CommonConstant.ForwardConst.COMBINE_INDEX, 0);
                      startActivity(intent);
                  }else if(uiMessage.getContent() instanceof RichContentMessage){
                      messageArrayList.add(uiMessage.getMessage());
                      //转发
                      Intent intent = new Intent(getActivity(), ForwardActivity.class);
                      intent.putParcelableArrayListExtra(CommonConstant.ForwardConst.FORWARD_MESSAGE_LIST, messageArrayList);
                      intent.putExtra(CommonConstant.ForwardConst.SINGLE_FORWARD, false);//SINGLE_FORWARD 合并转发
                      intent.putExtra(CommonConstant.ForwardConst.COMBINE_INDEX, 0);
                      startActivity(intent);
                  }

              }
         }

    }

    /**
     * Builds a new Message for the base message's target id and conversation type, carrying the
     * item's title, digest, image URL and link.
     */
    private Message getRichContentMessage(RichContentItem item,Message baseMessage){
        RichContentMessage content = RichContentMessage.obtain(item.getTitle(), item.getDigest(), item.getImageUrl(), item.getUrl());
        return Message.obtain(baseMessage.getTargetId(), baseMessage.getConversationType(), content);
    }


    /**
     * Finds the row by the notification uid, which is the message UID stored when the read record
     * was made, and sets the unread mark from the new status.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(RouterEvent.AppUpdateNoticeEvent event) {
        AppNotificationInfo info = event.appNotificationInfo;
        AppNotificationStatus appNotificationStatus = info.getAppNotificationStatus();
        int position = mListAdapter.findPosition(info.getUid());
        if (position >= 0) {
            UiMessage uiMessage = mListAdapter.getItem(position);
            uiMessage.setUnReaded(appNotificationStatus == AppNotificationStatus.UNREAD);
            mListAdapter.notifyItemChanged(position);
        }
    }



    //接消息
    RongIMClient.OnReceiveMessageWrapperListener mOnReceiveMessageListener =
            new RongIMClient.OnReceiveMessageWrapperListener() {
                // Accepts a message when its conversation type matches this screen and its content
                // is a public-service rich message or an image, whatever its target; it returns
                // false.
                @Override
                public boolean onReceived(final Message message, int left, boolean hasPackage, boolean offline) {
                    //当收到此页面所在的Conversation推过来的消息，则进行显示
                    Conversation.ConversationType type = message.getConversationType();
                    // The target id is used only to look up the public service's name and
                    // portrait.
                    String targetId = message.getTargetId();
                    if (mConversationType.equals(type) && (message.getContent() instanceof PublicServiceRichContentMessage|| message.getContent() instanceof ImageMessage)) {
                        boolean isExist = false;
                        for(int i = 0; i < mListAdapter.getItemCount(); i++) {
                            // Linear scan by message id across the adapter, so a message that is
                            // already listed is not added again.
                            isExist = mListAdapter.getItem(i).getMessageId() == message.getMessageId();
                            if(isExist) {
                                break;
                            }
                        }
                        if (!isExist) {
                            final UiMessage uiMessage = UiMessage.obtain(message);
                            PublicServiceInfo publicServiceInfo = PublicServiceTask.getInstance().getPublicServiceInfoFromDb(targetId);
                            if (publicServiceInfo != null) {
                                uiMessage.setUserInfo(
                                        new UserInfo(publicServiceInfo.getId(),publicServiceInfo.getName(), publicServiceInfo.getPortraitUrl() == null ? null : Uri.parse(publicServiceInfo.getPortraitUrl())));
                            }
                            // A new live message always gets an UNREAD read record in the
                            // database, unlike history, which uses the sent-time cutoff.
                            AppNotificationInfo info = new AppNotificationInfo();
                            info.setAppName("公众号文章已读");
                            info.setAppSign("AppArticleRead");
                            info.setVersion("1.0");
                            info.setUid(message.getUId());
                            info.setAppNotificationStatus(AppNotificationStatus.UNREAD);
                            AppNotificationTask.getInstance().saveAppNotificationInfoToDB(info);
                            uiMessage.setUnReaded(true);
                            // Adapter changes are posted to the UI thread; the row goes in at
                            // position 0 and the list scrolls there so the newest message is
                            // visible.
                            ThreadManager.getInstance().runOnUIThread(new Runnable() {
                                @Override
                                public void run() {
                                    mListAdapter.add(0, uiMessage);
                                    mListAdapter.notifyItemInserted(0);
                                    recyclerView.scrollToPosition(0);
                                }
                            });

                        }
                    }
                    return false;
                }
            };

    RongIMClient.OnRecallMessageListener mOnRecallMessageListener =
            new RongIMClient.OnRecallMessageListener() {
                // Ignores recalls before initFragment has set the type and recalls of other
                // conversation types; otherwise it finds the row by UID, swaps in the recall
                // notice and then removes the row, so recalled messages leave the list.
                public boolean onMessageRecalled(Message message, RecallNotificationMessage recallNotificationMessage) {
                    if (mConversationType == null) {
                        return false;
                    }
                    RLog.d(TAG, "onRecallMessage");
                    if (!message.getConversationType().equals(mConversationType)) {
                        return false;
                    }
                    int position = mListAdapter.findPosition(message.getUId());
                    if (position > -1) {
                        UiMessage uiMessage = mListAdapter.getItem(position);
                        if (uiMessage != null) {
                            uiMessage.setContent(recallNotificationMessage);
                            mListAdapter.getData().remove(position);
                            mListAdapter.notifyDataSetChanged();
                        }
                    }
                    return false;
                }
            };

    /**
     * Thin wrapper over local history: an SDK error is logged and reported as a null list, which
     * the private loader treats as an empty page.
     */
    public void getHistoryMessage(
            Conversation.ConversationType conversationType,
            String targetId,
            int oldestMessageId,
            int count,
            IHistoryDataResultCallback<List<Message>> callback) {
        RongIM.getInstance()
                .getHistoryMessages(
                        conversationType,
                        targetId,
                        oldestMessageId,
                        count,
                        new RongIMClient.ResultCallback<List<Message>>() {
                            @Override
                            public void onSuccess(List<Message> messages) {
                                if (callback != null) {
                                    callback.onResult(messages);
                                }
                            }

                            @Override
                            public void onError(RongIMClient.ErrorCode e) {
                                SLog.e(TAG, "getHistoryMessages " + e);
                                if (callback != null) {
                                    callback.onResult(null);
                                }
                            }
                        });
    }

    /**
     * Remote counterpart of the wrapper above, paging backwards from dateTime; errors are reported
     * as null in the same way.
     */
    public void getRemoteHistoryMessages(
            Conversation.ConversationType conversationType,
            String targetId,
            long dateTime,
            int count,
            IHistoryDataResultCallback<List<Message>> callback) {
        RongIMClient.getInstance()
                .getRemoteHistoryMessages(conversationType, targetId, dateTime,
                        count,
                        new RongIMClient.ResultCallback<List<Message>>() {
                            @Override
                            public void onSuccess(List<Message> messages) {
                                if (callback != null) {
                                    callback.onResult(messages);
                                }
                            }

                            @Override
                            public void onError(RongIMClient.ErrorCode e) {
                                SLog.e(TAG, "getRemoteHistoryMessages " + e);
                                if (callback != null) {
                                    callback.onResult(null);
                                }
                            }
                        });
    }

    /**
     * Starts a new round in whichever mode is active and clears that mode's size map first, so
     * completion is counted afresh; finishLoadMore is called at once, before any asynchronous
     * result arrives.
     */
    @Override
    public void onLoadMore(@NonNull @NotNull RefreshLayout refreshLayout) {
        if(mHasMoreLocalMessagesUp){
            listSizeMap.clear();
            for (String publicServiceId : mPublicServiceConversationTargetIds) {
                getHistoryMessage(mConversationType, publicServiceId, DEFAULT_HISTORY_MESSAGE_COUNT, 1);
            }
        }else {
            remoteListSizeMap.clear();
            for (String publicServiceId : mPublicServiceConversationTargetIds) {
                getRemoteHistoryMessages(mConversationType, publicServiceId, DEFAULT_REMOTE_MESSAGE_COUNT);
            }
        }
        swipeRefreshLayout.finishLoadMore();
    }

    /**
     * Empties the adapter's data list and requests the next local page per target from the current
     * cursors, which this method does not reset.
     */
    @Override
    public void onRefresh(@NonNull @NotNull RefreshLayout refreshLayout) {
        if(mListAdapter != null && mListAdapter.getData() != null)
            mListAdapter.getData().clear();
        if (mPublicServiceConversationTargetIds != null) {
            for (String publicServiceId : mPublicServiceConversationTargetIds) {
                getHistoryMessage(mConversationType, publicServiceId, DEFAULT_HISTORY_MESSAGE_COUNT, 1);
            }
        }
    }

    /**
     * Starts from the target's cursor: message id 0 becomes -1, otherwise the cursor's id is used,
     * e.g. a cursor whose last message had id 812 asks for the page after 812.
     */
    private void getHistoryMessage(Conversation.ConversationType conversationType, String targetId,int count,int direction) {
        Message message = lastMessageIdMap.get(targetId);
        int lastId = message.getMessageId() == 0 ? -1 : message.getMessageId();
        getHistoryMessage(conversationType, targetId,lastId, count, new IHistoryDataResultCallback<List<Message>>() {
            @Override
            public void onResult(List<Message> data) {
                // A null result, which is what an SDK error produces, is recorded as size 0 and
                // then handled as an empty page.
                if(data == null) {
                    listSizeMap.put(targetId,0);
                    data = new ArrayList<>();
                }
                if(data.size() == 0) {
                    listSizeMap.put(targetId,data.size());
                }
                if(data.size() > 0) {
                    listSizeMap.put(targetId, data.size());
                    boolean needFresh = false;
                    // The cursor moves for every message, including ones skipped by the type
                    // filter, so the next page continues past them; it ends on the last element of
                    // the page.
                    for (Message message : data) {
                        lastMessageIdMap.put(targetId, message);
                        if ((message.getContent() instanceof PublicServiceRichContentMessage|| message.getContent() instanceof ImageMessage)) {
                            boolean isExist = false;
                            for(int i = 0; i < mListAdapter.getItemCount(); i++) {
                                isExist = mListAdapter.getItem(i).getMessageId() == message.getMessageId();
                                if(isExist) {
                                    break;
                                }
                            }
                            if (!isExist) {
                                final UiMessage uiMessage = UiMessage.obtain(message);
                                PublicServiceInfo publicServiceInfo = PublicServiceTask.getInstance().getPublicServiceInfoFromDb(targetId);
                                if (publicServiceInfo != null) {
                                    uiMessage.setUserInfo(
                                            new UserInfo(publicServiceInfo.getId(),publicServiceInfo.getName(), publicServiceInfo.getPortraitUrl() == null ? null : Uri.parse(publicServiceInfo.getPortraitUrl())));
                                }
                                // A stored read record wins; otherwise the read state comes from
                                // the sent time and is saved, so later loads find the record.
                                AppNotificationInfo appNotificationInfo = AppNotificationTask.getInstance().getAppNotificationInfoFromDB(message.getUId(),"AppArticleRead");
                                if(appNotificationInfo != null){
                                    uiMessage.setUnReaded(appNotificationInfo.getAppNotificationStatus() == AppNotificationStatus.UNREAD);
                                }else {
                                    AppNotificationInfo info = new AppNotificationInfo();
                                    info.setAppName("公众号文章已读");
                                    info.setAppSign("AppArticleRead");
                                    info.setVersion("1.0");
                                    info.setUid(message.getUId());

                                    // A message sent before the fixed cutoff is stored as READED
                                    // with no unread mark, e.g. sentTime 0 is read; at or after
                                    // the cutoff it is stored as UNREAD.
                                    long sentTime = message.getSentTime();
                                    if(sentTime < 1661443200000L){
                                        info.setAppNotificationStatus(AppNotificationStatus.READED);
                                        uiMessage.setUnReaded(false);
                                    }else {
                                        info.setAppNotificationStatus(AppNotificationStatus.UNREAD);
                                        uiMessage.setUnReaded(true);
                                    }
                                    AppNotificationTask.getInstance().saveAppNotificationInfoToDB(info);
                                }
                                // Appended unsorted; the order is fixed by the descending sort
                                // below.
                                mListAdapter.add(uiMessage);
                                needFresh = true;
                            }
                        }
                    }
                    boolean finalNeedFresh = needFresh;
                    // Sort and full refresh run on the UI thread and only when this page added at
                    // least one row.
                    ThreadManager.getInstance().runOnUIThread(new Runnable() {
                        @Override
                        public void run() {
                            if (finalNeedFresh) {
                                mListAdapter.sortBySentTimeDecs();
                                mListAdapter.notifyDataSetChanged();
                            }
                        }
                    });

                }
                // When every target has answered this round the list is sorted again; if all pages
                // were empty it switches to remote paging, e.g. sizes 0, 0, 0 for three targets
                // start a remote round, while 0, 12, 0 keep local mode.
                if(listSizeMap.size() == targetIdSize){
                    mListAdapter.sortBySentTimeDecs();
                    mListAdapter.notifyDataSetChanged();
                    if(isListEnd()) {
                        mHasMoreLocalMessagesUp = false;
                        remoteListSizeMap.clear();
                        for (String publicServiceId : mPublicServiceConversationTargetIds) {
                            getRemoteHistoryMessages(mConversationType, publicServiceId, DEFAULT_REMOTE_MESSAGE_COUNT);
                        }
                    }
                }
            }

            @Override
            public void onError() {

            }
        });
    }

    private void getRemoteHistoryMessages(Conversation.ConversationType conversationType, String targetId,int count) {
        // The remote page starts at the sent time of the last loaded message for this
        // target.
        long dateTime = lastMessageIdMap.get(targetId).getSentTime();
        // Same round handling as the local loader, but results are also checked against the list
        // before they are added.
        getRemoteHistoryMessages(conversationType, targetId, dateTime, count, new IHistoryDataResultCallback<List<Message>>() {
            @Override
            public void onResult(List<Message> data) {
                SLog.i(TAG, "getRemoteHistoryMessages " + (data == null ? 0 : data.size()));
                if(data == null) {
                    remoteListSizeMap.put(targetId,0);
                    data = new ArrayList<>();
                }
                if(data.size() == 0) {
                    remoteListSizeMap.put(targetId,0);
                }
                if(data.size() > 0) {
                    // Presence of the key is what counts toward round completion, so 0 is stored
                    // even for a non-empty page.
                    remoteListSizeMap.put(targetId,0);
                    List<UiMessage> uiMessages = new ArrayList<>();
                    Message messageShow = null;
                    // When the list is still empty, the first message of this page is remembered
                    // and posted on EventBus after the rows are added.
                    if (mListAdapter.getItemCount() == 0) {
                        messageShow =data.get(0);
                    }
                    for (Message message : data) {
                        lastMessageIdMap.put(targetId, message);
                        // Only messages with a positive local id become rows; the cursor still
                        // advances over the others.
                        if (message.getMessageId() > 0) {
                            UiMessage uiMessage = UiMessage.obtain(message);
                            if(message.getContent() != null && message.getContent().getUserInfo() != null) {
                                uiMessage.setUserInfo(message.getContent().getUserInfo());
                            }
                            uiMessages.add(uiMessage);
                        }
                    }
                    // Removes messages already in the adapter and repeats within the page before
                    // anything is added.
                    List<UiMessage> uiMessagesNew = filterMessage(uiMessages);
                    if(uiMessagesNew != null && uiMessagesNew.size() > 0) {
                        for (UiMessage uiMessage: uiMessagesNew){
                            // Remote rows are marked READ as a sent status; the unread mark is set
                            // separately from the stored read record below.
                            uiMessage.setSentStatus(Message.SentStatus.READ);
                            AppNotificationInfo appNotificationInfo = AppNotificationTask.getInstance().getAppNotificationInfoFromDB(uiMessage.getUId(),"AppArticleRead");
                            if(appNotificationInfo != null){
                                uiMessage.setUnReaded(appNotificationInfo.getAppNotificationStatus() == AppNotificationStatus.UNREAD);
                            }else {
                                AppNotificationInfo info = new AppNotificationInfo();
                                info.setAppName("公众号文章已读");
                                info.setAppSign("AppArticleRead");
                                info.setVersion("1.0");
                                info.setUid(uiMessage.getUId());
                                long sentTime = uiMessage.getSentTime();
                                if(sentTime < 1661443200000L){
                                    info.setAppNotificationStatus(AppNotificationStatus.READED);
                                    uiMessage.setUnReaded(false);
                                }else {
                                    info.setAppNotificationStatus(AppNotificationStatus.UNREAD);
                                    uiMessage.setUnReaded(true);
                                }
                                AppNotificationTask.getInstance().saveAppNotificationInfoToDB(info);
                            }
                            mListAdapter.add(uiMessage);
                        }
                        mListAdapter.sortBySentTimeDecs();
                        mListAdapter.notifyDataSetChanged();
                        if (messageShow != null){
                            EventBus.getDefault().post(messageShow);
                        }
                    }
                }
                // Once every target has answered the remote round, the list is sorted and
                // refreshed once more.
                if(remoteListSizeMap.size() == targetIdSize){
                    mListAdapter.sortBySentTimeDecs();
                    mListAdapter.notifyDataSetChanged();
                }

            }

            @Override
            public void onError() {

            }
        });
    }

    /**
     * Returns the input list unchanged when the adapter is empty; otherwise it keeps only messages
     * whose id is not in the adapter and that are not equal to one kept already, comparing each
     * against every row.
     */
    private List<UiMessage> filterMessage(List<UiMessage> uiMessages){
        if (mListAdapter.getItemCount() > 0){
            List<UiMessage> list = new ArrayList<>();
            for (UiMessage uiMessage : uiMessages){
                // 已在列表中的消息不再加入
                boolean isExist = false;
                for (int i = 0; i < mListAdapter.getItemCount();i++){
                    if (uiMessage.getMessageId() == mListAdapter.getItem(i).getMessageId()){
                        isExist = true;
                        break;
                    }
                }
                // contains relies on UiMessage equality, while the adapter check compares message
                // ids.
                if (!isExist && !list.contains(uiMessage)){
                    list.add(uiMessage);
                }
            }
            return list;
        }
        return uiMessages;
    }

    public Conversation.ConversationType getConversationType() {
        return mConversationType;
    }

    public void showLoadingDialog() {
        showLoading();
    }

    public void cancelLoadingDialog() {
        cancelLoading();
    }

    /**
     * Maps each subscription read from the database to its id in the same order; an empty
     * subscription list gives an empty list, and no history requests are made.
     */
    private List<String> getPublicServiceConversationTargetIds(){
        List<PublicServiceInfo> publicServiceInfos = PublicServiceTask.getInstance().getPublicServiceSubscriptionsListFromDb();
        List<String> publicServiceConversationTargetIds = new ArrayList<>();
        for (PublicServiceInfo info :publicServiceInfos){
            publicServiceConversationTargetIds.add(info.getId());
        }
        return publicServiceConversationTargetIds;
    }

    /**
     * True when every recorded local page size is 0, and also when nothing is recorded, e.g. {a=0,
     * b=0} gives true and {a=0, b=5} gives false.
     */
    private boolean isListEnd(){
        for (Integer listSize :listSizeMap.values()) {
            if(listSize != 0){
                return false;
            }
        }
        return true;
    }

    /**
     * Looks the row up by the numeric message id turned into a string; both branches remove the
     * row, and the second first swaps in the recall notice.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(RouterEvent.RemoteMessageRecallEvent messageRecallEvent) {
        SLog.d(TAG, "RemoteMessageRecallEvent");
        int position = mListAdapter.findPosition("" + messageRecallEvent.getMessageId());
        if(position >= 0) {
            if (messageRecallEvent.getRecallNotificationMessage() == null) {
                mListAdapter.getData().remove(position);
                mListAdapter.notifyItemRemoved(position);
            }else {
                mListAdapter.getItem(position).setContent(messageRecallEvent.getRecallNotificationMessage());
                mListAdapter.getData().remove(position);
                mListAdapter.notifyItemRemoved(position);
            }
        }
    }

    /**
     * Always true for this screen.
     */
    public boolean showAboveIsHistoryMessage() {
        return true;
    }
}
