/*
 * Supplies the shared behaviour for one category of favorites search. A subclass provides the
 * message types to search for and a row view holder, and this class runs the query, inflates rows
 * and handles taps. search passes the keyword and the getSearchType() list to the favorites task
 * and hands the results back to the SearchManager on the UI thread. onInit stores the context and
 * manager and registers on the default EventBus, and onDeInit unregisters. A
 * SupportSingleForwardEvent received between those calls switches taps from opening the favorite
 * to confirming and forwarding it into the conversation named by the event.
 */
package com.brivario.teams.favorites.module;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import cn.rongcloud.BaseApplication;
import cn.rongcloud.common.util.TimeUtil;
import cn.rongcloud.common.util.ToastUtil;
import cn.rongcloud.searchx.BackStackManager;
import cn.rongcloud.searchx.OnSearchResultItemClickListener;
import cn.rongcloud.searchx.SearchManager;
import cn.rongcloud.searchx.SearchableModule;
import cn.rongcloud.widget.PromptDialog;

import com.brivario.teams.R;
import com.brivario.teams.favorites.UIFavoritesInfo;
import com.brivario.teams.favorites.activity.FavoritesAMapPreviewActivity;
import com.brivario.teams.favorites.activity.FavoritesDetailActivity;
import com.brivario.teams.favorites.viewholder.BaseSearchViewHolder;
import com.brivario.teams.favorites.widget.FilePromptDialog;
import com.brivario.teams.favorites.widget.ImagePromptDialog;
import com.brivario.teams.favorites.widget.ImageTextPromptDialog;
import com.brivario.teams.favorites.widget.SightPromptDialog;
import com.brivario.teams.favorites.widget.TextPromptDialog;

import io.rong.common.FileUtils;
import io.rong.imkit.RceErrorCode;
import io.rong.imkit.RongIM;
import io.rong.imkit.manager.SendImageManager;
import io.rong.imkit.message.ContactMessage;
import io.rong.imkit.message.QWorkSessionMessage;
import io.rong.imkit.model.FavoritesInfo;
import io.rong.imkit.model.RouterEvent;
import io.rong.imkit.model.StaffInfo;
import io.rong.imkit.rcelib.CacheTask;
import io.rong.imkit.rcelib.FavoritesTask;
import io.rong.imkit.rcelib.IMTask;
import io.rong.imkit.rcelib.SimpleResultCallback;
import io.rong.imkit.rcelib.utils.NetIsolationUtil;
import io.rong.imkit.utils.RongUtils;
import io.rong.imkit.utils.RouteUtils;
import io.rong.imlib.location.message.LocationMessage;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;
import io.rong.message.FileMessage;
import io.rong.message.ImageMessage;
import io.rong.message.RichContentMessage;
import io.rong.message.SightMessage;
import io.rong.message.TextMessage;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public abstract class FavoritesSimpleSearchModule implements SearchableModule<UIFavoritesInfo> {
    protected Context context;
    protected SearchManager searchManager;
    /**
     * Subclasses clear and refill this one list in getSearchType, so every call returns the same
     * list object with fresh contents. It is created in onInit, so getSearchType must not run
     * before onInit.
     */
    protected List<String> typesList;
    protected List<UIFavoritesInfo> resultList;
    protected OnSearchResultItemClickListener<UIFavoritesInfo> onSearchResultItemClickListener;

    /**
     * Set only by the SupportSingleForwardEvent handler. While true, onItemClick shows a forward
     * dialog instead of opening the item.
     */
    private boolean supportSingleForward;
    /**
     * Destination of forwarded messages, together with conversationType. A non-null value also
     * makes forwarding finish the hosting activity.
     */
    private String conversationTargetId;
    private Conversation.ConversationType conversationType;

    @Override
    public void search(final String keyword) {

        // Both callbacks run on the UI thread, so searchManager is only called from the main
        // thread.
        FavoritesTask.getInstance().searchFavoriteByType(keyword, getSearchType(), new SimpleResultCallback<List<FavoritesInfo>>() {
            @Override
            public void onSuccessOnUiThread(List<FavoritesInfo> favoritesInfos) {
                searchManager.onModuleSearchComplete(FavoritesSimpleSearchModule.this, keyword, favoritesInfos);
            }

            @Override
            public void onFailOnUiThread(RceErrorCode rceErrorCode) {
                super.onFailOnUiThread(rceErrorCode);
                // A failure is reported as an empty result for the same keyword. The manager
                // therefore still gets one completion for each search.
                searchManager.onModuleSearchComplete(FavoritesSimpleSearchModule.this, keyword, new ArrayList<FavoritesInfo>());
            }
        });

    }

    @Override
    public void cancelSearch() {

    }

    public void setOnSearchResultItemClickListener(OnSearchResultItemClickListener<UIFavoritesInfo> onSearchResultItemClickListener) {
        this.onSearchResultItemClickListener = onSearchResultItemClickListener;
    }

    public OnSearchResultItemClickListener<UIFavoritesInfo> getOnSearchResultItemClickListener() {
        return onSearchResultItemClickListener;
    }

    @Override
    public void onInit(SearchManager searchManager, Context context) {
        this.context = context;
        this.searchManager = searchManager;
        typesList = new ArrayList<>();
        resultList = new ArrayList<>();
        // The guard lets onInit run again without registering twice, which EventBus rejects by
        // throwing.
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);
    }

    @Override
    public void onDeInit() {
        // Unregistering stops the event bus from holding this module and delivering forward events
        // after teardown.
        EventBus.getDefault().unregister(this);
    }

    /**
     * Each event overwrites all three forwarding fields. They keep those values until the next
     * event arrives.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(RouterEvent.SupportSingleForwardEvent event) {
        supportSingleForward = event.isSupportSingleForward();
        conversationTargetId = event.getConversationTargetId();
        conversationType = event.getConversationType();
    }

    @Override
    public int getPriority() {
        return 0;
    }

    @Override
    public String getHint(Context context) {
        return "";
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int itemViewType, List payloads) {
        // Subclasses return a layout resource id from getItemViewType, so the view type is
        // inflated directly. It is also kept as the view's tag.
        View itemView = LayoutInflater.from(parent.getContext()).inflate(itemViewType, parent, false);
        itemView.setTag(itemViewType);
        return onCreateViewHolder(itemView);
    }

    public abstract RecyclerView.ViewHolder onCreateViewHolder(final View itemView);

    /**
     * The holder must be a BaseSearchViewHolder. The subclass holders shown here also decode the
     * favorite and store the message on data while binding, and onItemClick later reads
     * data.getMessage().
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, UIFavoritesInfo data, boolean isActiveResult) {
        ((BaseSearchViewHolder)holder).update(data);
    }

    @Override
    public void onItemClick(Context context, BackStackManager backStackManager, UIFavoritesInfo data) {

        // Forward mode takes precedence over every type-specific action below.
        if(supportSingleForward) {
            showSingleForwardDialog(data);
            return;
        }

        if ("RC:FileMsg".equals(data.getFavoritesInfo().getType())) {
            Message message = data.getMessage();
            FileMessage fileMessage = (FileMessage) message.getContent();
            // Shows the deleted-file toast only when all three conditions hold: no readable local
            // copy, a media URL whose host contains one of the two listed fragments, and
            // TimeUtil.isBeforeTimeDuration true for the sent time. For example, a file that is
            // still stored locally opens however old it is.
            Uri localFileUri = fileMessage.getLocalPath();
            // 本地无文件且服务器上的文件已过期
            if ((localFileUri == null || !FileUtils.isFileExistsWithUri(context, localFileUri))
                    && fileMessage.getMediaUrl() != null && (fileMessage.getMediaUrl().getHost().contains("im.chat.example")
                    || fileMessage.getMediaUrl().getHost().contains("sit-im.chat.example"))
                    && TimeUtil.isBeforeTimeDuration(message.getSentTime())) {
                ToastUtil.showToast( R.string.qf_txt_file_delete_tips);
                return;
            }
            // Tries the in-app preview first. If no activity can handle it, the file URL is
            // offered in a system chooser, and if that also fails a not-found toast is shown.
            try {
                RouteUtils.routeToFilePreviewActivity(context, data.getMessage(), fileMessage, fileMessage.progress);
            } catch (ActivityNotFoundException e) {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, fileMessage.getFileUrl());
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(Intent.createChooser(intent, context.getString(R.string.rce_please_choice_corresponding_app_open_file)));
                } catch (ActivityNotFoundException e1) {
                    ToastUtil.showToast(R.string.favorites_file_not_found);
                }
            }
        } else if ("RC:ImgTextMsg".equals(data.getFavoritesInfo().getType())) {
            // Rich content opens its link in the web activity rather than in the favorites detail
            // screen.
            RichContentMessage richContentMessage = (RichContentMessage) data.getMessage().getContent();
            RouteUtils.routeToWebActivity(context, richContentMessage.getUrl());
        }else if ("RC:LBSMsg".equals(data.getFavoritesInfo().getType())) {
            try {
                // 仅在集成了高德定位 SDK 时打开地图预览
                Class.forName("com.amap.api.netlocation.AMapNetworkLocationClient");
                Intent intent = new Intent(context, FavoritesAMapPreviewActivity.class);
                // Passes both the location content and the whole favorite, so the preview screen
                // can show the place and the item it came from.
                intent.putExtra("location", data.getMessage().getContent());
                intent.putExtra("item_data", data);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            } catch (Exception e) {
                // Any exception, including the ClassNotFoundException from the class check, is
                // only printed, so without that class the tap does nothing visible.
                e.printStackTrace();
            }
        } else if("RC:ImgMsg".equals(data.getFavoritesInfo().getType())) {
            Message message = data.getMessage();
            // Returns early on a missing message, which keeps the later getContent() call off
            // null.
            if (message == null) {
                return;
            }
            ImageMessage imageMessage = (ImageMessage) data.getMessage().getContent();
            // The checks run in order: missing URL, then network isolation, then the same host and
            // age expiry test used for files, and only then the detail screen. The null check
            // comes first because the later branches read the URL.
            if (imageMessage.getMediaUrl() == null) {
                ToastUtil.showToast(R.string.favorites_file_not_found);
            } else if(NetIsolationUtil.isIMIsolation(imageMessage.getMediaUrl().toString())) {
                ToastUtil.showToast(R.string.favorites_environment_can_not_access);
            } else if(imageMessage.getMediaUrl() != null && (imageMessage.getMediaUrl().getHost().contains("im.chat.example")
                    || imageMessage.getMediaUrl().getHost().contains("sit-im.chat.example"))
                    && TimeUtil.isBeforeTimeDuration(message.getSentTime())) {
                ToastUtil.showToast(R.string.qf_txt_file_delete_tips);
            } else {
                Intent intent = new Intent(context, FavoritesDetailActivity.class);
                intent.putExtra("item_data", data);
                context.startActivity(intent);
            }
        } else {
            // Every type not handled above opens the generic detail screen with the favorite
            // attached.
            Intent intent = new Intent(context, FavoritesDetailActivity.class);
            intent.putExtra("item_data", data);
            context.startActivity(intent);
        }
    }

    @Override
    public boolean enableItemClick(UIFavoritesInfo data) {
        return true;
    }

    @Override
    public boolean enableItemLongClick(UIFavoritesInfo data) {
        return false;
    }

    @Override
    public void onItemLongClick(Context context, UIFavoritesInfo data) {
    }

    /**
     * 当前模块支持的搜索类型
     *
     * @return Type类型列表
     */
    public abstract List<String> getSearchType();

    /**
     * Maps the stored type string to a message type and shows a preview dialog for it. Confirming
     * calls startSingleFrowardMessage, and cancelling does nothing. Types with no branch here show
     * no dialog, so the tap has no effect in forward mode.
     */
    public void showSingleForwardDialog(UIFavoritesInfo data) {
        FavoritesTask.FavoritesMessageType messageType = FavoritesTask.FavoritesMessageType.setValue(data.getFavoritesInfo().getType());
        MessageContent messageContent = data.getMessage().getContent();
        if (FavoritesTask.FavoritesMessageType.MESSAGE_TYPE_TEXT.equals(messageType)) {
            TextMessage textMessage = (TextMessage) messageContent;
            TextPromptDialog promptDialog = TextPromptDialog.newInstance(context, textMessage.getContent());
            promptDialog.setPromptButtonClickedListener(new TextPromptDialog.OnPromptButtonClickedListener() {
                @Override
                public void onPositiveButtonClicked() {
                    startSingleFrowardMessage(data);
                }

                @Override
                public void onNegativeButtonClicked() {
                }
            });
            promptDialog.show();
        } else if (FavoritesTask.FavoritesMessageType.MESSAGE_TYPE_IMAGE.equals(messageType)) {
            ImageMessage imageMessage = (ImageMessage) messageContent;
            ImagePromptDialog promptDialog = ImagePromptDialog.newInstance(context, imageMessage.getThumUri());
            promptDialog.setPromptButtonClickedListener(new ImagePromptDialog.OnPromptButtonClickedListener() {
                @Override
                public void onPositiveButtonClicked() {
                    startSingleFrowardMessage(data);
                }

                @Override
                public void onNegativeButtonClicked() {
                }
            });
            promptDialog.show();
        } else if (FavoritesTask.FavoritesMessageType.MESSAGE_TYPE_VOICE.equals(messageType)) {
            // Voice favorites cannot be forwarded. The dialog only shows a notice, and
            // disableCancel is called on it before it is shown.
            PromptDialog promptDialog = PromptDialog.newInstance(context, context.getString(R.string.favorites_voice_forbid_hint));
            promptDialog.disableCancel();
            promptDialog.show();
        } else if (FavoritesTask.FavoritesMessageType.MESSAGE_TYPE_SIGHT.equals(messageType)) {
            SightMessage sightMessage = (SightMessage) messageContent;
            SightPromptDialog promptDialog = SightPromptDialog.newInstance(context, sightMessage.getThumbUri(), sightMessage.getDuration());
            promptDialog.setPromptButtonClickedListener(new SightPromptDialog.OnPromptButtonClickedListener() {
                @Override
                public void onPositiveButtonClicked() {
                    startSingleFrowardMessage(data);
                }

                @Override
                public void onNegativeButtonClicked() {
                }
            });
            promptDialog.show();
        } else if (FavoritesTask.FavoritesMessageType.MESSAGE_TYPE_LOCATION.equals(messageType)) {
            LocationMessage locationMessage = (LocationMessage) messageContent;
            // Locations have no image of their own, so a bundled drawable is turned into a URL
            // path and shown beside the POI text.
            String path = RongUtils.getUrlPathFromDrawableRes(BaseApplication.application, R.mipmap.favorites_location);
            ImageTextPromptDialog promptDialog =
                    ImageTextPromptDialog.newInstance(context, path, locationMessage.getPoi());
            promptDialog.setPromptButtonClickedListener(new ImageTextPromptDialog.OnPromptButtonClickedListener() {
                @Override
                public void onPositiveButtonClicked() {
                    startSingleFrowardMessage(data);
                }

                @Override
                public void onNegativeButtonClicked() {
                }
            });
            promptDialog.show();
        } else if (FavoritesTask.FavoritesMessageType.MESSAGE_TYPE_FILE.equals(messageType)) {
            FileMessage fileMessage = (FileMessage) messageContent;
            FilePromptDialog promptDialog =
                    FilePromptDialog.newInstance(context, fileMessage.getName(), fileMessage.getSize());
            promptDialog.setPromptButtonClickedListener(new FilePromptDialog.OnPromptButtonClickedListener() {
                @Override
                public void onPositiveButtonClicked() {
                    startSingleFrowardMessage(data);
                }

                @Override
                public void onNegativeButtonClicked() {
                }
            });
            promptDialog.show();
        } else if (FavoritesTask.FavoritesMessageType.MESSAGE_TYPE_RICH_CONTENT.equals(messageType)) {
            RichContentMessage richContentMessage = (RichContentMessage) messageContent;
            ImageTextPromptDialog promptDialog = ImageTextPromptDialog.newInstance(context, richContentMessage.getImgUrl(),
                    richContentMessage.getTitle());
            // Gives the dialog a default image resource for this rich content preview.
            promptDialog.setDefaultImageRes(R.drawable.rc_ic_def_rich_content);
            promptDialog.setPromptButtonClickedListener(new ImageTextPromptDialog.OnPromptButtonClickedListener() {
                @Override
                public void onPositiveButtonClicked() {
                    startSingleFrowardMessage(data);
                }

                @Override
                public void onNegativeButtonClicked() {
                }
            });

            promptDialog.show();
        } else if (FavoritesTask.FavoritesMessageType.MESSAGE_TYPE_QWORK.equals(messageType)) {
            QWorkSessionMessage qworkMessage = (QWorkSessionMessage) messageContent;
            // Work-session messages are previewed through their text digest, using the same text
            // dialog as plain text.
            TextPromptDialog promptDialog = TextPromptDialog.newInstance(context, qworkMessage.conversationDigest(context));
            promptDialog.setPromptButtonClickedListener(new TextPromptDialog.OnPromptButtonClickedListener() {
                @Override
                public void onPositiveButtonClicked() {
                    startSingleFrowardMessage(data);
                }

                @Override
                public void onNegativeButtonClicked() {
                }
            });
            promptDialog.show();
        }
    }

    /**
     * Builds and sends a copy of the favorite into the conversation held in conversationTargetId
     * and conversationType, choosing the send path by content type.
     */
    private void startSingleFrowardMessage(UIFavoritesInfo data) {
        Message message = data.getMessage();
        if(message != null && message.getContent() != null) {
            // Clearing the attached user info keeps the original sender's details off the content
            // that is sent again.
            message.getContent().setUserInfo(null);
        }

        if(message.getContent() != null && message.getContent() instanceof ContactMessage) {
            String imgUrl = ((ContactMessage) message.getContent()).getImgUrl();
            String target;
            target = TextUtils.isEmpty(imgUrl) || imgUrl.toLowerCase().startsWith("file://") ? null : imgUrl;

            StaffInfo myStaffInfo = CacheTask.getInstance().getMyStaffInfo();
            // Falls back to an empty sender name when no staff info for the current user is
            // cached.
            String name = "";
            if(myStaffInfo != null) {
                name = myStaffInfo.getName();
            }

            // Rebuilds the contact card with the current user as sender rather than resending the
            // stored card.
            ContactMessage contactMessage = ContactMessage.obtain(((ContactMessage) message.getContent()).getId(),
                    ((ContactMessage) message.getContent()).getName(), target, RongIM.getInstance().getCurrentUserId(), name, null);
            Message newMessage = Message.obtain(conversationTargetId, conversationType, contactMessage);
            IMTask.IMKitApi.sendMessage(newMessage, null, null, null);
        } else if(message.getContent() != null && message.getContent() instanceof LocationMessage) {
            Message newMessage = Message.obtain(conversationTargetId, conversationType, message.getContent());
            // Location content goes through the dedicated location send instead of the generic
            // sendMessage.
            IMTask.IMKitApi.sendLocationMessage(newMessage, null, null, null);
        }else if(FavoritesTask.FavoritesSourceType.SOURCE_TYPE_MOMENT.equals(data.getFavoritesInfo().getFavoritesContentInfo().getSourceType())) {
            // Favorites that came from a moment are resent as a new image upload from the local
            // URI, using the image manager. The cast assumes that source only holds image content.
            ImageMessage imageMessage = (ImageMessage) message.getContent();

            List<Uri> images = new ArrayList<>();
            images.add(imageMessage.getLocalUri());
            SendImageManager.getInstance().sendImages(conversationType, conversationTargetId, images, false);
        }else {
            // Every other type wraps the stored content in a new Message addressed to the
            // forwarding target.
            Message newMessage = Message.obtain(conversationTargetId, conversationType, message.getContent());
            IMTask.IMKitApi.sendMessage(newMessage, null, null, null);
        }

        // Here context is expected to be an Activity. Finishing it closes the search screen once a
        // target has been sent to.
        if(conversationTargetId != null)
            ((Activity)context).finish();
    }
}
