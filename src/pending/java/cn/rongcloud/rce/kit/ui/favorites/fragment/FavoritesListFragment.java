/*
 * Shows the user's saved favorites as a paged list and reacts when one is tapped, long-pressed or
 * changed elsewhere. loadData fetches 20 entries at a time from FavoritesTask, wraps each in a
 * layout chosen by its favorite type and appends it to favoritesList, which the adapter renders.
 * favoritesList, the adapter and moreActionLayout are shared by the click handlers, the
 * multi-select mode and the EventBus handlers, which all edit the list and then refresh the
 * adapter and the empty view. In single-forward mode a tap confirms and sends the item straight
 * into the given conversation instead of opening a preview.
 */
package cn.rongcloud.rce.kit.ui.favorites.fragment;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;

import cn.rongcloud.common.util.ToastUtil;
import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.ui.favorites.FavoritesEvent;
import cn.rongcloud.rce.kit.ui.favorites.FavoritesItemWrapper;
import cn.rongcloud.rce.kit.ui.favorites.UIFavoritesInfo;
import cn.rongcloud.rce.kit.ui.favorites.action.FavoritesDeleteClickAction;
import cn.rongcloud.rce.kit.ui.favorites.action.FavoritesForwardClickAction;
import cn.rongcloud.rce.kit.ui.favorites.activity.FavoritesAMapPreviewActivity;
import cn.rongcloud.rce.kit.ui.favorites.activity.FavoritesDetailActivity;
import cn.rongcloud.rce.kit.ui.favorites.activity.FavoritesListActivity;
import cn.rongcloud.rce.kit.ui.favorites.activity.FavoritesWebViewActivity;
import cn.rongcloud.rce.kit.ui.favorites.adapter.FavoritesListAdapter;
import cn.rongcloud.rce.kit.ui.favorites.widget.FilePromptDialog;
import cn.rongcloud.rce.kit.ui.favorites.widget.ImagePromptDialog;
import cn.rongcloud.rce.kit.ui.favorites.widget.ImageTextPromptDialog;
import cn.rongcloud.rce.kit.ui.favorites.widget.OnItemClickListener;
import cn.rongcloud.rce.kit.ui.favorites.widget.OnItemLongClickListener;
import cn.rongcloud.rce.kit.ui.favorites.widget.SightPromptDialog;
import cn.rongcloud.rce.kit.ui.favorites.widget.SwipeRefreshRecyclerView;
import cn.rongcloud.rce.kit.ui.favorites.widget.TextPromptDialog;
import cn.rongcloud.rce.kit.ui.forward.ForwardActivity;
import cn.rongcloud.rce.kit.ui.forward.ForwardConst;
import cn.rongcloud.rce.kit.ui.util.Const;
import io.rong.imkit.rcelib.BooleanResultCallback;
import io.rong.imkit.rcelib.CacheTask;
import io.rong.imkit.rcelib.FavoritesTask;
import io.rong.imkit.rcelib.IMTask;
import io.rong.imkit.rcelib.SimpleResultCallback;
import io.rong.imkit.model.RouterEvent;
import io.rong.imkit.model.FavoritesInfo;
import io.rong.imkit.model.StaffInfo;
import io.rong.imkit.rcelib.utils.NetIsolationUtil;
import cn.rongcloud.widget.PromptDialog;

import io.rong.contactcard.message.ContactMessage;
import io.rong.eventbus.EventBus;
import io.rong.imkit.RongIM;
import io.rong.imkit.actions.IClickActions;
import io.rong.imkit.actions.MoreActionLayout;
import io.rong.imkit.manager.SendImageManager;
import io.rong.imkit.utilities.OptionsPopupDialog;
import io.rong.imlib.IRongCallback;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;
import io.rong.message.FileMessage;
import io.rong.message.ImageMessage;
import io.rong.message.LocationMessage;
import io.rong.message.RichContentMessage;
import io.rong.message.SightMessage;
import io.rong.message.TextMessage;
import io.rong.message.VoiceMessage;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * 收藏数据列表界面
 */
public class FavoritesListFragment extends Fragment implements OnItemClickListener, OnItemLongClickListener,
        SwipeRefreshRecyclerView.LoadMoreListener {

    /**
     * Page size for each request, and the threshold that decides whether another page may exist.
     */
    private static final int ITEM_COUNT_PER_PAGE = 20;

    private SwipeRefreshRecyclerView recyclerView;
    private LinearLayout emptyView;

    /**
     * Zero-based index of the next page to request; it only advances after a non-empty page
     * arrives.
     */
    private int currentPage = 0;

    /**
     * Request code checked in onActivityResult; a successful result with it carries an updated
     * file message to patch into the list.
     */
    private static final int REQUEST_CODE_PREVIEW = 1;

    /**
     * True when the list was opened to pick one favorite for the conversation named by the next
     * two fields; taps then forward instead of preview, and long-press is never wired.
     */
    private boolean supportSingleForward;
    private String conversationTargetId;
    private Conversation.ConversationType conversationType;

    /**
     * Bottom bar holding the forward and delete actions, visible only while the list is in
     * multi-select mode.
     */
    private MoreActionLayout moreActionLayout;

    /**
     * Packs the three values into the arguments bundle under fixed keys, which onCreateView reads
     * back, so they survive the fragment being recreated by the system.
     */
    public static FavoritesListFragment newInstance(boolean supportSingleFrowrd, String conversationTargetId,
                                                    int conversationType) {
        Bundle args = new Bundle();
        args.putBoolean("support_single_forward", supportSingleFrowrd);
        args.putString("conversation_target_id", conversationTargetId);
        args.putInt("conversation_type", conversationType);
        FavoritesListFragment fragment = new FavoritesListFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered here and unregistered in onDestroy, so the onEventMainThread handlers below
        // receive delete and update events for the whole life of the fragment, not only while its
        // view exists.
        EventBus.getDefault().register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.rce_favorites_list_fragment, container, false);
        Bundle args = getArguments();
        // getArguments() is assumed non-null, so the fragment must be built through newInstance or
        // otherwise given arguments.
        supportSingleForward = args.getBoolean("support_single_forward", false);
        conversationTargetId = args.getString("conversation_target_id");
        conversationType = Conversation.ConversationType.setValue(args.getInt("conversation_type"));

        // Sticky, so subscribers that register after this point, such as screens opened from this
        // list, still receive the current single-forward mode and target conversation.
        EventBus.getDefault().postSticky(new RouterEvent.SupportSingleForwardEvent(supportSingleForward, conversationTargetId, conversationType));

        // Order matters: initView creates the adapter and list that both addMorClickActions and
        // loadData rely on.
        initView(view);
        addMorClickActions();
        loadData();
        return view;
    }

    private FavoritesListAdapter adapter;

    /**
     * Source list for the adapter; every change to it is followed by
     * adapter.notifyDataSetChanged(favoritesList) so the adapter sees the new contents.
     */
    private List<FavoritesItemWrapper> favoritesList;

    private void initView(View view) {
        recyclerView = view.findViewById(R.id.recycler_view_favorites_list);
        emptyView = view.findViewById(R.id.favorites_empty_view);
        moreActionLayout = view.findViewById(R.id.favorites_list_more_action);

        favoritesList = new ArrayList<>();

        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setOnItemClickListener(this);
        // Long-press opens the forward/delete/multi-select menu, which makes no sense while
        // choosing a single favorite to send.
        if (!supportSingleForward) {
            recyclerView.setOnItemLongClickListener(this);
        }
        recyclerView.setLoadMoreListener(this);

        adapter = new FavoritesListAdapter(getActivity());
        adapter.setOnItemClickListener(this);
        recyclerView.setAdapter(adapter);
    }

    /**
     * Supplies the forward and delete actions to the bottom bar and hands it this fragment, so
     * those actions can reach getCheckedFavorites and the reset methods below.
     */
    private void addMorClickActions() {
        List<IClickActions> actions = new ArrayList<>();
        FavoritesForwardClickAction forwardAction = new FavoritesForwardClickAction();
        FavoritesDeleteClickAction deleteAction = new FavoritesDeleteClickAction();
        actions.add(forwardAction);
        actions.add(deleteAction);
        // setFragment is called before addActions, so the layout already has its fragment when the
        // actions are added.
        moreActionLayout.setFragment(this);
        moreActionLayout.addActions(actions);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 53 is the one toForwardActivity uses; on result code 82 an open
        // multi-select bar is closed and the checkboxes hidden.
        if (requestCode == 53) {
            if (resultCode == 82 && isMoreActionShown()) {
                resetMoreActionState();
            }
        } else if (requestCode == REQUEST_CODE_PREVIEW) {
            // data is only read after RESULT_OK, and the patch is applied to every entry whose uid
            // matches, so duplicates of the same favorite all get the new FileMessage content.
            if (resultCode == Activity.RESULT_OK) {
                String uid = data.getStringExtra("identify_id");
                FileMessage fileMessage = data.getParcelableExtra("file_message");
                if (fileMessage != null) {
                    for (FavoritesItemWrapper itemWrapper : favoritesList) {
                        if (TextUtils.equals(itemWrapper.getItemValue().getFavoritesInfo().getUid(), uid)) {
                            itemWrapper.getItemValue().getMessage().setContent(fileMessage);
                        }
                    }
                }
            }
        }
        // Runs for every result, whatever its code, restoring the action bar option that entering
        // multi-select mode hides; the cast assumes the host is FavoritesListActivity.
        FavoritesListActivity activity = (FavoritesListActivity) getActivity();
        if (activity != null) {
            activity.actionBar.setOptionVisible(View.VISIBLE);
        }
    }

    /**
     * Requests one page starting at currentPage * 20; for example, after two pages have loaded the
     * offset is 40. Each call triggered by onLoadMore appends to favoritesList rather than
     * replacing it.
     */
    private void loadData() {
        int offset = currentPage * ITEM_COUNT_PER_PAGE;
        SimpleResultCallback<List<FavoritesInfo>> callback = new SimpleResultCallback<List<FavoritesInfo>>() {

            @Override
            public void onSuccessOnUiThread(List<FavoritesInfo> data) {
                // pageSize is taken before undefined types are removed, so dropped entries do not
                // make a full page of 20 look like the last one.
                int pageSize = data.size();
                // An empty page ends paging and may show the empty view; currentPage is not
                // advanced, so a later call would ask for the same offset again.
                if (data.size() == 0) {
                    recyclerView.loadMoreFinish(true, false);
                    updateEmptyView();
                    return;
                }
                if (data.size() < ITEM_COUNT_PER_PAGE) {
                    recyclerView.loadMoreFinish(false, false);
                }
                // Advanced as soon as a non-empty page arrives, before filtering, so the next
                // offset skips every returned row, kept or not.
                currentPage++;

                FavoritesItemWrapper itemWrapper = null;
                Iterator<FavoritesInfo> iterator = data.iterator();
                while (iterator.hasNext()) {
                    FavoritesInfo item = iterator.next();
                    // Entries whose type is not a known FavoritesMessageType are removed from the
                    // page and never shown.
                    if (!FavoritesTask.FavoritesMessageType.isDefined(item.getType())) {
                        iterator.remove();
                        continue;
                    }

                    // Each supported type picks its own item layout; the wrapper pairs that layout
                    // id with a UIFavoritesInfo built from the raw favorite.
                    switch (FavoritesTask.FavoritesMessageType.setValue(item.getType())) {
                        case MESSAGE_TYPE_TEXT:
                            itemWrapper = new FavoritesItemWrapper(R.layout.rce_favorites_item_text,
                                    UIFavoritesInfo.obtain(item));
                            break;
                        case MESSAGE_TYPE_VOICE:
                            itemWrapper = new FavoritesItemWrapper(R.layout.rce_favorites_item_voice,
                                    UIFavoritesInfo.obtain(item));
                            break;
                        case MESSAGE_TYPE_IMAGE:
                            itemWrapper = new FavoritesItemWrapper(R.layout.rce_favorites_item_image,
                                    UIFavoritesInfo.obtain(item));
                            break;
                        case MESSAGE_TYPE_SIGHT:
                            itemWrapper = new FavoritesItemWrapper(R.layout.rce_favorites_item_sight,
                                    UIFavoritesInfo.obtain(item));
                            break;
                        case MESSAGE_TYPE_LOCATION:
                            itemWrapper = new FavoritesItemWrapper(R.layout.rce_favorites_item_location,
                                    UIFavoritesInfo.obtain(item));
                            break;
                        case MESSAGE_TYPE_FILE:
                            itemWrapper = new FavoritesItemWrapper(R.layout.rce_favorites_item_file,
                                    UIFavoritesInfo.obtain(item));
                            break;
                        case MESSAGE_TYPE_RICH_CONTENT:
                            itemWrapper = new FavoritesItemWrapper(R.layout.rce_favorites_item_rich_content,
                                    UIFavoritesInfo.obtain(item));
                            break;
                    }
                    favoritesList.add(itemWrapper);
                }

                adapter.notifyDataSetChanged(favoritesList);
                // The second argument is true only when a full page of 20 came back; for example,
                // 20 rows give true and 7 rows give false.
                recyclerView.loadMoreFinish(false, pageSize >= ITEM_COUNT_PER_PAGE);
                updateEmptyView();
            }
        };
        FavoritesTask.getInstance().getFavoriteListByPage(ITEM_COUNT_PER_PAGE, offset, callback);
    }

    /**
     * Decides visibility from the adapter's count, so it must run after the adapter has been given
     * the updated list.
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
     * Paging callback from the recycler view; each call fetches the next page at the offset
     * currentPage now implies.
     */
    @Override
    public void onLoadMore() {
        loadData();
    }

    @Override
    public void onItemClick(View view, int position) {
        // Ignores positions outside the current list, which can happen when a click arrives after
        // items were removed.
        if (!(favoritesList.size() > 0 && favoritesList.size() > position)) {
            return;
        }
        final UIFavoritesInfo uiFavoritesInfo = favoritesList.get(position).getItemValue();
        // Single-forward mode needs a target conversation; without conversationTargetId the tap
        // falls through to the normal preview behaviour.
        if (supportSingleForward && conversationTargetId != null) {
            showSingleForwardDialog(uiFavoritesInfo);
        } else {
            FavoritesTask.FavoritesMessageType messageType =
                    FavoritesTask.FavoritesMessageType.setValue(uiFavoritesInfo.getFavoritesInfo().getType());
            // Files are opened through the app's own "cn.rongcloud.rce.openFile" action,
            // restricted to this package; if no activity handles it, a system chooser for
            // ACTION_VIEW on the file URL is tried, and a toast is shown if that also fails.
            if (FavoritesTask.FavoritesMessageType.MESSAGE_TYPE_FILE.equals(messageType)) {
                final Message message = uiFavoritesInfo.getMessage();
                final FileMessage fileMessage = (FileMessage) message.getContent();
                Uri file = fileMessage.getFileUrl();
                if (file == null) {
                    ToastUtil.showToast(R.string.file_not_found);
                } else if (NetIsolationUtil.isIMIsolation(fileMessage.getFileUrl().toString())) {
                    ToastUtil.showToast(R.string.current_environment_can_not_access);
                } else {
                    if (fileMessage.getFileUrl() == null) {
                        Toast.makeText(getContext(), "fileUrl is null", Toast.LENGTH_SHORT).show();
                    } else {
                        try {
                            Intent intent = new Intent("cn.rongcloud.rce.openFile");
                            intent.setPackage(getContext().getPackageName());
                            intent.putExtra(Const.FILE_MESSAGE, fileMessage);
                            intent.putExtra(Const.MESSAGE, message);
                            intent.putExtra(Const.PROGRESS, ((FileMessage) message.getContent()).progress);
                            getContext().startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            try {
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                intent.setData(fileMessage.getFileUrl());
                                intent = Intent.createChooser(intent, "请选择对应的app打开该文件");
                                getContext().startActivity(intent);
                            } catch (ActivityNotFoundException e1) {
                                ToastUtil.showToast(R.string.file_not_found);
                            }
                        }
                    }
                }
            } else if (FavoritesTask.FavoritesMessageType.MESSAGE_TYPE_RICH_CONTENT.equals(messageType)) {
                Intent intent = new Intent(getActivity(), FavoritesWebViewActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("url", ((RichContentMessage) uiFavoritesInfo.getMessage().getContent()).getUrl());
                intent.putExtra("item_data", favoritesList.get(position).getItemValue());
                startActivity(intent);
            } else if (FavoritesTask.FavoritesMessageType.MESSAGE_TYPE_LOCATION.equals(messageType)) {
                // Class.forName throws when the map location class is not on the classpath; the
                // exception is caught and printed, so a location tap then does nothing.
                try {
                    if (Class.forName("com.amap.api.netlocation.AMapNetworkLocationClient") != null) {
                        Intent intent = new Intent(getActivity(), FavoritesAMapPreviewActivity.class);
                        intent.putExtra("location", uiFavoritesInfo.getMessage().getContent());
                        intent.putExtra("item_data", favoritesList.get(position).getItemValue());
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        getActivity().startActivity(intent);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (FavoritesTask.FavoritesMessageType.MESSAGE_TYPE_IMAGE.equals(messageType)) {
                ImageMessage imageMessage =
                        (ImageMessage) uiFavoritesInfo.getMessage().getContent();
                if (imageMessage.getMediaUrl() == null) {
                    ToastUtil.showToast(R.string.file_not_found);
                } else if (NetIsolationUtil.isIMIsolation(imageMessage.getMediaUrl().toString())) {
                    ToastUtil.showToast(R.string.current_environment_can_not_access);
                } else {
                    Intent intent = new Intent(getActivity(), FavoritesDetailActivity.class);
                    intent.putExtra("item_data", favoritesList.get(position).getItemValue());
                    startActivity(intent);
                }
            } else if (FavoritesTask.FavoritesMessageType.MESSAGE_TYPE_SIGHT.equals(messageType)) {
                SightMessage sightMessage =
                        (SightMessage) uiFavoritesInfo.getMessage().getContent();
                if (sightMessage.getMediaUrl() == null) {
                    ToastUtil.showToast(R.string.file_not_found);
                } else if (NetIsolationUtil.isIMIsolation(sightMessage.getMediaUrl().toString())) {
                    ToastUtil.showToast(R.string.current_environment_can_not_access);
                } else {
                    Intent intent = new Intent(getActivity(), FavoritesDetailActivity.class);
                    intent.putExtra("item_data", favoritesList.get(position).getItemValue());
                    startActivity(intent);
                }
            } else {
                Intent intent = new Intent(getActivity(), FavoritesDetailActivity.class);
                intent.putExtra("item_data", favoritesList.get(position).getItemValue());
                startActivity(intent);
            }
        }
    }

    /**
     * Shows a confirmation dialog matching the item's type with a preview of its content; a
     * positive answer sends the item with startSingleFrowardMessage. Voice gets only a notice,
     * because voice is never forwarded, and a type with no branch here shows nothing.
     */
    public void showSingleForwardDialog(final UIFavoritesInfo uiFavoritesInfo) {
        final FavoritesTask.FavoritesMessageType messageType =
                FavoritesTask.FavoritesMessageType.setValue(uiFavoritesInfo.getFavoritesInfo().getType());

        // Each branch casts this content to the message class for its favorite type, so the type
        // and the stored content must agree.
        MessageContent messageContent = uiFavoritesInfo.getMessage().getContent();

        if (FavoritesTask.FavoritesMessageType.MESSAGE_TYPE_TEXT.equals(messageType)) {
            TextPromptDialog textPromptDialog = TextPromptDialog.newInstance(getActivity(),
                    ((TextMessage) messageContent).getContent());
            textPromptDialog.setPromptButtonClickedListener(new TextPromptDialog.OnPromptButtonClickedListener() {
                @Override
                public void onPositiveButtonClicked() {
                    startSingleFrowardMessage(uiFavoritesInfo);
                }

                @Override
                public void onNegativeButtonClicked() {
                }
            });
            textPromptDialog.show();
        } else if (FavoritesTask.FavoritesMessageType.MESSAGE_TYPE_IMAGE.equals(messageType)) {
            ImagePromptDialog imagePromptDialog = ImagePromptDialog.newInstance(getActivity(),
                    ((ImageMessage) messageContent).getThumUri());
            imagePromptDialog.setPromptButtonClickedListener(new ImagePromptDialog.OnPromptButtonClickedListener() {
                @Override
                public void onPositiveButtonClicked() {
                    startSingleFrowardMessage(uiFavoritesInfo);
                }

                @Override
                public void onNegativeButtonClicked() {
                }
            });
            imagePromptDialog.show();
        } else if (FavoritesTask.FavoritesMessageType.MESSAGE_TYPE_VOICE.equals(messageType)) {
            PromptDialog promptDialog = PromptDialog.newInstance(getActivity(),
                    getString(R.string.rce_favorites_voice_forbid_hint));
            promptDialog.disableCancel();
            promptDialog.show();
        } else if (FavoritesTask.FavoritesMessageType.MESSAGE_TYPE_SIGHT.equals(messageType)) {
            SightPromptDialog sightPromptDialog = SightPromptDialog.newInstance(getActivity(),
                    ((SightMessage) messageContent).getThumbUri(),
                    ((SightMessage) messageContent).getDuration());
            sightPromptDialog.setPromptButtonClickedListener(new SightPromptDialog.OnPromptButtonClickedListener() {
                @Override
                public void onPositiveButtonClicked() {
                    startSingleFrowardMessage(uiFavoritesInfo);
                }

                @Override
                public void onNegativeButtonClicked() {

                }
            });
            sightPromptDialog.show();
        } else if (FavoritesTask.FavoritesMessageType.MESSAGE_TYPE_LOCATION.equals(messageType)) {
            // Location has no image of its own, so the dialog gets a drawable resource URI built
            // from the resource id, with the POI text as caption.
            ImageTextPromptDialog dialog = ImageTextPromptDialog.newInstance(getActivity(),
                    String.format(Locale.US, "drawable://%d", R.drawable.rce_ic_favorites_location),
                    ((LocationMessage) messageContent).getPoi());
            dialog.setPromptButtonClickedListener(new ImageTextPromptDialog.OnPromptButtonClickedListener() {
                @Override
                public void onPositiveButtonClicked() {
                    startSingleFrowardMessage(uiFavoritesInfo);
                }

                @Override
                public void onNegativeButtonClicked() {

                }
            });
            dialog.show();
        } else if (FavoritesTask.FavoritesMessageType.MESSAGE_TYPE_FILE.equals(messageType)) {
            FilePromptDialog dialog = FilePromptDialog.newInstance(getActivity(),
                    ((FileMessage) messageContent).getName(), ((FileMessage) messageContent).getSize());
            dialog.setPromptButtonClickedListener(new FilePromptDialog.OnPromptButtonClickedListener() {
                @Override
                public void onPositiveButtonClicked() {
                    startSingleFrowardMessage(uiFavoritesInfo);
                }

                @Override
                public void onNegativeButtonClicked() {

                }
            });
            dialog.show();
        } else if (FavoritesTask.FavoritesMessageType.MESSAGE_TYPE_RICH_CONTENT.equals(messageType)) {
            ImageTextPromptDialog dialog = ImageTextPromptDialog.newInstance(getActivity(),
                    ((RichContentMessage) messageContent).getImgUrl(),
                    ((RichContentMessage) messageContent).getTitle());
            // Fallback image for rich content whose image URL is missing or cannot be loaded.
            dialog.setDefaultImageRes(R.drawable.rc_ic_def_rich_content);
            dialog.setPromptButtonClickedListener(new ImageTextPromptDialog.OnPromptButtonClickedListener() {
                @Override
                public void onPositiveButtonClicked() {
                    startSingleFrowardMessage(uiFavoritesInfo);
                }

                @Override
                public void onNegativeButtonClicked() {
                }
            });
            dialog.show();
        }
    }

    /**
     * Opens the forward picker for one message; it is started from the host activity with request
     * code 53, which onActivityResult checks.
     */
    private void toForwardActivity(UIFavoritesInfo uiFavoritesInfo) {
        Intent intent = new Intent(getActivity(), ForwardActivity.class);
        intent.putExtra(ForwardConst.SINGLE_FORWARD, true);
        intent.putExtra(ForwardConst.FORWARD_MESSAGE, uiFavoritesInfo.getMessage());
        getActivity().startActivityForResult(intent, 53);
    }

    /**
     * Sends the favorite to the conversation given at creation, then closes the host. User info on
     * the content is cleared first, so the stored sender's details are not sent along with it.
     */
    private void startSingleFrowardMessage(UIFavoritesInfo uiFavoritesInfo) {
        Message mMessage = uiFavoritesInfo.getMessage();

        if (mMessage != null && mMessage.getContent() != null) {
            mMessage.getContent().setUserInfo(null);
        }

        if (mMessage.getContent() != null && mMessage.getContent() instanceof ContactMessage) {
            String imageUrl = ((ContactMessage) mMessage.getContent()).getImgUrl();
            imageUrl = TextUtils.isEmpty(imageUrl) || imageUrl.toLowerCase().startsWith("file://") ? null : imageUrl;
            StaffInfo mime = CacheTask.getInstance().getMyStaffInfo();
            String senderName = "";
            if (mime != null) {
                senderName = mime.getName();
            }

            ContactMessage contactMessage = ContactMessage.obtain(((ContactMessage) mMessage.getContent()).getId(), ((ContactMessage) mMessage.getContent()).getName(), imageUrl,
                    RongIM.getInstance().getCurrentUserId(), senderName, null);
            Message message = Message.obtain(conversationTargetId, conversationType, contactMessage);
            IMTask.IMKitApi.sendMessage(message, null, null, (IRongCallback.ISendMediaMessageCallback) null);
        } else if (mMessage.getContent() != null && mMessage.getContent() instanceof LocationMessage) {
            Message message = Message.obtain(conversationTargetId, conversationType, mMessage.getContent());
            IMTask.IMKitApi.sendLocationMessage(message, null, null, null);
        } else {
            //朋友圈图片转发需要单张发送
            if (FavoritesTask.FavoritesSourceType.SOURCE_TYPE_MOMENT.equals(uiFavoritesInfo.getFavoritesInfo().getFavoritesContentInfo().getSourceType())) {
                ImageMessage imageMessage = (ImageMessage) mMessage.getContent();
                List<Uri> imageUris = new ArrayList<>();
                imageUris.add(imageMessage.getLocalUri());
                SendImageManager.getInstance().sendImages(conversationType, conversationTargetId, imageUris, false);
            } else {
                Message message = Message.obtain(conversationTargetId, conversationType, mMessage.getContent());
                IMTask.IMKitApi.sendMessage(message, null, null, (IRongCallback.ISendMediaMessageCallback) null);
            }
        }

        // Closes the host after sending; conversationTargetId is what made single-forward taps
        // reach here, so this is the normal path.
        if (conversationTargetId != null) {
            getActivity().finish();
        }
    }

    /**
     * Ignored while checkboxes are showing, so the menu cannot open on top of multi-select mode.
     */
    @Override
    public void onItemLongClick(View view, int position) {
        if (adapter.isShowCheckbox()) {
            return;
        }
        showMoreActionDialog(position);
    }

    /**
     * Used by the bottom-bar actions; returns null if the view was never created.
     */
    public List<UIFavoritesInfo> getCheckedFavorites() {
        return adapter != null ? adapter.getCheckedMessage() : null;
    }

    /**
     * Offers three options by index: 0 forwards the item if allowForward permits, otherwise shows
     * the voice notice; 1 deletes it on the server and, on success, removes it from the list; 2
     * enters multi-select mode with this item checked.
     */
    public void showMoreActionDialog(final int position) {
        String[] options = new String[]{getResources().getString(R.string.rce_transfer_picture),
                getResources().getString(R.string.rce_remove), getResources().getString(R.string.rce_more_operation)};
        OptionsPopupDialog.newInstance(getActivity(), options).setOptionsPopupDialogListener(new OptionsPopupDialog.OnOptionsItemClickedListener() {
            @Override
            public void onOptionsItemClicked(int which) {
                if (which == 0) {
                    UIFavoritesInfo uiFavoritesInfo = favoritesList.get(position).getItemValue();
                    if (allowForward(uiFavoritesInfo.getMessage())) {
                        toForwardActivity(uiFavoritesInfo);
                    } else {
                        PromptDialog promptDialog = PromptDialog.newInstance(getContext(),
                                getString(R.string.rce_favorites_voice_forbid_hint));
                        promptDialog.disableCancel();
                        promptDialog.show();
                    }
                } else if (which == 1) {
                    // position is the one captured when the menu opened; the list entry is removed
                    // only after the server confirms the delete.
                    FavoritesTask.getInstance().deleteSingleFavorite(favoritesList.get(position).getItemValue()
                            .getFavoritesInfo().getUid(), new BooleanResultCallback() {
                        @Override
                        public void onTrueOnUiThread() {
                            Toast.makeText(getActivity(), R.string.rce_delete_success, Toast.LENGTH_SHORT).show();
                            favoritesList.remove(position);
                            adapter.notifyDataSetChanged(favoritesList);
                            updateEmptyView();
                        }
                    });
                } else if (which == 2) {
                    setMoreActionState(adapter.getItem(position).getItemValue());
                    // Hides the action bar option while multi-select mode is active; onBackPressed
                    // and onActivityResult make it visible again.
                    setActionBarOptionVisible(View.GONE);
                }
            }
        }).show();
    }

    /**
     * Returns false for voice messages and for messages whose sent status is FAILED or CANCELED; a
     * null message or null content is allowed.
     */
    private boolean allowForward(Message message) {
        boolean allowForward = true;
        if (message != null) {
            MessageContent messageContent = message.getContent();
            if (messageContent != null) {
                //禁止转发语音
                if (messageContent instanceof VoiceMessage) {
                    allowForward = false;
                }
                //禁止转发发送状态为失败或者取消的消息
                if (message.getSentStatus() == Message.SentStatus.FAILED
                        || message.getSentStatus() == Message.SentStatus.CANCELED) {
                    allowForward = false;
                }
            }
        }
        return allowForward;
    }

    /**
     * Enters multi-select mode: clears every check, routes the adapter's "any checked" signal to
     * the bottom bar, shows the bar and checkboxes, then checks the item that was long-pressed.
     */
    public void setMoreActionState(UIFavoritesInfo uiFavoritesInfo) {
        // Clearing first keeps selections from an earlier multi-select session from carrying over.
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
    }

    public void hideMoreActionLayout() {
        moreActionLayout.setVisibility(View.GONE);
    }

    /**
     * Null-safe, so it can be asked before the view exists, as onActivityResult and onBackPressed
     * may.
     */
    public boolean isMoreActionShown() {
        return moreActionLayout != null && moreActionLayout.getVisibility() == View.VISIBLE;
    }

    public void setMoreActionEnable(boolean enable) {
        moreActionLayout.refreshView(enable);
    }

    /**
     * Leaves the items' checked flags as they are; setMoreActionState clears them the next time
     * this mode is entered.
     */
    public void resetMoreActionState() {
        hideMoreActionLayout();
        adapter.setShowCheckbox(false);
        adapter.notifyDataSetChanged();
    }

    /**
     * Removes every listed entry whose uid is in the event's uid list, refreshes the list, and
     * leaves multi-select mode, since the batch delete comes from the bottom bar's checked items.
     */
    public final void onEventMainThread(FavoritesEvent.FavoritesBatchDeleteEvent event) {
        List<String> uidList = event.getUidList();
        // An empty or missing list is skipped entirely, so neither the adapter nor the empty view
        // is refreshed.
        if (favoritesList != null && favoritesList.size() > 0) {
            Iterator<FavoritesItemWrapper> iterator = favoritesList.iterator();
            while (iterator.hasNext()) {
                FavoritesItemWrapper item = iterator.next();
                if (uidList.contains(item.getItemValue().getFavoritesInfo().getUid())) {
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
     * Removes every entry matching the deleted uid; multi-select mode, if open, is left as it is.
     */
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
     * Walks from the end and replaces only the last entry whose uid matches, then stops; a list
     * with no match is left unchanged.
     */
    public final void onEventMainThread(FavoritesEvent.FavoritesUpdateEvent event) {
        for (int i = favoritesList.size() - 1; i >= 0; i--) {
            FavoritesItemWrapper item = favoritesList.get(i);
            if (TextUtils.equals(item.getItemValue().getFavoritesInfo().getUid(), event.uiFavoritesInfo.getFavoritesInfo().getUid())) {
                item.setItemValue(event.uiFavoritesInfo);
                adapter.notifyDataSetChanged(favoritesList);
                break;
            }
        }
    }

    /**
     * Returns true when the back press was used to leave multi-select mode, so the host should not
     * go back further.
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
        EventBus.getDefault().unregister(this);
    }

    /**
     * Null check covers calls after the fragment is detached; the cast assumes
     * FavoritesListActivity is the host.
     */
    private void setActionBarOptionVisible(int visibility) {
        FavoritesListActivity activity = (FavoritesListActivity) getActivity();
        if (activity != null) {
            activity.actionBar.setOptionVisible(visibility);
        }
    }
}
