/*
 * Merges the messages of every subscribed public service into one list, kept newest first.
 * initFragment reads the subscribed service ids from the local database and seeds a per-target
 * anchor map with empty messages. It then requests one local history page for each target. Each
 * page callback records that target's batch size in listSizeMap. Once every target has reported
 * and every latest batch was empty, the code switches to remote history, and pull-up loading
 * through onLoad repeats that local-or-remote choice. EventBus handlers insert newly received
 * rich-content messages at the top and apply recalls; registration happens in initFragment and
 * unregistration happens once, in onPause when finishing or otherwise in onDestroy.
 */
package cn.rongcloud.rce.kit.ui.chat;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;

import cn.rongcloud.rce.kit.R;
import io.rong.imkit.rcelib.PublicServiceTask;
import io.rong.imkit.model.PublicServiceInfo;
import io.rong.common.RLog;
import io.rong.eventbus.EventBus;
import io.rong.imkit.RongContext;
import io.rong.imkit.RongIM;
import io.rong.imkit.RongMessageItemLongClickActionManager;
import io.rong.imkit.actions.OnMoreActionStateListener;
import io.rong.imkit.fragment.IHistoryDataResultCallback;
import io.rong.imkit.fragment.UriFragment;
import io.rong.imkit.mention.RongMentionManager;
import io.rong.imkit.model.Event;
import io.rong.imkit.model.UIMessage;
import io.rong.imkit.plugin.location.IUserInfoProvider;
import io.rong.imkit.userInfoCache.RongUserInfoManager;
import io.rong.imkit.widget.RongSwipeRefreshLayout;
import io.rong.imkit.widget.provider.MessageItemLongClickAction;
import io.rong.imlib.IRongCallback;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.PublicServiceProfile;
import io.rong.imlib.model.UserInfo;
import io.rong.message.ImageMessage;
import io.rong.message.LocationMessage;
import io.rong.message.MediaMessageContent;
import io.rong.message.PublicServiceRichContentMessage;
import io.rong.message.ReferenceMessage;
import io.rong.push.RongPushClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Implements OnLoadListener so that a pull-up on the swipe layout calls onLoad, and
 * IUserInfoProvider through the cache-backed getUserInfo.
 */
public class PublicServiceChatFragment extends UriFragment implements RongSwipeRefreshLayout.OnLoadListener,
    IUserInfoProvider {

  public static final String TAG = "PublicServiceChatFragment";

  /**
   * Page size asked of each target on every local fetch, so one round over N targets can bring up
   * to N times this many messages.
   */
  private static int DEFAULT_HISTORY_MESSAGE_COUNT = 10;
  /**
   * Page size asked of each target on every remote fetch.
   */
  private static int DEFAULT_REMOTE_MESSAGE_COUNT = 10;

  /**
   * Captured from the activity in onPause; when true, destroy has already run there, so onDestroy
   * skips it and the EventBus unregister happens only once.
   */
  private boolean finishing = false;
  private boolean hasMessage = false;
  /**
   * Number of subscribed targets; a round of fetches is complete when listSizeMap holds this many
   * entries.
   */
  private int targetIdSize = 0;
  /**
   * Per target, the last message of its most recent batch; its id anchors the next local page and
   * its sent time the next remote page, and the initial empty entries make the first lookups
   * non-null.
   */
  private Map<String, Message> lastMessageIdMap = new HashMap<String, Message>();
  /**
   * Per target, the size of its most recent batch; entries are overwritten but never removed, so
   * after the first full round the map stays at targetIdSize entries.
   */
  private Map<String, Integer> listSizeMap = new HashMap<String, Integer>();
  private boolean mUpDirection;
  /**
   * Stays true until a full round of local fetches comes back empty; after that, onLoad asks the
   * server instead.
   */
  private boolean mHasMoreLocalMessagesUp = true;
  private boolean mHasMoreLocalMessagesDown = true;
  private boolean mCSNeedToQuit = false;
  private boolean mShouldInsertMsg = true;
  private OnMoreActionStateListener moreActionStateListener;
  private final int CS_HUMAN_MODE_CUSTOMER_EXPIRE = 0;
  private final int CS_HUMAN_MODE_SEAT_EXPIRE = 1;
  /**
   * Bundle key under which the list's scroll state is saved and later read back in onCreate.
   */
  private static final String LIST_STATE = "listState";
  private Parcelable mListViewState;
  private Bundle mSavedInstanceState;
  private int lastItemBottomOffset = 0;
  private int lastItemPosition = -1;
  private int lastItemHeight = 0;
  private int lastListHeight = 0;
  private long csEnterTime;
  private long mSyncReadStatusMsgTime;
  private boolean isShowTipMessageCountInBackground = true;
  private static final String UN_READ_COUNT = "unReadCount";

  /**
   * Scroll modes understood by refreshUI: top, bottom, or keep the position near newly added rows.
   */
  public static final int SCROLL_MODE_NORMAL = 1;
  public static final int SCROLL_MODE_TOP = 2;
  public static final int SCROLL_MODE_BOTTOM = 3;

  private ListView mList;
  private PublicServiceChatMessageListAdapter mListAdapter;
  private LinearLayout mNotificationContainer;
  private float mLastTouchY;
  private float mOffsetLimit;
  private Conversation.ConversationType mConversationType;
  protected PublicServiceProfile mPublicServiceProfile;
  private RongSwipeRefreshLayout swipeRefreshLayout;
  private Message firstUnreadMessage;

  private boolean isNeedRefresh;
  private MessageItemLongClickAction clickAction;
  private String mDraft;
  private View mMsgListView;
  private View contentView;

  private List<String> mPublicServiceConversationTargetIds;
  private static final int TIP_DEFAULT_MESSAGE_COUNT = 1;
  private Conversation mConversation = null;

  private static final int REQUEST_MSG_DOWNLOAD_PERMISSION = 1001;

  private ExecutorService executorService = Executors.newCachedThreadPool();
  private boolean robotType = true;
  private boolean csEvaluate = true;
  private boolean isClickUnread = false;


  /**
   * Keeps the saved bundle so that refreshUI can tell a recreated fragment apart, and restores the
   * list scroll state saved by onSaveInstanceState.
   */
  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    mSavedInstanceState = savedInstanceState;
    if (savedInstanceState != null) {
      mListViewState = savedInstanceState.getParcelable(LIST_STATE);
    }
    RLog.i(TAG, "onCreate");
  }

  @Override public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {

    contentView =
        inflater.inflate(R.layout.rce_fragment_public_service_conversation, container, false);

    // Seventy density-independent pixels converted to pixels; for example, a density of 3 gives
    // 210.
    mOffsetLimit = getActivity().getResources().getDisplayMetrics().density * 70;

    mMsgListView = findViewById(contentView, R.id.rc_layout_msg_list);
    swipeRefreshLayout = findViewById(mMsgListView, R.id.swipeRefreshLayout);
    mList = findViewById(mMsgListView, R.id.rc_list);
    mList.requestDisallowInterceptTouchEvent(true);
    mListAdapter = onResolveAdapter(getActivity());
    mList.setAdapter(mListAdapter);

    // Top refresh is off and bottom loading is manual, so onLoad runs only when the user pulls up
    // at the list end.
    swipeRefreshLayout.setCanRefresh(false);
    swipeRefreshLayout.setCanLoading(true);
    swipeRefreshLayout.setAutoLoading(false);
    swipeRefreshLayout.setOnLoadListener(this);

    return contentView;
  }

  @Override public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
  }

  @Override public void onSaveInstanceState(Bundle outState) {
    // Stores the list's scroll state before the superclass saves, so that onCreate can read it
    // back under the same key.
    outState.putParcelable(LIST_STATE, mList.onSaveInstanceState());
    super.onSaveInstanceState(outState);
  }

  @Override public void onResume() {
    // When the resource flag is set, every push notification is cleared each time the fragment
    // resumes.
    if (getResources().getBoolean(R.bool.rc_wipe_out_notification_message)) {
      RongPushClient.clearAllNotifications(getActivity());
    }

    // The refresh request is consumed once; the flag is reset before notifying the adapter.
    if (isNeedRefresh && mListAdapter != null) {
      isNeedRefresh = false;
      mListAdapter.notifyDataSetChanged();
    }

    super.onResume();
  }

  /**
   * Answers only from the local user cache; on a cache miss the callback is never invoked.
   */
  @Override public final void getUserInfo(String s, UserInfoCallback userInfoCallback) {
    UserInfo userInfo = RongUserInfoManager.getInstance().getUserInfo(s);
    if (userInfo != null) {
      userInfoCallback.onGotUserInfo(userInfo);
    }
  }

  public void setMoreActionStateListener(OnMoreActionStateListener moreActionStateListener) {
    this.moreActionStateListener = moreActionStateListener;
  }

  /**
   * Factory hook for subclasses that need a different adapter; onCreateView calls it once.
   */
  public PublicServiceChatMessageListAdapter onResolveAdapter(Context context) {
    return new PublicServiceChatMessageListAdapter(context);
  }

  @Override @SuppressWarnings("deprecation")
  protected void initFragment(Uri uri) {
    if (uri != null) {
      mConversationType = Conversation.ConversationType.valueOf(
          uri.getLastPathSegment().toUpperCase(Locale.US));

      mNotificationContainer = (LinearLayout) mMsgListView.findViewById(R.id.rc_notification_container);
    }

    // The anchor map is filled for every target before any request is sent, so each fetch callback
    // finds a non-null entry.
    mPublicServiceConversationTargetIds = getPublicServiceConversationTargetIds();
    targetIdSize = mPublicServiceConversationTargetIds.size();

    if (mPublicServiceConversationTargetIds != null) {
      for (String targetId : mPublicServiceConversationTargetIds) {
        lastMessageIdMap.put(targetId, new Message());
      }

      for (String targetId : mPublicServiceConversationTargetIds) {
        getHistoryMessage(mConversationType, targetId, DEFAULT_HISTORY_MESSAGE_COUNT,
            TIP_DEFAULT_MESSAGE_COUNT);
      }
    }

    // The guard prevents a second registration if the fragment is initialised again.
    if (!EventBus.getDefault().isRegistered(this)) {
      EventBus.getDefault().register(this);
    }
  }

  /**
   * Picks the resend API from the content type, testing the specific types before the general
   * media branch. An image whose remote URI is missing or starts with "file", or a media content
   * without a media URL, is treated as not yet uploaded and goes through the image or media send
   * path. Otherwise the content is resent with plain sendMessage.
   */
  public void onResendItemClick(Message message) {
    if (message.getContent() instanceof ImageMessage) {
      ImageMessage imageMessage = (ImageMessage) message.getContent();
      if (imageMessage.getRemoteUri() == null || imageMessage.getRemoteUri()
          .toString()
          .startsWith("file")) {
        RongIM.getInstance().sendImageMessage(message, null, null, (RongIMClient.SendImageMessageCallback) null);
      } else {
        RongIM.getInstance().sendMessage(message, null, null, (IRongCallback.ISendMediaMessageCallback) null);
      }
    } else if (message.getContent() instanceof LocationMessage) {
      RongIM.getInstance().sendLocationMessage(message, null, null, null);
    } else if (message.getContent() instanceof ReferenceMessage) {
      RongIM.getInstance().sendMessage(message, null, null, (IRongCallback.ISendMessageCallback) null);
    } else if (message.getContent() instanceof MediaMessageContent) {
      MediaMessageContent mediaContent = (MediaMessageContent) message.getContent();
      if (mediaContent.getMediaUrl() == null) {
        RongIM.getInstance().sendMediaMessage(message, null, null, (IRongCallback.ISendMediaMessageCallback) null);
      } else {
        RongIM.getInstance().sendMessage(message, null, null, (IRongCallback.ISendMediaMessageCallback) null);
      }
    } else {
      RongIM.getInstance().sendMessage(message, null, null, (IRongCallback.ISendMessageCallback) null);
    }
  }

  @Override public void onPause() {
    // Records whether the activity is finishing so that event handling stops at pause rather than
    // waiting for onDestroy.
    if (getActivity() != null) {
      finishing = getActivity().isFinishing();
    }

    if (finishing) {
      destroy();
    }
    if (mList != null) {
      // Sets the background tip flag each time the fragment pauses once the list view exists.
      isShowTipMessageCountInBackground = true;
    }
    super.onPause();
  }

  /**
   * Unregisters this fragment from the default EventBus.
   */
  private void destroy() {
    EventBus.getDefault().unregister(this);
    if (mConversationType == null) {
      return;
    }
  }

  /**
   * Detaches the mention listener and the long-click action, then unregisters unless onPause
   * already did it.
   */
  @Override public void onDestroy() {
    RongMentionManager.getInstance().setAddMentionedMemberListener(null);
    RongMessageItemLongClickActionManager.getInstance()
        .removeMessageItemLongClickAction(clickAction);
    if (!finishing) {
      destroy();
    }

    super.onDestroy();
  }

  /**
   * Maps an adapter position to a visible child by adding header rows and subtracting the first
   * visible position; for example, position 5 with one header and first visible position 3 gives
   * child index 3.
   */
  private View getListViewChildAt(int position) {
    int headerViewsCount = mList.getHeaderViewsCount();
    int firstVisiblePosition = mList.getFirstVisiblePosition();

    return mList.getChildAt(position + headerViewsCount - firstVisiblePosition);
  }

  /**
   * Adapter position to list position, which counts header rows.
   */
  private int getPositionInListView(int position) {
    int headerViewsCount = mList.getHeaderViewsCount();
    return position + headerViewsCount;
  }

  /**
   * List position back to adapter position; zero or negative input yields 0.
   */
  private int getPositionInAdapter(int position) {
    int headerViewsCount = mList.getHeaderViewsCount();
    return position <= 0 ? 0 : position - headerViewsCount;
  }

  /**
   * Handles only messages of this fragment's conversation type whose content is a public-service
   * rich message; other content types are ignored.
   */
  public void onEventMainThread(Event.OnReceiveMessageEvent event) {
    Message message = event.getMessage();

    RLog.i(TAG, "OnReceiveMessageEvent, "
        + message.getMessageId()
        + ", "
        + message.getObjectName()
        + ", "
        + message.getReceivedStatus().toString());
    Conversation.ConversationType currentConversationType = message.getConversationType();
    String currentTargetId = message.getTargetId();

    if (mConversationType.equals(currentConversationType)) {
      if (message.getContent() instanceof PublicServiceRichContentMessage) {
        boolean isInList = false;
        for (int i = 0; i < mListAdapter.getCount(); i++) {
          // The flag is overwritten on each pass, so the break on the first match is what leaves
          // it true.
          isInList = mListAdapter.getItem(i).getMessageId() == message.getMessageId();
          if (isInList) {
            break;
          }
        }

        if (!isInList) {
          UIMessage uiMessage = UIMessage.obtain(message);
          PublicServiceInfo publicServiceInfo = PublicServiceTask.getInstance().getPublicServiceInfoFromDb(currentTargetId);
          if (publicServiceInfo != null) {
            // Shows the service's stored name and portrait on the row; a missing portrait URL
            // gives a null Uri.
            uiMessage.setUserInfo(new UserInfo(publicServiceInfo.getId(), publicServiceInfo.getName(), publicServiceInfo.getPortraitUrl() == null ? null : Uri.parse(publicServiceInfo.getPortraitUrl())));
          }
          // Index 0 is the top of the newest-first list, and the selection then jumps there.
          mListAdapter.add(uiMessage, 0);
          getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
              mListAdapter.notifyDataSetChanged();
              mList.setSelection(0);
            }
          });

        }
      }

      return;
    }
  }

  /**
   * 获取历史消息
   */
  public void getHistoryMessage(Conversation.ConversationType type, String targetId, int dataTime,
      int count, final IHistoryDataResultCallback<List<Message>> callback) {
    RongIMClient.getInstance().getHistoryMessages(type, targetId, dataTime, count, new RongIMClient.ResultCallback<List<Message>>() {

          @Override
          public void onSuccess(List<Message> messages) {
            if (null != callback) {
              callback.onResult(messages);
            }
          }

          @Override
          public void onError(RongIMClient.ErrorCode errorCode) {
            RLog.e(TAG, "getHistoryMessages " + errorCode);
            if (null != callback) {
              callback.onResult(null);
            }
          }
        });
  }

  /**
   * Fetches one page for every target in parallel, from local storage until it is exhausted and
   * from the server after that. The loading indicator is released at once instead of after the
   * results arrive.
   */
  @Override public void onLoad() {
    if (mHasMoreLocalMessagesUp) {
      for (String targetId : mPublicServiceConversationTargetIds) {
        getHistoryMessage(mConversationType, targetId, DEFAULT_HISTORY_MESSAGE_COUNT, TIP_DEFAULT_MESSAGE_COUNT);
      }
    } else {
      for (String targetId : mPublicServiceConversationTargetIds) {
        getRemoteHistoryMessages(mConversationType, targetId, DEFAULT_REMOTE_MESSAGE_COUNT);
      }
    }
    swipeRefreshLayout.setLoadMoreFinish(false);
  }

  /**
   * The anchor is the id of the last message of the previous batch; 0, the seeded value, becomes
   * -1, which makes the SDK start from the newest message.
   */
  private void getHistoryMessage(Conversation.ConversationType type, final String targetId, int count,
      int tipMessageCount) {
    final int messageId = lastMessageIdMap.get(targetId).getMessageId();
    getHistoryMessage(type, targetId, messageId == 0 ? -1 : messageId, count,
        new IHistoryDataResultCallback<List<Message>>() {

          @Override public void onResult(List<Message> data) {

            if (data != null) {

              // Once every target has reported at least once, the merged list is re-sorted and
              // checked for exhaustion.
              listSizeMap.put(targetId, data.size());
              if (listSizeMap.size() == targetIdSize) {

                mListAdapter.sortBySentTimeDecs();
                // Exhaustion needs every target's latest batch to be empty. With two targets, a
                // round of A=10 and B=0 does not qualify, but a later A=0 does because B's 0 is
                // still stored. On exhaustion the code switches to remote fetching and returns, so
                // the empty batch is not processed.
                if (isListEnd()) {
                  mHasMoreLocalMessagesUp = false;
                  for (String targetId : mPublicServiceConversationTargetIds) {
                    getRemoteHistoryMessages(mConversationType, targetId, DEFAULT_REMOTE_MESSAGE_COUNT);
                  }
                  return;
                }
              }
            }
            if (data != null) {
              if (data.size() > 0) {
                boolean needRefresh = false;
                for (Message message : data) {
                  // Each message overwrites the anchor, so after the loop it holds the batch's
                  // last element, the start of the next page.
                  lastMessageIdMap.put(targetId, message);

                  // Only rich-content and image messages are shown, yet every message still
                  // advances the anchor.
                  if (message.getContent() instanceof PublicServiceRichContentMessage || message.getContent() instanceof ImageMessage) {

                    boolean isInList = false;
                    for (int i = 0; i < mListAdapter.getCount(); i++) {
                      isInList = mListAdapter.getItem(i).getMessageId() == message.getMessageId();
                      if (isInList) {
                        break;
                      }
                    }

                    if (!isInList) {
                      needRefresh = true;
                      UIMessage uiMessage = UIMessage.obtain(message);
                      PublicServiceInfo publicServiceInfo = PublicServiceTask.getInstance().getPublicServiceInfoFromDb(targetId);
                      if (publicServiceInfo != null) {
                        uiMessage.setUserInfo(new UserInfo(publicServiceInfo.getId(), publicServiceInfo.getName(), publicServiceInfo.getPortraitUrl() == null ? null : Uri.parse(publicServiceInfo.getPortraitUrl())));
                      }
                      mListAdapter.add(uiMessage);
                    }
                    // A UI task is posted for each kept message; it re-sorts and notifies only if
                    // some message of this batch has been added so far.
                    final boolean finalNeedRefresh = needRefresh;
                    getActivity().runOnUiThread(new Runnable() {
                      @Override public void run() {
                        if (finalNeedRefresh) {
                          mListAdapter.sortBySentTimeDecs();
                          mListAdapter.notifyDataSetChanged();
                        }
                      }
                    });
                  }
                }
              }
            }
          }

          @Override public void onError() {
          }
        });
  }

  /**
   * Acts only when refreshFromStart is set. Bottom mode restores the saved scroll state when the
   * position is -1 and the fragment was recreated. Normal mode selects the first row of the old
   * content; for example, 30 rows after adding 10 selects row 20.
   */
  private void refreshUI(List<Message> data, boolean refreshFromStart, int scrollMode, int position,
      LoadMessageDirection direction) {
    if (refreshFromStart) {
      mListAdapter.notifyDataSetChanged();
      if (SCROLL_MODE_TOP == scrollMode) {
        mList.setSelection(0);
      } else if (scrollMode == SCROLL_MODE_BOTTOM) {
        if (position == -1 && mSavedInstanceState != null) {
          mList.onRestoreInstanceState(mListViewState);
        } else {
          mList.setSelection(mList.getCount());
        }
      } else {
        if (mList.getSelectedItemPosition() <= 0) {
          mList.setSelection(0);
        } else {
          mList.setSelection(mListAdapter.getCount() - data.size());
        }
      }
    }
  }

  /**
   * 获取远程历史消息
   */
  public void getRemoteHistoryMessages(Conversation.ConversationType type, String targetId, long sendTime,
      int count, final IHistoryDataResultCallback<List<Message>> callback) {
    RongIMClient.getInstance().getRemoteHistoryMessages(type, targetId, sendTime, count, new RongIMClient.ResultCallback<List<Message>>() {

      @Override
      public void onSuccess(List<Message> messages) {
        if (null != callback) {
          callback.onResult(messages);
        }
      }

      @Override
      public void onError(RongIMClient.ErrorCode errorCode) {
        RLog.e(TAG, "getRemoteHistoryMessages " + errorCode);
        if (null != callback) {
          callback.onResult(null);
        }
      }

    });
  }

  /**
   * 获取远程历史消息
   */
  private void getRemoteHistoryMessages(Conversation.ConversationType type, final String targetId,
      int count) {
    // The anchor is the sent time of the last message from this target's previous batch.
    Message oldestMessage = lastMessageIdMap.get(targetId);
    getRemoteHistoryMessages(type, targetId, oldestMessage.getSentTime(), count,
        new IHistoryDataResultCallback<List<Message>>() {

          @Override public void onResult(List<Message> data) {
            RLog.i(TAG,
                "getRemoteHistoryMessages " + ((data == null) ? 0 : data.size()));
            Message firstMessage = null;

            if (data != null) {
              // Batch sizes are recorded as on the local path, but no exhaustion check is made for
              // remote pages.
              listSizeMap.put(targetId, data.size());
              if (listSizeMap.size() == targetIdSize) {
                mListAdapter.sortBySentTimeDecs();
              }
            }

            if (data != null) {
              if (data.size() > 0) {
                // Remembered only when the list was empty before this batch, and posted on
                // RongContext's event bus after the rows are added.
                if (mListAdapter.getCount() == 0) {
                  firstMessage = data.get(0);
                }
                List<UIMessage> messages = new ArrayList<>();
                for (Message message : data) {
                  lastMessageIdMap.put(targetId, message);
                  // Messages without a positive local id are not shown, yet they still move the
                  // anchor.
                  if (message.getMessageId() > 0) {
                    UIMessage uiMessage = UIMessage.obtain(message);
                    if (message.getContent() != null &&
                        message.getContent().getUserInfo() != null) {
                      uiMessage.setUserInfo(message.getContent().getUserInfo());
                    }
                    messages.add(uiMessage);
                  }
                }
                List<UIMessage> uiMessages = filterMessage(messages);
                if (uiMessages != null
                    && uiMessages.size() > 0) {
                  for (UIMessage uiMessage : uiMessages) {
                    // Every remote row is marked READ before it is added.
                    uiMessage.setSentStatus(Message.SentStatus.READ);
                    mListAdapter.add(uiMessage);
                  }
                  mListAdapter.sortBySentTimeDecs();
                  mListAdapter.notifyDataSetChanged();

                  if (firstMessage != null) {
                    RongContext.getInstance().getEventBus().post(firstMessage);
                  }
                }
              }
            }
          }

          @Override public void onError() {
          }
        });
  }

  /**
   * With an empty adapter, the batch is returned unchanged. Otherwise each message whose id is
   * already in the adapter is dropped, as is any message equal to one already kept; each message
   * is checked with a linear scan of the adapter.
   */
  private List<UIMessage> filterMessage(List<UIMessage> messages) {
    if (mListAdapter.getCount() > 0) {
      List<UIMessage> temp = new ArrayList<>();
      for (UIMessage message : messages) {
        // skip messages that are already shown in the list
        boolean isInList = false;
        for (int i = 0; i < mListAdapter.getCount(); i++) {
          if (message.getMessageId() == mListAdapter.getItem(i).getMessageId()) {
            isInList = true;
            break;
          }
        }
        if (!isInList && !temp.contains(message)) {
          temp.add(message);
        }
      }
      return temp;
    } else {
      return messages;
    }
  }

  /**
   * Direction parameter taken by refreshUI.
   */
  protected enum LoadMessageDirection {
    DOWN, UP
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
   * One id per subscribed service, in the order the database returns them.
   */
  private List<String> getPublicServiceConversationTargetIds() {
    List<PublicServiceInfo> mPublicServiceSubscriptionsList = PublicServiceTask.getInstance().getPublicServiceSubscriptionsListFromDb();

    List<String> targetIds = new ArrayList<>();
    for (PublicServiceInfo publicServiceInfo : mPublicServiceSubscriptionsList) {
      targetIds.add(publicServiceInfo.getId());
    }

    return targetIds;
  }

  /**
   * Also true for an empty map, since no stored size is nonzero.
   */
  private boolean isListEnd() {
    for (Integer size : listSizeMap.values()) {
      if (size != 0) {
        return false;
      }
    }
    return true;
  }

  /**
   * Applies a recall to the shown list. Without a recall notification the row is removed and the
   * whole list refreshed. Otherwise the row's content is replaced, and only a visible row is
   * re-bound through getView on its existing child view. The first and last bounds are list
   * positions, so the index is converted before comparing.
   */
  public void onEventMainThread(final Event.RemoteMessageRecallEvent event) {
    RLog.d(TAG, "RemoteMessageRecallEvent");
    int index = mListAdapter.findPosition(event.getMessageId());
    int first = mList.getFirstVisiblePosition();
    int last = mList.getLastVisiblePosition();
    if (index >= 0) {
      if (event.getRecallNotificationMessage() == null) {
        mListAdapter.remove(index);
        mListAdapter.notifyDataSetChanged();
      } else {
        mListAdapter.getItem(index).setContent(event.getRecallNotificationMessage());
        int position = getPositionInListView(index);
        if (position >= first && position <= last) {
          mListAdapter.getView(index, getListViewChildAt(index), mList);
        }
      }
    }
  }

  /**
   * Always true.
   */
  public boolean showAboveIsHistoryMessage() {
    return true;
  }

}
