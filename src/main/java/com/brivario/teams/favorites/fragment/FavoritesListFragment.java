/*
 * Shows the user's saved favourites as a paged list and lets each entry be opened, forwarded or
 * deleted. onCreateView reads the arguments packed by newInstance, builds the views and loads the
 * first page. loadData asks FavoritesTask for 20 entries at an offset, wraps each known type with
 * its row layout, appends them to favoritesList and hands that list to the adapter; scrolling to
 * the end calls loadData again for the next page. A tap either forwards the entry straight into
 * the conversation given in the arguments or opens a viewer chosen by message type, while a long
 * press opens a menu for forward, delete or multi-select. EventBus delete and update events,
 * received between onCreate and onDestroy, keep favoritesList in step with changes made elsewhere.
 */
package com.brivario.teams.favorites.fragment;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;

import cn.rongcloud.BaseApplication;
import cn.rongcloud.common.IntentRequestCode;
import cn.rongcloud.common.util.TimeUtil;
import cn.rongcloud.common.util.ToastUtil;
import cn.rongcloud.utils.GsonUtil;
import cn.rongcloud.widget.PromptDialog;

import com.brivario.teams.R;
import com.brivario.teams.favorites.FavoritesEvent;
import com.brivario.teams.favorites.FavoritesItemWrapper;
import com.brivario.teams.favorites.UIFavoritesInfo;
import com.brivario.teams.favorites.action.FavoritesDeleteClickAction;
import com.brivario.teams.favorites.action.FavoritesForwardClickAction;
import com.brivario.teams.favorites.activity.FavoritesAMapPreviewActivity;
import com.brivario.teams.favorites.activity.FavoritesDetailActivity;
import com.brivario.teams.favorites.activity.FavoritesListActivity;
import com.brivario.teams.favorites.adapter.FavoritesListAdapter;
import com.brivario.teams.favorites.widget.ContactCardPromptDialog;
import com.brivario.teams.favorites.widget.FilePromptDialog;
import com.brivario.teams.favorites.widget.ImagePromptDialog;
import com.brivario.teams.favorites.widget.ImageTextPromptDialog;
import com.brivario.teams.favorites.widget.OnItemClickListener;
import com.brivario.teams.favorites.widget.OnItemLongClickListener;
import com.brivario.teams.favorites.widget.SightPromptDialog;
import com.brivario.teams.favorites.widget.SwipeRefreshRecyclerView;
import com.brivario.teams.favorites.widget.TextPromptDialog;

import io.rong.common.FileUtils;
import io.rong.imkit.RongIM;
import io.rong.imkit.conversation.extension.component.moreaction.IClickActions;
import io.rong.imkit.conversation.extension.component.moreaction.MoreActionLayout;
import io.rong.imkit.manager.SendImageManager;
import io.rong.imkit.message.ContactMessage;
import io.rong.imkit.message.DeltaContentMessage;
import io.rong.imkit.message.OGUrlParserContentMessage;
import io.rong.imkit.message.QWorkSessionMessage;
import io.rong.imkit.model.FavoritesInfo;
import io.rong.imkit.model.RouterEvent;
import io.rong.imkit.model.StaffInfo;
import io.rong.imkit.rcelib.BooleanResultCallback;
import io.rong.imkit.rcelib.CacheTask;
import io.rong.imkit.rcelib.FavoritesTask;
import io.rong.imkit.rcelib.IMTask;
import io.rong.imkit.rcelib.SimpleResultCallback;
import io.rong.imkit.rcelib.utils.NetIsolationUtil;
import io.rong.imkit.utils.RongUtils;
import io.rong.imkit.utils.RouteUtils;
import io.rong.imkit.utils.WebUrlUtils;
import io.rong.imkit.widget.dialog.OptionsPopupDialog;
import io.rong.imlib.location.message.LocationMessage;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;
import io.rong.message.FileMessage;
import io.rong.message.GIFMessage;
import io.rong.message.ImageMessage;
import io.rong.message.MediaMessageContent;
import io.rong.message.RichContentMessage;
import io.rong.message.SightMessage;
import io.rong.message.TextMessage;
import io.rong.message.VoiceMessage;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Acts as its own row click, row long-click and load-more listener. The host activity must be a
 * FavoritesListActivity, because onActivityResult and setActionBarOptionVisible cast getActivity()
 * to that type to reach its action bar.
 */
public class FavoritesListFragment extends Fragment implements OnItemClickListener, OnItemLongClickListener, SwipeRefreshRecyclerView.LoadMoreListener {

    /**
     * onActivityResult treats this request code as the return from a file preview and copies the
     * returned FileMessage into the matching list entry.
     */
    private static final int REQUEST_CODE_PREVIEW = 1;
    /**
     * Page size for loadData. The offset is currentPage times this value, so the third request
     * (currentPage 2) asks for entries 40 to 59. A page with fewer rows than this marks the end of
     * the list.
     */
    private static final int ITEM_COUNT_PER_PAGE = 20;
    /**
     * Container around the list; loadData clears its background when a page comes back empty and
     * sets the white rounded drawable when a short page arrives.
     */
    private LinearLayout llRecyclerview;
    private SwipeRefreshRecyclerView recyclerView;
    /**
     * Shown instead of the list by updateEmptyView whenever the adapter holds no rows.
     */
    private LinearLayout emptyView;
    /**
     * Bottom bar holding the forward and delete actions for multi-select. Its visibility doubles
     * as the multi-select flag read by isMoreActionShown.
     */
    private MoreActionLayout moreActionLayout;
    /**
     * Optional observer, told true when multi-select starts and false when it ends; null until
     * setMoreStateListener is called.
     */
    private MoreStateListener moreStateListener;
    /**
     * Backing list for the adapter. Click handlers index it with adapter positions, so after every
     * add or remove it has to be passed back through adapter.notifyDataSetChanged(favoritesList)
     * to keep the two aligned.
     */
    private List<FavoritesItemWrapper> favoritesList;
    private FavoritesListAdapter adapter;
    /**
     * Count of pages that returned rows. It grows only after a non-empty result, so a retry after
     * an empty page asks for the same offset again.
     */
    private int currentPage = 0;

    /**
     * When true, a tap sends the entry to the conversation below instead of opening it, and the
     * long-press menu is not registered.
     */
    private boolean supportSingleForward;
    /**
     * Target of single-forward sends; a tap forwards only when this is non-null, and a send
     * finishes the host activity only when it is non-null.
     */
    private String conversationTargetId;
    private Conversation.ConversationType conversationType;
    private final String CALL_TARGET_USER_SYMBOL = "@";


    /**
     * Builds the fragment with its arguments under the keys that onCreateView reads back. The
     * conversation type travels as an int and is turned back into the enum there with
     * ConversationType.setValue.
     */
    public static FavoritesListFragment newInstance(boolean supportSingleForward, String conversationTargetId, int conversationType) {
        Bundle args = new Bundle();
        args.putBoolean("support_single_forward", supportSingleForward);
        args.putString("conversation_target_id", conversationTargetId);
        args.putInt("conversation_type", conversationType);
        FavoritesListFragment fragment = new FavoritesListFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registration here is paired with unregister in onDestroy, so the @Subscribe handlers
        // below can receive events for the whole life of the fragment, not just while its view
        // exists.
        EventBus.getDefault().register(this);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.rce_favorites_list_fragment, container, false);
        // getArguments() is assumed non-null, so the fragment has to be created through
        // newInstance.
        Bundle bundle = getArguments();
        supportSingleForward = bundle.getBoolean("support_single_forward", false);
        conversationTargetId = bundle.getString("conversation_target_id");
        conversationType = Conversation.ConversationType.setValue(bundle.getInt("conversation_type"));
        // A sticky post is kept by EventBus and delivered to subscribers that register later, so
        // code that starts after this fragment can still read the forward mode and target.
        EventBus.getDefault().postSticky(new RouterEvent.SupportSingleForwardEvent(supportSingleForward, conversationTargetId, conversationType));
        // Order matters: initView creates the list, adapter and action bar that addMorClickActions
        // and the loadData callback use.
        initView(contentView);
        addMorClickActions();
        loadData();
        return contentView;
    }

    /**
     * Looks up the views, creates an empty favoritesList and wires the recycler and adapter to
     * this fragment. The long-click listener is attached only when single-forward mode is off,
     * which also keeps multi-select out of that mode.
     */
    private void initView(View contentView) {
        llRecyclerview = contentView.findViewById(R.id.ll_recyclerview);
        recyclerView = contentView.findViewById(R.id.recycler_view_favorites_list);
        emptyView = contentView.findViewById(R.id.favorites_empty_view);
        moreActionLayout = contentView.findViewById(R.id.favorites_list_more_action);
        favoritesList = new ArrayList<>();
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setOnItemClickListener(this);
        if (!supportSingleForward) {
            recyclerView.setOnItemLongClickListener(this);
        }
        recyclerView.setLoadMoreListener(this);
        adapter = new FavoritesListAdapter(getActivity());
        // The adapter receives the same click listener as the recycler view, so taps caught inside
        // a row reach onItemClick too.
        adapter.setOnItemClickListener(this);
        recyclerView.setAdapter(adapter);
    }

    /**
     * Fills the multi-select bar with a forward action and then a delete action, in that order.
     * setFragment hands the bar this fragment; getCheckedFavorites and resetMoreActionState are
     * public so code outside this file can reach the selection and clear it.
     */
    private void addMorClickActions() {
        List<IClickActions> actionList = new ArrayList<>();
        FavoritesForwardClickAction forwardClickAction = new FavoritesForwardClickAction();
        FavoritesDeleteClickAction deleteClickAction = new FavoritesDeleteClickAction();
        actionList.add(forwardClickAction);
        actionList.add(deleteClickAction);
        moreActionLayout.setFragment(this);
        moreActionLayout.addActions(actionList);
    }

    /**
     * Handles two returns. Request code 53 is the one toForwardActivity passes when it opens the
     * forward screen: a successful forward while multi-select is showing leaves multi-select.
     * REQUEST_CODE_PREVIEW copies a changed file message back into the list. Whatever the request,
     * the action bar option is shown again at the end.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 53) {
            if (resultCode == IntentRequestCode.FORWARD_SUCCESS && isMoreActionShown()) {
                resetMoreActionState();
            }
        } else if (requestCode == REQUEST_CODE_PREVIEW) {
            if (resultCode == Activity.RESULT_OK) {
                // The preview returns the entry's uid and the new FileMessage; every list entry
                // whose favourite uid equals that uid gets the new content. The list is not
                // redrawn at this point.
                String newMessageUid = data.getStringExtra("identify_id");
                FileMessage newMessage = data.getParcelableExtra("file_message");
                if (newMessage != null) {
                    for (FavoritesItemWrapper item : favoritesList) {
                        String messageUid = item.getItemValue().getFavoritesInfo().getUid();
                        if (TextUtils.equals(messageUid, newMessageUid)) {
                            item.getItemValue().getMessage().setContent(newMessage);
                        }
                    }
                }
            }
        }
        FavoritesListActivity favoritesListActivity = (FavoritesListActivity) getActivity();
        if (favoritesListActivity != null) {
            favoritesListActivity.actionBar.setOptionVisible(View.VISIBLE);
        }
    }

    // 获取收藏消息数据源集合
    private void loadData() {
        // Offset is computed before the request, so with currentPage 1 this asks for entries 20 to
        // 39.
        int offset = currentPage * ITEM_COUNT_PER_PAGE;

        // The callback runs on the UI thread, which lets it touch the recycler, the empty view and
        // the adapter directly.
        SimpleResultCallback resultCallback = new SimpleResultCallback<List<FavoritesInfo>>() {
            @Override
            public void onSuccessOnUiThread(List<FavoritesInfo> result) {
                Log.d("1213", "收藏onSuccessOnUiThread: " + GsonUtil.getInstance().objToJson(result));
                // An empty page ends paging without counting a page; updateEmptyView then shows
                // the empty view only if earlier pages left the adapter with no rows.
                if (result.isEmpty()) {
                    recyclerView.loadMoreFinish(true, false);
                    llRecyclerview.setBackground(null);
                    updateEmptyView();
                    return;
                } else if (result.size() < ITEM_COUNT_PER_PAGE) {
                    recyclerView.loadMoreFinish(false, false);
                    llRecyclerview.setBackgroundResource(R.drawable.bg_ffffff_16);
                }
                currentPage++;
                // For example, 20 rows give true and a further load can start; 13 rows give false.
                boolean hasMore = result.size() >= ITEM_COUNT_PER_PAGE;
                FavoritesItemWrapper wrapper = null;
                Iterator<FavoritesInfo> mIterator = result.iterator();
                while (mIterator.hasNext()) {
                    FavoritesInfo favoritesInfo = mIterator.next();
                    // Entries whose type FavoritesMessageType does not define are removed from the
                    // result and get no row.
                    if (!FavoritesTask.FavoritesMessageType.isDefined(favoritesInfo.getType())) {
                        mIterator.remove();
                        continue;
                    }
                    // Each known type gets its own row layout; the wrapper pairs that layout id
                    // with a UIFavoritesInfo built from the server entry for the adapter to
                    // render.
                    switch (FavoritesTask.FavoritesMessageType.setValue(favoritesInfo.getType())) {
                        case MESSAGE_TYPE_TEXT:
                            wrapper = new FavoritesItemWrapper(R.layout.rce_favorites_item_text, UIFavoritesInfo.obtain(favoritesInfo));
                            break;
                        case MESSAGE_TYPE_VOICE:
                            wrapper = new FavoritesItemWrapper(R.layout.rce_favorites_item_voice, UIFavoritesInfo.obtain(favoritesInfo));
                            break;
                        case MESSAGE_TYPE_IMAGE:
                            wrapper = new FavoritesItemWrapper(R.layout.rce_favorites_item_image, UIFavoritesInfo.obtain(favoritesInfo));
                            break;
                        case MESSAGE_TYPE_GIF:
                            wrapper = new FavoritesItemWrapper(R.layout.rce_favorites_item_gif, UIFavoritesInfo.obtain(favoritesInfo));
                            break;
                        case MESSAGE_TYPE_SIGHT:
                            wrapper = new FavoritesItemWrapper(R.layout.rce_favorites_item_sight, UIFavoritesInfo.obtain(favoritesInfo));
                            break;
                        case MESSAGE_TYPE_LOCATION:
                            wrapper = new FavoritesItemWrapper(R.layout.rce_favorites_item_location, UIFavoritesInfo.obtain(favoritesInfo));
                            break;
                        case MESSAGE_TYPE_FILE:
                            wrapper = new FavoritesItemWrapper(R.layout.rce_favorites_item_file, UIFavoritesInfo.obtain(favoritesInfo));
                            break;
                        case MESSAGE_TYPE_RICH_CONTENT:
                            wrapper = new FavoritesItemWrapper(R.layout.rce_favorites_item_rich_content, UIFavoritesInfo.obtain(favoritesInfo));
                            break;
                        case MESSAGE_TYPE_OG_URL:
                            wrapper = new FavoritesItemWrapper(R.layout.rce_favorites_item_linkurl, UIFavoritesInfo.obtain(favoritesInfo));
                            break;
                        case MESSAGE_TYPE_CONTACT_CARD:
                            wrapper = new FavoritesItemWrapper(R.layout.rce_favorites_item_contactcard, UIFavoritesInfo.obtain(favoritesInfo));
                            break;
                        case MESSAGE_TYPE_REFERENCE:
                            wrapper = new FavoritesItemWrapper(R.layout.rce_favorites_item_reference, UIFavoritesInfo.obtain(favoritesInfo));
                            break;
                        case MESSAGE_TYPE_DELTA:
                            wrapper = new FavoritesItemWrapper(R.layout.rce_favorites_item_delta, UIFavoritesInfo.obtain(favoritesInfo));
                            break;
                        case MESSAGE_TYPE_QWORK:
                            wrapper = new FavoritesItemWrapper(R.layout.rce_favorites_item_qwork, UIFavoritesInfo.obtain(favoritesInfo));
                            break;
                        default:
                            break;
                    }
                    // New rows are appended, so earlier pages keep their positions.
                    favoritesList.add(wrapper);
                }
                // The adapter takes the whole list again, then the recycler is told whether more
                // pages exist and the empty view is refreshed.
                adapter.notifyDataSetChanged(favoritesList);
                recyclerView.loadMoreFinish(false, hasMore);
                updateEmptyView();
            }
        };
        FavoritesTask.getInstance().getFavoriteListByPage(ITEM_COUNT_PER_PAGE, offset, resultCallback);
    }

    /**
     * Decides from the adapter's row count, not from favoritesList, so it reflects what the
     * adapter last received.
     */
    private void updateEmptyView() {
        if (adapter.getItemCount() == 0) {
            recyclerView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        } else {
            recyclerView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        }
    }

    /**
     * Called by the recycler when the user reaches the end; loads the page at the current offset.
     */
    @Override
    public void onLoadMore() {
        loadData();
    }

    @Override
    public void onItemClick(View v, int position) {
        // Ignores taps on positions that no longer exist, for example after a delete event shrank
        // the list before the click was handled.
        if (favoritesList.isEmpty() || favoritesList.size() <= position) {
            return;
        }
        UIFavoritesInfo uiFavoritesInfo = favoritesList.get(position).getItemValue();
        // 单条转发模式：弹出转发确认框
        if (supportSingleForward && conversationTargetId != null) {
            showSingleForwardDialog(uiFavoritesInfo);
            return;
        }
        // Chooses the handler from the favourite's stored type. File, image, GIF and sight entries
        // check their URL before opening; contact cards open a chat, rich content opens a web
        // page, location opens a map preview, and the remaining types open FavoritesDetailActivity
        // with the entry under the "item_data" key.
        FavoritesTask.FavoritesMessageType messageType = FavoritesTask.FavoritesMessageType.setValue(uiFavoritesInfo.getFavoritesInfo().getType());
        if (FavoritesTask.FavoritesMessageType.MESSAGE_TYPE_FILE.equals(messageType)) {
            onItemClickFileMessage(null, uiFavoritesInfo);
        } else if (FavoritesTask.FavoritesMessageType.MESSAGE_TYPE_RICH_CONTENT.equals(messageType)) {
            onItemClickRichContentMessage(uiFavoritesInfo);
        } else if (FavoritesTask.FavoritesMessageType.MESSAGE_TYPE_LOCATION.equals(messageType)) {
            onItemClickLocationMessage(uiFavoritesInfo);
        } else if (FavoritesTask.FavoritesMessageType.MESSAGE_TYPE_IMAGE.equals(messageType)) {
            onItemClickImageMessage(null, uiFavoritesInfo);
        } else if (FavoritesTask.FavoritesMessageType.MESSAGE_TYPE_GIF.equals(messageType)) {
            onItemClickGIFMessage(null, uiFavoritesInfo);
        } else if (FavoritesTask.FavoritesMessageType.MESSAGE_TYPE_SIGHT.equals(messageType)) {
            onItemClickSightMessage(null, uiFavoritesInfo);
        } else if (FavoritesTask.FavoritesMessageType.MESSAGE_TYPE_REFERENCE.equals(messageType)) {
            onItemClickReferenceMessage(uiFavoritesInfo);
        } else if (FavoritesTask.FavoritesMessageType.MESSAGE_TYPE_CONTACT_CARD.equals(messageType)) {
            onItemClickContactMessage(uiFavoritesInfo);
        } else if (FavoritesTask.FavoritesMessageType.MESSAGE_TYPE_OG_URL.equals(messageType)) {
            onItemClickOGUrlMessage(uiFavoritesInfo);
        } else if (FavoritesTask.FavoritesMessageType.MESSAGE_TYPE_DELTA.equals(messageType)) {
            onItemClickDeltaMessage(uiFavoritesInfo);
        } else if (FavoritesTask.FavoritesMessageType.MESSAGE_TYPE_QWORK.equals(messageType)) {
            // QWork entries and any type not matched above both open the generic detail screen.
            Intent intent = new Intent(getActivity(), FavoritesDetailActivity.class);
            intent.putExtra("item_data", uiFavoritesInfo);
            startActivity(intent);
        } else {
            Intent intent = new Intent(getActivity(), FavoritesDetailActivity.class);
            intent.putExtra("item_data", uiFavoritesInfo);
            startActivity(intent);
        }
    }

    // 点击 OG Url 消息
    private void onItemClickOGUrlMessage(UIFavoritesInfo uiFavoritesInfo) {
        // OG URL entries open the detail screen rather than the link itself.
        Intent detailIntent = new Intent(getActivity(), FavoritesDetailActivity.class);
        detailIntent.putExtra("item_data", uiFavoritesInfo);
        startActivity(detailIntent);
    }

    // 点击 名片 消息
    private void onItemClickContactMessage(UIFavoritesInfo uiFavoritesInfo) {
        String targetId;
        String msgName;
        // The cast requires the stored content to be a ContactMessage. The tap opens a private
        // conversation with the person on the card, titled with the card's name.
        ContactMessage contactMessage = (ContactMessage) uiFavoritesInfo.getMessage().getContent();
        targetId = contactMessage.getId();
        msgName = contactMessage.getName();
        RongIM.getInstance().startConversation(getActivity(), Conversation.ConversationType.PRIVATE, targetId, msgName);
    }

    // 点击 Sight 消息
    private void onItemClickSightMessage(SightMessage sightMessage, UIFavoritesInfo uiFavoritesInfo) {
        // onItemClick passes null, so the content is read from the stored message. Checks run in
        // order: no media URL, a URL the IM network isolation rule blocks, then an expired offline
        // file; only an entry that passes all three opens the detail screen.
        Message message = uiFavoritesInfo.getMessage();
        if (sightMessage == null) {
            sightMessage = (SightMessage) message.getContent();
        }
        if (sightMessage.getMediaUrl() == null) {
            ToastUtil.showToast(R.string.favorites_file_not_found);
            return;
        }
        // 若为内网url，则提示："该环境无法访问此文件"
        if (NetIsolationUtil.isIMIsolation(sightMessage.getMediaUrl().toString())) {
            ToastUtil.showToast(R.string.favorites_environment_can_not_access);
            return;
        }
        // 离线文件，判断离线文件是否过期，是则提示，否则返回
        if ((sightMessage.getMediaUrl() != null && sightMessage.getMediaUrl().getHost().contains("im.chat.example"))
                || (sightMessage.getMediaUrl() != null && sightMessage.getMediaUrl().getHost().contains("sit-im.chat.example"))) {
            if (TimeUtil.isBeforeTimeDuration(message.getSentTime())) {
                ToastUtil.showToast(R.string.qf_txt_file_delete_tips);
                return;
            }
        }
        Intent detailIntent = new Intent(getActivity(), FavoritesDetailActivity.class);
        detailIntent.putExtra("item_data", uiFavoritesInfo);
        startActivity(detailIntent);
    }

    // 点击 Gif 消息
    private void onItemClickGIFMessage(GIFMessage gifMessage, UIFavoritesInfo uiFavoritesInfo) {
        // Same three checks as the sight handler, applied to the GIF's media URL, before opening
        // the detail screen.
        Message message = uiFavoritesInfo.getMessage();
        if (gifMessage == null) {
            gifMessage = (GIFMessage) message.getContent();
        }
        if (gifMessage.getMediaUrl() == null) {
            ToastUtil.showToast(R.string.favorites_file_not_found);
            return;
        }
        // 若为内网url，则提示："该环境无法访问此文件"
        if (NetIsolationUtil.isIMIsolation(gifMessage.getMediaUrl().toString())) {
            ToastUtil.showToast(R.string.favorites_environment_can_not_access);
            return;
        }
        // 离线文件，判断离线文件是否过期，是则提示，否则返回
        if ((gifMessage.getMediaUrl() != null && gifMessage.getMediaUrl().getHost().contains("im.chat.example"))
                || (gifMessage.getMediaUrl() != null && gifMessage.getMediaUrl().getHost().contains("sit-im.chat.example"))) {
            if (TimeUtil.isBeforeTimeDuration(message.getSentTime())) {
                ToastUtil.showToast(R.string.qf_txt_file_delete_tips);
                return;
            }
        }
        Intent detailIntent = new Intent(getActivity(), FavoritesDetailActivity.class);
        detailIntent.putExtra("item_data", uiFavoritesInfo);
        startActivity(detailIntent);
    }

    // 点击 图片 消息
    private void onItemClickImageMessage(ImageMessage imageMessage, UIFavoritesInfo uiFavoritesInfo) {
        // Same three checks as the sight handler, applied to the image's media URL, before opening
        // the detail screen.
        Message message = uiFavoritesInfo.getMessage();
        if (imageMessage == null) {
            imageMessage = (ImageMessage) message.getContent();
        }
        if (imageMessage.getMediaUrl() == null) {
            ToastUtil.showToast(R.string.favorites_file_not_found);
            return;
        }
        // 若为内网url，则提示："该环境无法访问此文件"
        if (NetIsolationUtil.isIMIsolation(imageMessage.getMediaUrl().toString())) {
            ToastUtil.showToast(R.string.favorites_environment_can_not_access);
            return;
        }
        // 离线文件，判断离线文件是否过期，是则提示，否则返回
        if ((imageMessage.getMediaUrl() != null && imageMessage.getMediaUrl().getHost().contains("im.chat.example"))
                || (imageMessage.getMediaUrl() != null && imageMessage.getMediaUrl().getHost().contains("sit-im.chat.example"))) {
            if (TimeUtil.isBeforeTimeDuration(message.getSentTime())) {
                ToastUtil.showToast(R.string.qf_txt_file_delete_tips);
                return;
            }
        }
        Intent detailIntent = new Intent(getActivity(), FavoritesDetailActivity.class);
        detailIntent.putExtra("item_data", uiFavoritesInfo);
        startActivity(detailIntent);
    }

    // 点击 文件 消息
    private void onItemClickFileMessage(FileMessage fileMessage, UIFavoritesInfo uiFavoritesInfo) {
        // Checks use the file URL rather than a media URL. Unlike the image handlers, the expiry
        // check looks at the local copy first.
        Message message = uiFavoritesInfo.getMessage();
        if (fileMessage == null) {
            fileMessage = (FileMessage) message.getContent();
        }
        if (fileMessage.getFileUrl() == null) {
            ToastUtil.showToast(R.string.favorites_file_not_found);
            return;
        }
        // 若为内网url，则提示："该环境无法访问此文件"
        if (NetIsolationUtil.isIMIsolation(fileMessage.getFileUrl().toString())) {
            ToastUtil.showToast(R.string.favorites_environment_can_not_access);
            return;
        }
        // 离线文件，判断离线文件是否过期，是则提示，否则返回
        Uri localPath = fileMessage.getLocalPath();
        // A local copy that still exists skips the expiry check, so a file already on the device
        // opens even when its remote copy counts as expired.
        if (localPath != null && FileUtils.isFileExistsWithUri(this.getContext(), localPath)) {

        } else if (TimeUtil.isBeforeTimeDuration(message.getSentTime())) {
            ToastUtil.showToast(R.string.qf_txt_file_delete_tips);
            return;
        }
        // 根据文件消息文件名、文件大小以及progress进度条，跳转到文件整体容器界面
        try {
            // Opens the file preview with the message, the file and its current download progress.
            RouteUtils.routeToFilePreviewActivity(this.getContext(), uiFavoritesInfo.getMessage(), fileMessage, fileMessage.progress);
        } catch (ActivityNotFoundException anf) {
            // If no preview screen can be found, the remote URL is offered to any app that handles
            // ACTION_VIEW through a chooser. NEW_TASK is added because the start goes through the
            // Context; if no app handles it either, the not-found toast is shown.
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, fileMessage.getFileUrl());
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent = Intent.createChooser(intent, this.getString(R.string.rce_please_choice_corresponding_app_open_file));
                this.getContext().startActivity(intent);
            } catch (ActivityNotFoundException anf1) {
                ToastUtil.showToast(R.string.favorites_file_not_found);
            }
        }
    }

    // 点击 位置 消息
    private void onItemClickLocationMessage(UIFavoritesInfo uiFavoritesInfo) {
        // Class.forName throws when the named location client class is not on the classpath; the
        // catch then swallows it and the tap does nothing. Otherwise the map preview gets the
        // location content and the whole entry.
        try {
            Class<?> aClass = Class.forName("com.amap.api.netlocation.AMapNetworkLocationClient");
            if (aClass != null) {
                Intent intent = new Intent(getActivity(), FavoritesAMapPreviewActivity.class);
                intent.putExtra("location", uiFavoritesInfo.getMessage().getContent());
                intent.putExtra("item_data", uiFavoritesInfo);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getActivity().startActivity(intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 点击 图文 消息
    private void onItemClickRichContentMessage(UIFavoritesInfo uiFavoritesInfo) {
        // The cast requires RichContentMessage content. FavoritesTask appends source information
        // to the article URL before it is opened in the web screen.
        RichContentMessage richContentMessage = (RichContentMessage) uiFavoritesInfo.getMessage().getContent();
        String richUrl = richContentMessage.getUrl();
        String appendRichUrl = FavoritesTask.getInstance().appendFromTypeInfo(richUrl);
        RouteUtils.routeToWebActivity(getActivity(), appendRichUrl);
    }

    // 点击 引用，合并转发 消息
    private void onItemClickReferenceMessage(UIFavoritesInfo uiFavoritesInfo) {
        Intent detailIntent = new Intent(getActivity(), FavoritesDetailActivity.class);
        detailIntent.putExtra("item_data", uiFavoritesInfo);
        startActivity(detailIntent);
    }

    // 点击 知识类消息
    private void onItemClickDeltaMessage(UIFavoritesInfo uiFavoritesInfo) {
        Intent detailIntent = new Intent(getActivity(), FavoritesDetailActivity.class);
        detailIntent.putExtra("item_data", uiFavoritesInfo);
        startActivity(detailIntent);
    }

    // 显示转发二次确认弹窗
    public void showSingleForwardDialog(UIFavoritesInfo uiFavoritesInfo) {
        FavoritesTask.FavoritesMessageType messageType = FavoritesTask.FavoritesMessageType.setValue(uiFavoritesInfo.getFavoritesInfo().getType());
        Message message = uiFavoritesInfo.getMessage();
        MessageContent messageContent = message.getContent();
        if (FavoritesTask.FavoritesMessageType.MESSAGE_TYPE_TEXT.equals(messageType)) {
            TextPromptDialog singleForwardDialog = TextPromptDialog.newInstance(getActivity(), ((TextMessage) messageContent).getContent());
            singleForwardDialog.setPromptButtonClickedListener(new TextPromptDialog.OnPromptButtonClickedListener() {
                @Override
                public void onPositiveButtonClicked() {
                    startSingleFrowardMessage(uiFavoritesInfo);
                }

                @Override
                public void onNegativeButtonClicked() {

                }
            });
            singleForwardDialog.show();
        } else if (FavoritesTask.FavoritesMessageType.MESSAGE_TYPE_IMAGE.equals(messageType)) {
            ImagePromptDialog singleForwardDialog = ImagePromptDialog.newInstance(getActivity(), ((ImageMessage) messageContent).getThumUri());
            singleForwardDialog.setPromptButtonClickedListener(new ImagePromptDialog.OnPromptButtonClickedListener() {
                @Override
                public void onPositiveButtonClicked() {
                    startSingleFrowardMessage(uiFavoritesInfo);
                }

                @Override
                public void onNegativeButtonClicked() {

                }
            });
            singleForwardDialog.show();
        } else if (FavoritesTask.FavoritesMessageType.MESSAGE_TYPE_GIF.equals(messageType)) {
            ImagePromptDialog singleForwardDialog = ImagePromptDialog.newInstance(getActivity(), ((GIFMessage) messageContent).getRemoteUri());
            singleForwardDialog.setPromptButtonClickedListener(new ImagePromptDialog.OnPromptButtonClickedListener() {
                @Override
                public void onPositiveButtonClicked() {
                    startSingleFrowardMessage(uiFavoritesInfo);
                }

                @Override
                public void onNegativeButtonClicked() {

                }
            });
            singleForwardDialog.show();
        } else if (FavoritesTask.FavoritesMessageType.MESSAGE_TYPE_VOICE.equals(messageType)) {
            startSingleFrowardMessage(uiFavoritesInfo);
        } else if (FavoritesTask.FavoritesMessageType.MESSAGE_TYPE_REFERENCE.equals(messageType)) {
            startSingleFrowardMessage(uiFavoritesInfo);
        } else if (FavoritesTask.FavoritesMessageType.MESSAGE_TYPE_CONTACT_CARD.equals(messageType)) {
            ContactMessage contactMessage = (ContactMessage) messageContent;
            ContactCardPromptDialog singleForwardDialog = ContactCardPromptDialog.newInstance(getActivity(), contactMessage.getImgUrl(), contactMessage.getName());
            singleForwardDialog.setPromptButtonClickedListener(new ContactCardPromptDialog.OnPromptButtonClickedListener() {
                @Override
                public void onPositiveButtonClicked() {
                    startSingleFrowardMessage(uiFavoritesInfo);
                }

                @Override
                public void onNegativeButtonClicked() {

                }
            });
            singleForwardDialog.show();
        } else if (FavoritesTask.FavoritesMessageType.MESSAGE_TYPE_SIGHT.equals(messageType)) {
            SightMessage sightMessage = (SightMessage) messageContent;
            SightPromptDialog singleForwardDialog = SightPromptDialog.newInstance(getActivity(), sightMessage.getThumbUri(), sightMessage.getDuration());
            singleForwardDialog.setPromptButtonClickedListener(new SightPromptDialog.OnPromptButtonClickedListener() {
                @Override
                public void onPositiveButtonClicked() {
                    startSingleFrowardMessage(uiFavoritesInfo);
                }

                @Override
                public void onNegativeButtonClicked() {

                }
            });
            singleForwardDialog.show();
        } else if (FavoritesTask.FavoritesMessageType.MESSAGE_TYPE_LOCATION.equals(messageType)) {
            // Locations carry no picture of their own, so the plugin's location drawable is turned
            // into a URL for the dialog image, with the POI as the text.
            String imgUrl = RongUtils.getUrlPathFromDrawableRes(BaseApplication.application, R.drawable.rc_ext_plugin_location);
            ImageTextPromptDialog singleForwardDialog = ImageTextPromptDialog.newInstance(getActivity(), imgUrl, ((LocationMessage) messageContent).getPoi());
            singleForwardDialog.setPromptButtonClickedListener(new ImageTextPromptDialog.OnPromptButtonClickedListener() {
                @Override
                public void onPositiveButtonClicked() {
                    startSingleFrowardMessage(uiFavoritesInfo);
                }

                @Override
                public void onNegativeButtonClicked() {

                }
            });
            singleForwardDialog.show();
        } else if (FavoritesTask.FavoritesMessageType.MESSAGE_TYPE_FILE.equals(messageType)) {
            // An expired file is refused before the dialog opens, using the same sent-time test as
            // the viewers.
            if (TimeUtil.isBeforeTimeDuration(message.getSentTime())) {
                ToastUtil.showToast(R.string.qf_txt_file_delete_tips);
                return;
            }
            FilePromptDialog singleForwardDialog = FilePromptDialog.newInstance(getActivity(), ((FileMessage) messageContent).getName(), ((FileMessage) messageContent).getSize());
            singleForwardDialog.setPromptButtonClickedListener(new FilePromptDialog.OnPromptButtonClickedListener() {
                @Override
                public void onPositiveButtonClicked() {
                    startSingleFrowardMessage(uiFavoritesInfo);
                }

                @Override
                public void onNegativeButtonClicked() {

                }
            });
            singleForwardDialog.show();
        } else if (FavoritesTask.FavoritesMessageType.MESSAGE_TYPE_RICH_CONTENT.equals(messageType)) {
            ImageTextPromptDialog singleForwardDialog = ImageTextPromptDialog.newInstance(getActivity(), ((RichContentMessage) messageContent).getImgUrl(), ((RichContentMessage) messageContent).getTitle());
            // Gives the dialog a fallback drawable for the rich-content picture.
            singleForwardDialog.setDefaultImageRes(R.drawable.rc_ic_def_rich_content);
            singleForwardDialog.setPromptButtonClickedListener(new ImageTextPromptDialog.OnPromptButtonClickedListener() {
                @Override
                public void onPositiveButtonClicked() {
                    startSingleFrowardMessage(uiFavoritesInfo);
                }

                @Override
                public void onNegativeButtonClicked() {

                }
            });
            singleForwardDialog.show();
        } else if (FavoritesTask.FavoritesMessageType.MESSAGE_TYPE_OG_URL.equals(messageType)) {
            TextPromptDialog singleForwardDialog = TextPromptDialog.newInstance(getActivity(), ((OGUrlParserContentMessage) messageContent).getContent());
            singleForwardDialog.setPromptButtonClickedListener(new TextPromptDialog.OnPromptButtonClickedListener() {
                @Override
                public void onPositiveButtonClicked() {
                    startSingleFrowardMessage(uiFavoritesInfo);
                }

                @Override
                public void onNegativeButtonClicked() {

                }
            });
            singleForwardDialog.show();
        } else if (FavoritesTask.FavoritesMessageType.MESSAGE_TYPE_QWORK.equals(messageType)) {
            TextPromptDialog singleForwardDialog = TextPromptDialog.newInstance(getActivity(), ((QWorkSessionMessage) messageContent).conversationDigest(getActivity()));
            singleForwardDialog.setPromptButtonClickedListener(new TextPromptDialog.OnPromptButtonClickedListener() {
                @Override
                public void onPositiveButtonClicked() {
                    startSingleFrowardMessage(uiFavoritesInfo);
                }

                @Override
                public void onNegativeButtonClicked() {

                }
            });
            singleForwardDialog.show();
        } else if (FavoritesTask.FavoritesMessageType.MESSAGE_TYPE_DELTA.equals(messageType)) {
            TextPromptDialog singleForwardDialog = TextPromptDialog.newInstance(getActivity(), ((DeltaContentMessage) messageContent).getDigest());
            singleForwardDialog.setPromptButtonClickedListener(new TextPromptDialog.OnPromptButtonClickedListener() {
                @Override
                public void onPositiveButtonClicked() {
                    startSingleFrowardMessage(uiFavoritesInfo);
                }

                @Override
                public void onNegativeButtonClicked() {

                }
            });
            singleForwardDialog.show();
        }
    }

    /**
     * Returns early if the fragment is no longer attached, since this runs from a menu callback
     * and needs getActivity(). Request code 53 is matched again in onActivityResult.
     */
    private void toForwardActivity(UIFavoritesInfo favoritesInfo) {
        if (!isAdded()) {
            return;
        }
        RouteUtils.routeToForwardActivityForResult(getActivity(), favoritesInfo.getMessage(), true, 53);
    }

    /**
     * Sends one favourite to the single-forward conversation and then closes the host activity.
     * The send callbacks are null, so success or failure is not observed here.
     */
    private void startSingleFrowardMessage(UIFavoritesInfo uiFavoritesInfo) {
        Message message = uiFavoritesInfo.getMessage();
        if (message != null) {
            if (message.getContent() != null) {
                // The stored user info is cleared on the original content before resending, so the
                // forwarded copy does not carry the user data stored with the favourite.
                message.getContent().setUserInfo(null);
            }
        }
        // Contact cards are rebuilt rather than resent: the new card keeps id and name but names
        // the current user and their staff name as sender.
        if (message.getContent() != null && message.getContent() instanceof ContactMessage) {
            String imgUrl = ((ContactMessage) message.getContent()).getImgUrl();
            if (TextUtils.isEmpty(imgUrl) || imgUrl.toLowerCase().startsWith("file://")) {
                imgUrl = null;
            }
            StaffInfo staffInfo = CacheTask.getInstance().getMyStaffInfo();
            String myName = "";
            if (staffInfo != null) {
                myName = staffInfo.getName();
            }
            ContactMessage contactMessage = ContactMessage.obtain(
                    ((ContactMessage) message.getContent()).getId(),
                    ((ContactMessage) message.getContent()).getName(),
                    imgUrl,
                    RongIM.getInstance().getCurrentUserId(),
                    myName,
                    null);
            Message contactSendMessage = Message.obtain(conversationTargetId, conversationType, contactMessage);
            IMTask.IMKitApi.sendMessage(contactSendMessage, null, null, null);
        } else if (message.getContent() != null && message.getContent() instanceof LocationMessage) {
            Message contactSendMessage = Message.obtain(conversationTargetId, conversationType, message.getContent());
            IMTask.IMKitApi.sendLocationMessage(contactSendMessage, null, null, null);
        } else if (message.getContent() != null && message.getContent() instanceof DeltaContentMessage) {
            DeltaContentMessage deltaContentMessage = (DeltaContentMessage) message.getContent();
            if (deltaContentMessage.getMentionedInfo() != null) {
                deltaContentMessage.setMentionedInfo(null);
            }
            Message sendMessage = Message.obtain(conversationTargetId, conversationType, deltaContentMessage);
            IMTask.IMKitApi.sendMessage(sendMessage, null, null, null);
        } else if (FavoritesTask.FavoritesSourceType.SOURCE_TYPE_MOMENT.equals(uiFavoritesInfo.getFavoritesInfo().getFavoritesContentInfo().getSourceType())) {
            ImageMessage imageMessage = (ImageMessage) message.getContent();
            List<Uri> list = new ArrayList<>();
            list.add(imageMessage.getLocalUri());
            SendImageManager.getInstance().sendImages(conversationType, conversationTargetId, list, false);
        } else {
            Message sendMessage = Message.obtain(this.conversationTargetId, this.conversationType, message.getContent());
            IMTask.IMKitApi.sendMessage(sendMessage, null, null, null);
        }
        // Closing the activity returns the user to the conversation the picker was opened from.
        if (conversationTargetId != null) {
            getActivity().finish();
        }
    }

    /**
     * Long presses are ignored while checkboxes are showing, so the menu cannot start a second
     * multi-select.
     */
    @Override
    public void onItemLongClick(View v, int position) {
        if (adapter.isShowCheckbox()) {
            return;
        }
        showMoreActionDialog(position);
    }

    /**
     * Returns the adapter's checked entries, or null if the view has not been built yet.
     */
    public List<UIFavoritesInfo> getCheckedFavorites() {
        if (adapter != null) {
            return adapter.getCheckedMessage();
        }
        return null;
    }

    /**
     * Menu indexes follow the array order: 0 forwards, 1 deletes and 2 starts multi-select with
     * the pressed row checked.
     */
    public void showMoreActionDialog(final int position) {
        String[] menu = {
                getResources().getString(R.string.favorites_forward),
                getResources().getString(R.string.rce_remove),
                getResources().getString(R.string.favorites_more_operation)
        };
        OptionsPopupDialog.newInstance(getActivity(), menu).setOptionsPopupDialogListener(new OptionsPopupDialog.OnOptionsItemClickedListener() {
            @Override
            public void onOptionsItemClicked(int which) {
                if (which == 0) {
                    UIFavoritesInfo uiFavoritesInfo = favoritesList.get(position).getItemValue();
                    // Forbidden forwards show a prompt that cannot be cancelled, rather than
                    // opening the forward screen.
                    if (allowForward(uiFavoritesInfo.getMessage())) {
                        toForwardActivity(uiFavoritesInfo);
                    } else {
                        PromptDialog promptDialog = PromptDialog.newInstance(getContext(), getString(R.string.favorites_transfer_forbid_hint));
                        promptDialog.disableCancel();
                        promptDialog.show();
                    }
                } else if (which == 1) {
                    // The item is removed locally only after the server reports success. The
                    // removal uses the item captured when the option was chosen.
                    final FavoritesItemWrapper target = favoritesList.get(position);
                    // remove(target) drops the item by identity, so the right row goes even if the
                    // list shifted while the request was pending, and nothing happens if a delete
                    // event already removed it.
                    FavoritesTask.getInstance().deleteSingleFavorite(
                            target.getItemValue().getFavoritesInfo().getUid(),
                            new BooleanResultCallback() {
                                @Override
                                public void onTrueOnUiThread() {
                                    ToastUtil.showToast(R.string.favorites_delete_success);
                                    favoritesList.remove(target);
                                    adapter.notifyDataSetChanged(favoritesList);
                                    updateEmptyView();
                                }
                            });
                } else if (which == 2) {
                    // Enters multi-select with the pressed row checked and hides the action bar
                    // option; onBackPressed shows it again.
                    setMoreActionState(adapter.getItem(position).getItemValue());
                    setActionBarOptionVisible(View.GONE);
                }
            }
        }).show();
    }

    /**
     * Returns false for a file, image or GIF stored on the outer IM host whose sent time passes
     * TimeUtil.isBeforeTimeDuration, and for any voice message. Other content is allowed unless
     * its send status is FAILED or CANCELED. A null message or null content is allowed.
     */
    private boolean allowForward(Message message) {
        if (message != null) {
            MessageContent messageContent = message.getContent();
            if (messageContent != null) {
                if ((messageContent instanceof FileMessage || messageContent instanceof ImageMessage || messageContent instanceof GIFMessage) &&
                        WebUrlUtils.getInstance().isOuterIMHostUrl(((MediaMessageContent) messageContent).getMediaUrl()) &&
                        TimeUtil.isBeforeTimeDuration(message.getSentTime())) {
                    return false;
                } else if (messageContent instanceof VoiceMessage) {
                    return false;
                } else {
                    return message.getSentStatus() != Message.SentStatus.FAILED && message.getSentStatus() != Message.SentStatus.CANCELED;
                }
            }
        }
        return true;
    }

    /**
     * Clears every row's checked flag first so an earlier selection does not carry over, then
     * shows the action bar with checkboxes and checks only the given entry. The adapter's
     * checked-change callback enables or disables the forward and delete actions as the selection
     * changes.
     */
    public void setMoreActionState(UIFavoritesInfo uiFavoritesInfo) {
        for (int i = 0; i < adapter.getItemCount(); i++) {
            adapter.getItem(i).getItemValue().setChecked(false);
        }
        adapter.setMessageCheckedChanged(new FavoritesListAdapter.OnMessageCheckedChanged() {
            @Override
            public void onCheckedEnable(boolean enable) {
                setMoreActionEnable(enable);
            }
        });
        moreActionLayout.setVisibility(View.VISIBLE);
        adapter.setShowCheckbox(true);
        uiFavoritesInfo.setChecked(true);
        adapter.notifyDataSetChanged();
        if (moreStateListener != null) {
            moreStateListener.getMoreState(true);
        }
    }

    public void hideMoreActionLayout() {
        moreActionLayout.setVisibility(View.GONE);
    }

    /**
     * Null-safe, so it can be called before onCreateView has built the layout.
     */
    public boolean isMoreActionShown() {
        return (moreActionLayout != null && moreActionLayout.getVisibility() == View.VISIBLE);
    }

    public void setMoreActionEnable(boolean enable) {
        moreActionLayout.refreshView(enable);
    }

    /**
     * Hides the bar and checkboxes but leaves the entries' checked flags set; setMoreActionState
     * clears them the next time multi-select starts.
     */
    public void resetMoreActionState() {
        hideMoreActionLayout();
        adapter.setShowCheckbox(false);
        adapter.notifyDataSetChanged();
        if (moreStateListener != null) {
            moreStateListener.getMoreState(false);
        }
    }

    /**
     * Removes every row whose favourite uid appears in the event's list, then redraws and leaves
     * multi-select if it was showing. Nothing happens when favoritesList is null or empty.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    final public void onEventMainThread(FavoritesEvent.FavoritesBatchDeleteEvent event) {
        List<String> deleteUidList = event.getUidList();
        if (favoritesList != null && favoritesList.size() > 0) {
            Iterator<FavoritesItemWrapper> iterator = favoritesList.iterator();
            while (iterator.hasNext()) {
                FavoritesItemWrapper wrapper = iterator.next();
                if (deleteUidList.contains(wrapper.getItemValue().getFavoritesInfo().getUid())) {
                    iterator.remove();
                }
            }
            adapter.notifyDataSetChanged(favoritesList);
            updateEmptyView();
            if (isMoreActionShown()) {
                resetMoreActionState();
            }
        }
    }

    /**
     * Removes every row whose uid equals the event's uid, duplicates included, then redraws and
     * refreshes the empty view.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(FavoritesEvent.FavoritesSingleDeleteEvent event) {
        if (favoritesList != null && favoritesList.size() > 0) {
            Iterator<FavoritesItemWrapper> iterator = favoritesList.iterator();
            while (iterator.hasNext()) {
                FavoritesItemWrapper item = iterator.next();
                if (event.getUid().equals(item.getItemValue().getFavoritesInfo().getUid())) {
                    iterator.remove();
                }
            }
            adapter.notifyDataSetChanged(favoritesList);
            updateEmptyView();
        }
    }

    /**
     * Scans from the end and replaces the value of the first row found whose uid matches the
     * updated entry, then stops; no match leaves the list unchanged.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    final public void onEventMainThread(FavoritesEvent.FavoritesUpdateEvent event) {
        FavoritesItemWrapper itemWrapper;
        for (int i = favoritesList.size() - 1; i >= 0; i--) {
            itemWrapper = favoritesList.get(i);
            if (TextUtils.equals(itemWrapper.getItemValue().getFavoritesInfo().getUid(),
                    event.uiFavoritesInfo.getFavoritesInfo().getUid())) {
                itemWrapper.setItemValue(event.uiFavoritesInfo);
                adapter.notifyDataSetChanged(favoritesList);
                return;
            }
        }
    }

    /**
     * Returns true when the back press was used to leave multi-select, restoring the action bar
     * option; false tells the caller to handle back normally.
     */
    public boolean onBackPressed() {
        if (isMoreActionShown()) {
            resetMoreActionState();
            setActionBarOptionVisible(View.VISIBLE);
            return true;
        }
        return false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Balances the register call in onCreate so EventBus stops delivering to a destroyed
        // fragment.
        EventBus.getDefault().unregister(this);
    }

    /**
     * 获取自身 Activity，并设置 actionBar 右侧图标是否可见
     * @param optionVisible 是否可见，默认传入{@link View#VISIBLE}，{@link View#GONE}
     */
    private void setActionBarOptionVisible(int optionVisible) {
        // getActivity() is null once the fragment is detached, so the action bar is changed only
        // while attached.
        FavoritesListActivity favoritesListActivity = (FavoritesListActivity) getActivity();
        if (favoritesListActivity != null) {
            favoritesListActivity.actionBar.setOptionVisible(optionVisible);
        }
    }

    /**
     * Replaces any earlier listener; passing null stops the notifications.
     */
    public void setMoreStateListener(MoreStateListener moreStateListener) {
        this.moreStateListener = moreStateListener;
    }

    /**
     * Receives true when multi-select opens and false when resetMoreActionState closes it.
     */
    public interface MoreStateListener {
        void getMoreState(boolean isShow);
    }
}
