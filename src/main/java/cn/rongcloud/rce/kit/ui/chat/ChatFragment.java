package cn.rongcloud.rce.kit.ui.chat;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;

import cn.rongcloud.BaseApplication;
import cn.rongcloud.common.CommonConstant;
import cn.rongcloud.common.cache.CommonCacheUtil;
import cn.rongcloud.common.manager.CacheManager;
import cn.rongcloud.common.manager.ThreadManager;
import cn.rongcloud.common.util.ToastUtil;
import cn.rongcloud.common.util.log.SLog;
import cn.rongcloud.group.GroupNoticeActivity;
import cn.rongcloud.radar.RadarUtils;
import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.dialog.BottomDaFuMenuDialogFragment;
import cn.rongcloud.rce.kit.ui.chat.action.more.MultiSelDelMessageClickActions;
import cn.rongcloud.rce.kit.ui.chat.action.more.MultiSelFavClickActions;
import cn.rongcloud.rce.kit.ui.chat.action.more.MultiSelForwardCombineClickActions;
import cn.rongcloud.rce.kit.ui.chat.action.more.MultiSelForwardStepClickActions;
import cn.rongcloud.rce.kit.ui.chat.action.more.MultiSelSaveFileClickActions;
import cn.rongcloud.rce.kit.ui.chat.action.more.MultiSelTransToTaskClickActions;
import cn.rongcloud.rce.kit.ui.chat.widget.EmotionOptionMenu;
import cn.rongcloud.rce.kit.ui.rtc.widget.SpeechToTextEvaluateDialog;
import cn.rongcloud.utils.KeyboardUtils;
import cn.rongcloud.widget.NoDoubleClickListener;
import cn.rongcloud.widget.PromptDialog;

import com.brivario.teamslib.config.UniformAuth;
import com.xuexiang.xui.utils.DensityUtils;
import com.xuexiang.xui.widget.guidview.GuideCaseView;

import io.rong.imkit.RceErrorCode;
import io.rong.imkit.config.RongConfigCenter;
import io.rong.imkit.conversation.ConversationFragment;
import io.rong.imkit.conversation.extension.RongExtensionManager;
import io.rong.imkit.event.uievent.ScrollToEndEvent;
import io.rong.imkit.feature.emoticon.AndroidCollectionImgEmotionController;
import io.rong.imkit.feature.emoticon.IImageItemClickListener;
import io.rong.imkit.feature.emoticon.ITextItemClickListener;
import io.rong.imkit.feature.emoticon.ImgEmotionTab;
import io.rong.imkit.feature.emoticon.TextEmotionTab;
import io.rong.imkit.feature.emoticon.innernew.IInnerEmotionTabItemClickListener;
import io.rong.imkit.feature.emoticon.innernew.InnerEmotionController;
import io.rong.imkit.feature.emoticon.innernew.InnerEmotionInfo;
import io.rong.imkit.feature.emoticon.innernew.InnerEmotionTab;
import io.rong.imkit.feature.mention.IExtensionInterceptListener;
import io.rong.imkit.manager.SendImageManager;
import io.rong.imkit.message.EmotionMessage;
import io.rong.imkit.message.OGUrlParserContentMessage;
import io.rong.imkit.message.OGUrlParserPlaceHolderContentMessage;
import io.rong.imkit.model.AppEntryPermission;
import io.rong.imkit.model.AppNotificationInfo;
import io.rong.imkit.model.AppNotificationStatus;
import io.rong.imkit.model.EmotionThemeDataListInfo;
import io.rong.imkit.model.FavoritesEmotionInfo;
import io.rong.imkit.model.GroupNoticeInfo;
import io.rong.imkit.model.OgUrlParserInfo;
import io.rong.imkit.model.QuickEntranceInfo;
import io.rong.imkit.model.RouterEvent;
import io.rong.imkit.model.UiMessage;
import io.rong.imkit.model.UserType;
import io.rong.imkit.notification.AppNotificationTaskViewModel;
import io.rong.imkit.picture.config.PictureMimeType;
import io.rong.imkit.picture.entity.LocalMedia;
import io.rong.imkit.picture.tools.MediaUtils;
import io.rong.imkit.picture.tools.PictureFileUtils;
import io.rong.imkit.picture.tools.ScreenUtils;
import io.rong.imkit.rcelib.AppNotificationTask;
import io.rong.imkit.rcelib.BooleanResultCallback;
import io.rong.imkit.rcelib.FavoritesTask;
import io.rong.imkit.rcelib.IMTask;
import io.rong.imkit.rcelib.SimpleResultCallback;
import io.rong.imkit.rcelib.UserTask;
import io.rong.imkit.rcelib.event.SpeechToTextEvaluateEvent;
import io.rong.imkit.utils.OgUrlParserUtils;
import io.rong.imkit.utils.RouteUtils;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.message.TextMessage;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * mRongExtension, mConversationType, mTargetId, rcAppLayout, layoutGroupNotice and
 * conversationFragmentRoot are not declared in this class and come from ConversationFragment.
 * onViewCreated calls super before any init method here reads them.
 */
public class ChatFragment extends ConversationFragment {
    private static final String TAG = "ChatFragment";
    /**
     * Kept as a field so the favorites callbacks and the RefreshEmotionTabEvent handler can
     * refresh this tab, and so onDestroyView can drop its click listener. It is null until
     * initEmotion runs.
     */
    private ImgEmotionTab imgEmotionTab;
    /**
     * At most one evaluation dialog is kept; a new request dismisses a dialog that is still
     * showing before replacing it.
     */
    private SpeechToTextEvaluateDialog speechToTextEvaluateDialog;

    /**
     * Maps a placeholder's negative local id to the id returned for the stored outgoing message.
     * addUrlImageTextMessagePlaceHolder fills it on success and
     * deleteUrlImageTextMessagePlaceHolder reads it. A concurrent map, so callbacks on different
     * threads can put and read without corrupting it.
     */
    private ConcurrentHashMap<Integer, Integer> placeHolderMessageIdMap = new ConcurrentHashMap<>();

    /**
     * Source of local placeholder ids. Each call to decrementAndGet gives a new negative id.
     */
    private static final AtomicInteger placeHolderMessageIdSeed = new AtomicInteger(0);

    private String requestUrl;
    private String requestMethod;
    private Map<String, String> requestParams;
    private String requestMessageUID;

    private int mNewState;
    public UserType mUserType;

    private boolean isStartFinger;
    private GuideCaseView guideSendRedPacket;

    /**
     * Used only to delay OgUrlParserEvent work by two seconds. onDestroyView removes every pending
     * callback and message on it, so a delayed send queued before the view is gone never runs.
     */
    private final MainHandler mainHandler = new MainHandler(this);

    /**
     * Set in collectionImageEmotionData and held so onDestroyView can call clearRunnable and
     * release it; as an anonymous class it keeps a reference to this fragment.
     */
    private SimpleResultCallback<List<FavoritesEmotionInfo>> callback;

    /**
     * isDeleted travels in the arguments bundle, which the system restores when it re-creates the
     * fragment; onCreate reads it back.
     */
    public static ChatFragment newInstance(boolean isDeleted) {
        ChatFragment fragment = new ChatFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean("isDeleted", isDeleted);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no arguments the inherited isDeleted keeps whatever value it had; with arguments
        // but no key it becomes false.
        Bundle arguments = getArguments();
        if (arguments != null) {
            isDeleted = arguments.getBoolean("isDeleted", false);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        // Process-wide singletons hold this chat's state, so they are cleared before super tears
        // down the view: pending app notification requests, the send interceptor from
        // setExtensionInterceptor, and the shared more-click action list.
        AppNotificationTask.getInstance().cancelAllRequest();
        RongExtensionManager.getInstance().setExtensionInterceptListener(null);
        RongConfigCenter.conversationConfig().getMoreClickActions().clear();
        // The anonymous listener refers to this fragment, so removing it stops the tab from
        // calling back into a destroyed view.
        if (imgEmotionTab != null) {
            imgEmotionTab.setOnItemClickListener(null);
        }
        if (mainHandler != null) {
            mainHandler.removeCallbacksAndMessages(null);
        }
        // Releases the favorites callback so nothing kept by FavoritesTask still points at this
        // fragment after the view is gone.
        if (callback != null) {
            callback.clearRunnable();
            callback = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        initMoreClickAction(); // global: a chat left over this one cleared them in its onDestroyView
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ReeditRecallMsgPref.init(BaseApplication.getContext());
        // The view model is scoped to this fragment and must exist before subscribeUi observes it.
        // newAppButton and notifyUI, reached from that observer, also use it.
        mAppNotificationTaskViewModel = new ViewModelProvider(this).get(AppNotificationTaskViewModel.class);
        subscribeUi();
        initGroupNotice();
        initMoreClickAction();
        // initEmotion calls mRongExtension.initEmotionTabs before its own null check, so the
        // extension must already be set up by super.onViewCreated at this point.
        initEmotion();

    }

    /**
     * Builds a text emoji tab and a favorite image tab and wires their clicks to the input box or
     * to image sending. It adds both tabs to the extension, starts the background theme load and
     * the favorites fetch, and last registers the send interceptor.
     */
    private void initEmotion() {
        mRongExtension.initEmotionTabs();
        TextEmotionTab emotionTab = new TextEmotionTab();
        emotionTab.setOnItemClickListener(new ITextItemClickListener() {
            @Override
            public void onTextEmotionClick(String s) {
                EditText editText = mRongExtension.getInputEditText();
                if (editText != null) {
                    // Inserts at the start of the selection. For example, inserting "[smile]" with
                    // the cursor at 3 in "abcdef" gives "abc[smile]def". Any selected text stays
                    // in place after the insertion.
                    int index = editText.getSelectionStart();
                    editText.getText().insert(index, s);
                }
            }

            @Override
            public void onDeleteClick() {
                EditText editText = mRongExtension.getInputEditText();
                if (editText != null) {
                    // A synthetic delete key-down lets the EditText remove one character, or a
                    // whole emoji, the same way the keyboard key would.
                    editText.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
                }
            }

            @Override
            public void onSendClick() {
                if (mRongExtensionViewModel != null) {
                    mRongExtensionViewModel.onSendClick(null);
                }
            }
        });
        imgEmotionTab = new ImgEmotionTab();
        imgEmotionTab.setOnItemClickListener(new IImageItemClickListener() {
            @Override
            public void onImgEmotionClick(final String imgLocalPath) {
                // Clicks that arrive after the fragment has left its activity are ignored.
                if (!isAdded()) {
                    return;
                }

                if (TextUtils.isEmpty(imgLocalPath)) {
                    SLog.e("Teams-Log", "图片表情", "本地路径imgLocalPath为空");
                    return;
                }

                // Builds a LocalMedia for the stored emotion file and sends it to this
                // conversation as an image. The mime type comes from the path, width and height
                // from index 0 and 1 of getLocalImageWidthOrHeight, duration is 0 because it is a
                // still image, and size is the file size.
                final LocalMedia media = new LocalMedia();
                String mimeType = PictureMimeType.getImageMimeType(imgLocalPath);
                int[] newSize = MediaUtils.getLocalImageWidthOrHeight(imgLocalPath);
                media.setDuration(0);
                media.setWidth(newSize[0]);
                media.setHeight(newSize[1]);
                media.setPath(imgLocalPath);
                media.setMimeType(mimeType);
                media.setSize(PictureFileUtils.getMediaSize(BaseApplication.getContext(), imgLocalPath));
                SendImageManager.getInstance().sendImage(mConversationType, mTargetId, media, true);
            }

            @Override
            public void onImgEmotionLongClick(final View view, final int position, final long emotionId) {
                if (!isAdded()) {
                    return;
                }
                // Shows a small option menu over the pressed item. Only the delete entry is
                // handled, and it asks for confirmation before anything is removed.
                final EmotionOptionMenu menu = new EmotionOptionMenu(getContext());
                menu.setOnItemClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        menu.dismiss();
                        if (v.getId() == R.id.tv_menuitem_delete) {
                            final PromptDialog dialog = new PromptDialog(getContext(), "", getContext().getString(R.string.rce_confirm_delete));
                            dialog.setPromptButtonClickedListener(new PromptDialog.OnPromptButtonClickedListener() {
                                @Override
                                public void onPositiveButtonClicked() {
                                    // The local cache and the tab change only after the delete
                                    // call reports success. On failure the error message is shown
                                    // and the tab keeps the emotion.
                                    FavoritesTask.getInstance().deleteSingleFavoriteEmotion(emotionId, new BooleanResultCallback() {

                                        @Override
                                        public void onTrueOnUiThread() {
                                            AndroidCollectionImgEmotionController.removeEmotion(emotionId);
                                            if (imgEmotionTab != null) {
                                                imgEmotionTab.refreshEmotionTab();
                                            }
                                            ToastUtil.showToast("删除成功");
                                        }

                                        @Override
                                        public void onFalseOnUiThread(RceErrorCode errCode) {
                                            ToastUtil.showToast(errCode.getMessage());
                                        }
                                    });
                                }

                                @Override
                                public void onNegativeButtonClicked() {

                                }
                            });
                            dialog.show();
                        }
                    }
                });
                // A y offset of minus the item's measured height lifts the menu over the item
                // itself; an item 120 px tall puts the menu 120 px above a plain drop-down
                // position.
                menu.showAsDropDown(view, 0, -view.getMeasuredHeight(), Gravity.CENTER);
            }

            @Override
            public void onDeleteClick() {
                EditText editText = mRongExtension.getInputEditText();
                if (editText != null) {
                    editText.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
                }
            }
        });
        // Tabs are added and both loads start only when the extension exists; the interceptor
        // below is registered in every case.
        if (mRongExtension != null) {
            mRongExtension.addTab(emotionTab, "TextEmotionTab");
            mRongExtension.addTab(imgEmotionTab, "ImgEmotionTab");
            // loadEmojiFromDb runs on a background executor and collectionImageEmotionData answers
            // through a callback, so both finish after initEmotion has returned.
            loadEmojiFromDb();
            collectionImageEmotionData();
        }
        setExtensionInterceptor();
    }

    /**
     * onDestroyView resets the listener to null. Non-text messages return false. For text, the
     * result of getUrlImageTextMessagePlaceHolder is returned: true when it posted the special-URL
     * event or inserted a placeholder, false otherwise.
     */
    private void setExtensionInterceptor() {

        RongExtensionManager.getInstance().setExtensionInterceptListener(new IExtensionInterceptListener() {
            @Override
            public boolean onInterceptSendToggleClick(Message message) {
                if (message.getContent() instanceof TextMessage) {
                    TextMessage textMessage = (TextMessage) message.getContent();
                    return getUrlImageTextMessagePlaceHolder(message, message.getTargetId(), message.getConversationType(), textMessage.getContent());
                }
                return false;
            }
        });
    }

    //数据迁移
    private void collectionImageEmotionData() {
        // For each favorite, a missing remote URL is filled in from the image URI and a remote URL
        // is saved to a local path. The fetched list is then written back, the image emotion cache
        // is seeded, and the tab is refreshed.
        callback = new SimpleResultCallback<List<FavoritesEmotionInfo>>() {
            @Override
            public void onSuccessOnUiThread(List<FavoritesEmotionInfo> favoritesEmotionInfos) {
                // A null or empty result leaves the cache and the tab as they were.
                if (favoritesEmotionInfos == null || favoritesEmotionInfos.size() == 0) {
                    return;
                }
                List<AndroidCollectionImgEmotionController.ImgEmotionInfo> imgList = new ArrayList<AndroidCollectionImgEmotionController.ImgEmotionInfo>();

                boolean isReWriteDB = false;
                for (FavoritesEmotionInfo favoritesEmotionInfo : favoritesEmotionInfos) {
                    long emotionId = favoritesEmotionInfo.getEmotionId();
                    AndroidCollectionImgEmotionController.ImgEmotionInfo imgEmotionInfo = favoritesEmotionInfo.getContent().getContent();
                    //远程路径
                    String remoteUrl = imgEmotionInfo.getRemoteUrl();
                    String remoteImageUrl = imgEmotionInfo.getImageUri();
                    Log.d(TAG, "onSuccessOnUiThread: 数据库1 remoteUrl：" + remoteUrl + "  localImageUrl:" + imgEmotionInfo.getLocalPath() + " remoteImageUri:" + remoteImageUrl);

                    //远程路径为空，进行迁移
                    if (TextUtils.isEmpty(remoteUrl)) {
                        // For example, an empty remoteUrl with imageUri "u" sets remoteUrl to "u",
                        // which the next check then saves locally; if both are empty, no local
                        // path is set for this entry.
                        imgEmotionInfo.setRemoteUrl(remoteImageUrl);
                        isReWriteDB = true;
                    }

                    String remoteUrlTemp = imgEmotionInfo.getRemoteUrl();

                    //远程路径不为空，转存为本地路径
                    if (!TextUtils.isEmpty(remoteUrlTemp)) {
                        // With the flag set above for an empty remoteUrl and set here for a
                        // non-empty one, every entry sets isReWriteDB, so any non-empty list is
                        // written back.
                        isReWriteDB = true;
                        //保存到本地
                        String localPath = FavoritesTask.getInstance().saveRemoteUrlToLocalPath(remoteUrlTemp);
                        Log.d(TAG, "onSuccessOnUiThread: 数据库1 localPath：" + localPath);
                        imgEmotionInfo.setLocalPath(localPath);

                    }
                    // Copies the favorite's id onto the cache entry, so the cache holds the same
                    // id that the long-click delete later passes to removeEmotion.
                    imgEmotionInfo.setEmotionId(emotionId);
                    imgList.add(imgEmotionInfo);
                }
                //更新数据库
                if (isReWriteDB) {
                    // The whole fetched list is passed to the save call, not only the entries that
                    // changed.
                    FavoritesTask.getInstance().saveFavoriteEmotionListToDb(favoritesEmotionInfos);
                }
                //初始化本地图片缓存数据
                AndroidCollectionImgEmotionController.init(BaseApplication.getContext(), imgList);
                if (imgEmotionTab != null) {
                    imgEmotionTab.refreshEmotionTab();
                }

            }
        };
        FavoritesTask.getInstance().getFavoriteEmotionList(callback);
    }

    //群公告信息监听
    private void initGroupNotice() {
        layoutGroupNotice.setOnClickListener(new NoDoubleClickListener() {

            @Override
            public void onNoDoubleClick(View v) {
                Intent intent = new Intent(getActivity(), GroupNoticeActivity.class);
                // The target id is passed as the group id. The click listener is set for every
                // conversation type; banner visibility is decided in setGroupNotice and the group
                // notice handlers.
                intent.putExtra(CommonConstant.ContactConst.GROUP_ID, mTargetId);
                startActivity(intent);
            }
        });
    }

    // 多选消息的更多操作
    private void initMoreClickAction() {
        // Only group and private chats rebuild the list; other types leave the global list as it
        // is. Clearing first stops repeated calls from onViewCreated and onResume from adding
        // duplicates. Indexes run 0 to 5 when the task tab is enabled. Without it the to-task
        // action is left out, and favorite, save file and delete move down to 2, 3 and 4.
        if (mConversationType == Conversation.ConversationType.GROUP || mConversationType == Conversation.ConversationType.PRIVATE) {
            RongConfigCenter.conversationConfig().getMoreClickActions().clear();
            //逐条转发
            RongConfigCenter.conversationConfig().addMoreClickAction(0, new MultiSelForwardStepClickActions());
            //合并转发
            RongConfigCenter.conversationConfig().addMoreClickAction(1, new MultiSelForwardCombineClickActions());

            if (UniformAuth.getInstance().hasTabTask()) {
                //转成任务
                RongConfigCenter.conversationConfig().addMoreClickAction(2, new MultiSelTransToTaskClickActions());
                //收藏
                RongConfigCenter.conversationConfig().addMoreClickAction(3, new MultiSelFavClickActions());
                //转存文件
                RongConfigCenter.conversationConfig().addMoreClickAction(4, new MultiSelSaveFileClickActions());
                //删除消息
                RongConfigCenter.conversationConfig().addMoreClickAction(5, new MultiSelDelMessageClickActions());
            } else {
                //收藏
                RongConfigCenter.conversationConfig().addMoreClickAction(2, new MultiSelFavClickActions());
                //转存文件
                RongConfigCenter.conversationConfig().addMoreClickAction(3, new MultiSelSaveFileClickActions());
                //删除消息
                RongConfigCenter.conversationConfig().addMoreClickAction(4, new MultiSelDelMessageClickActions());
            }
        }
    }

    /**
     * Assigned in onViewCreated before subscribeUi; the app buttons and notifyUI call it, so it
     * must be set before any app entry data arrives.
     */
    private AppNotificationTaskViewModel mAppNotificationTaskViewModel;

    /**
     * Private chats get a white background and a row of app entry buttons above the extension,
     * driven by LiveData. Group chats get only the white background, and other types are left
     * unchanged.
     */
    private void subscribeUi() {
        //根据会话类型设置不同的布局
        Log.d(TAG, "subscribeUi: " + mConversationType.getName());
        if (mConversationType == Conversation.ConversationType.PRIVATE) {
            conversationFragmentRoot.setBackgroundColor(Color.WHITE);
            // Observing with the view lifecycle owner stops updates when the view is destroyed,
            // and a re-created view registers a fresh observer.
            mAppNotificationTaskViewModel.getAppEntryPermissionLiveData()
                    .observe(getViewLifecycleOwner(), appEntryPermission -> {
                        if (appEntryPermission != null) {
                            // Each non-null emission replaces the previous row, so an empty app
                            // list clears it; a null emission leaves the old buttons in place.
                            rcAppLayout.removeAllViews();
                            List<AppEntryPermission.AppEntry> appEntryList = appEntryPermission.getApps();
                            if (appEntryList != null && appEntryList.size() > 0) {
                                LinearLayout ll = new LinearLayout(getActivity());
                                ll.removeAllViews();
                                ll.setOrientation(LinearLayout.HORIZONTAL);
                                // One params object is shared by every button: 10 dp left, top and
                                // bottom margins and no right margin.
                                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                layoutParams.leftMargin = DensityUtils.dp2px(10);
                                layoutParams.bottomMargin = DensityUtils.dp2px(10);
                                layoutParams.topMargin = DensityUtils.dp2px(10);
                                for (AppEntryPermission.AppEntry appEntry : appEntryList) {
                                    ll.addView(newAppButton(mTargetId, appEntryPermission.getUserName(), appEntry),
                                            layoutParams);
                                    // Each entry also reports its read state to the view model:
                                    // UNREAD when its update sign is set, READED otherwise.
                                    notifyUI(mTargetId, appEntry);
                                }
                                rcAppLayout.addView(ll);
                                // addView without params gives the row RelativeLayout params from
                                // rcAppLayout; they are then widened to full width and anchored
                                // above the extension bar.
                                RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) ll.getLayoutParams();
                                param.width = RelativeLayout.LayoutParams.MATCH_PARENT;
                                param.addRule(RelativeLayout.ABOVE, io.rong.imkit.R.id.rc_extension);
                                ll.setLayoutParams(param);
                            }
                        }
                    });
            // The request is made only with the chat:appentry permission; without it this method
            // never asks for app entries.
            if (CommonCacheUtil.getInstance().hasPermission("chat:appentry")) {//应用入口权限
                mAppNotificationTaskViewModel.getAppEntryPermission(mTargetId);
            }
        } else if (mConversationType == Conversation.ConversationType.GROUP) {
            conversationFragmentRoot.setBackgroundColor(Color.WHITE);
        }

    }

    //添加快捷入口
    public void addQuickEntrance(List<QuickEntranceInfo> quickEntrances) {
        // A null or empty list leaves the row untouched. A list in which no entry has a title
        // clears the row and adds no strip.
        if (quickEntrances != null && quickEntrances.size() > 0) {
            rcAppLayout.removeAllViews();

            // The scroll view is added first so that it gets RelativeLayout params, which are
            // adjusted further down once the strip has buttons.
            HorizontalScrollView mScrollView = new HorizontalScrollView(getActivity());
            mScrollView.setHorizontalScrollBarEnabled(false);
            //将其放入到布局中
            rcAppLayout.addView(mScrollView);

            LinearLayout ll = new LinearLayout(getActivity());
            ll.setOrientation(LinearLayout.HORIZONTAL);

            LinearLayout.LayoutParams layoutParams = getLayoutParams();
            for (int i = 0; i < quickEntrances.size(); i++) {
                QuickEntranceInfo quickEntranceInfo = quickEntrances.get(i);
                Log.d(TAG, "addQuickEntrance: " + quickEntranceInfo.toString());
                if (quickEntranceInfo != null && !TextUtils.isEmpty(quickEntranceInfo.getTitle())) {
                    View buttonView = newQuickEntranceButton(mTargetId, quickEntranceInfo);
                    // Only the last position gets its own params with a 10 dp right margin; for
                    // three entries, the third button ends 10 dp from the strip's end. If the last
                    // entry has no title, no button gets that margin.
                    if (i == quickEntrances.size() - 1) {
                        LinearLayout.LayoutParams endLayoutParams = getLayoutParams();
                        endLayoutParams.rightMargin = DensityUtils.dp2px(10);
                        ll.addView(buttonView, endLayoutParams);
                    } else {
                        layoutParams.rightMargin = 0;
                        ll.addView(buttonView, layoutParams);
                    }
                }
            }

            if (ll.getChildCount() > 0) {
                RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) mScrollView.getLayoutParams();
                param.width = RelativeLayout.LayoutParams.MATCH_PARENT;
                param.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
                mScrollView.setLayoutParams(param);

                mScrollView.addView(ll);

                // HorizontalScrollView is a FrameLayout, so its child gets FrameLayout params; the
                // strip is then set to full width.
                FrameLayout.LayoutParams layoutParams1 = (FrameLayout.LayoutParams) ll.getLayoutParams();
                layoutParams1.width = FrameLayout.LayoutParams.MATCH_PARENT;
                ll.setLayoutParams(layoutParams1);
            } else {
                rcAppLayout.removeAllViews();
            }
        }
    }

    /**
     * Returns a new object on each call, so the right margin given to the last button does not
     * leak into the shared params: wrap content, 10 dp left, 5 dp top and bottom.
     */
    private LinearLayout.LayoutParams getLayoutParams() {
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.leftMargin = DensityUtils.dp2px(10);
        layoutParams.bottomMargin = DensityUtils.dp2px(5);
        layoutParams.topMargin = DensityUtils.dp2px(5);
        return layoutParams;
    }

    /**
     * Passes the list on only when both the extension and its input panel exist; otherwise the
     * call does nothing.
     */
    public void setSupportMessageTypes(List<String> messageType) {
        if (mRongExtension != null) {
            if (mRongExtension.getInputPanel() != null) {
                mRongExtension.getInputPanel().setMessageTypes(messageType);
            }
        }
    }

    /**
     * Called from the background executor in loadEmojiFromDb. The controller is built and bound
     * there, and only addTab is posted to the UI thread. A click sends an EmotionMessage built
     * from the clicked item's stored fields after recording a radar event.
     */
    private void initList(int themeId, List<InnerEmotionInfo> innerEmotionInfoList, InnerEmotionTab innerEmotionTab) {
        InnerEmotionController innerEmotionController = new InnerEmotionController();
        innerEmotionController.init(BaseApplication.getContext(), innerEmotionInfoList);
        innerEmotionTab.bindController(innerEmotionController, themeId);
        innerEmotionTab.setOnItemClickListener(new IInnerEmotionTabItemClickListener() {
            @Override
            public void onEmotionClick(int itemPosition) {
                // The captured list is the one loaded for this theme, so itemPosition indexes into
                // it directly.
                if (innerEmotionInfoList == null || innerEmotionInfoList.isEmpty()) {
                    return;
                }

                InnerEmotionInfo innerEmotionInfo = innerEmotionInfoList.get(itemPosition);
                if (innerEmotionInfo == null) {
                    return;
                }
                // Declared inside the listener, this themeId shadows the initList parameter, so
                // the message carries the theme stored on the clicked item.
                int themeId = innerEmotionInfo.getThemeId();
                int emotionId = innerEmotionInfo.getEmotionId();
                String emotionName = innerEmotionInfo.getEmotionName();
                String emotionIconUrl = innerEmotionInfo.getEmotionIconUrl();
                int emotionIconWidth = innerEmotionInfo.getEmotionIconWidth();
                int emotionIconHeight = innerEmotionInfo.getEmotionIconHeight();
                String emotionFileType = innerEmotionInfo.getEmotionFileType();
                String emotionKeywords = innerEmotionInfo.getEmotionKeywords();

                RadarUtils.getInstance().onInnerEmotionEvent("click_send_inner_emotion", themeId, emotionId, emotionName);
                EmotionMessage emotionMessage = EmotionMessage.obtain(emotionId,
                        themeId,
                        emotionName,
                        emotionIconUrl,
                        emotionIconWidth,
                        emotionIconHeight,
                        emotionFileType,
                        emotionKeywords);
                // The same localized sticker string is passed for both push text arguments, and no
                // result callback is given.
                String pushContent = getString(R.string.rc_message_content_sticker);
                IMTask.IMKitApi.sendMessage(mConversationType, mTargetId, emotionMessage, pushContent, pushContent, null);
            }

            @Override
            public void onEmotionLongClick(View itemView, int itemPosition) {

            }

            @Override
            public void onDeleteClick() {

            }
        });

        ThreadManager.getInstance().runOnUIThread(new Runnable() {
            @Override
            public void run() {
                if (mRongExtension != null) {
                    // Each theme gets its own tab tag; theme 7 becomes "InnerEmotionTab7". The
                    // null check on the extension happens when the runnable runs, not when it is
                    // posted.
                    mRongExtension.addTab(innerEmotionTab, "InnerEmotionTab" + themeId);
                }
            }
        });
    }

    /**
     * Reads themes and their emotions on AsyncTask's process-wide serial executor, so the database
     * reads stay off the UI thread and run one task at a time with other work on that executor. A
     * null or empty theme list adds no tabs.
     */
    private void loadEmojiFromDb() {
        AsyncTask.SERIAL_EXECUTOR.execute(new Runnable() {

            @Override
            public void run() {
                //获取所有自定义的表情信息
                List<EmotionThemeDataListInfo.EmotionThemeInfo> emotionThemeInfoList = FavoritesTask.getInstance().getEmotionThemeListFromDB();
                if (emotionThemeInfoList == null || emotionThemeInfoList.isEmpty()) {
                    return;
                }

                //遍历自定义的表情信息，获取每个主题的信息
                for (EmotionThemeDataListInfo.EmotionThemeInfo emotionThemeInfo : emotionThemeInfoList) {
                    // One new tab per theme, carrying the theme's icon URL; the theme's emotions
                    // are read by theme id before initList binds them.
                    InnerEmotionTab innerEmotionTab = new InnerEmotionTab();
                    int themeId = emotionThemeInfo.getThemeId();
                    innerEmotionTab.setTabIconUrl(emotionThemeInfo.getThemeIconUrl());
                    List<InnerEmotionInfo> innerEmotionInfoList = FavoritesTask.getInstance().getEmotionListByThemeIdFromDB(themeId);
                    initList(themeId, innerEmotionInfoList, innerEmotionTab);
                }
            }
        });
    }

    /**
     * Reuses the app notification layout as a text button with a grey background, 14 dp text, no
     * reminder dot, and 8 dp horizontal and 4 dp vertical padding. It is inflated with a null
     * parent, so the caller's LayoutParams decide its size.
     */
    @SuppressLint("RestrictedApi")
    private View newQuickEntranceButton(String uid, final QuickEntranceInfo info) {
        View buttonView = getLayoutInflater().inflate(R.layout.layout_app_notification, null);
        ConstraintLayout lyApp = buttonView.findViewById(R.id.lly_app);
        TextView tvApp = buttonView.findViewById(R.id.tv_sign_app);
        ImageView imApp = buttonView.findViewById(R.id.iv_remind_app);

        lyApp.setBackgroundResource(R.drawable.qf_bg_app_notification_button_f0f0f0);
        final String title = info.getTitle();
        tvApp.setText(title);
        tvApp.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        imApp.setVisibility(View.GONE);
        int paddingValue1 = ScreenUtils.dip2px(tvApp.getContext(), 4);
        int paddingValue2 = ScreenUtils.dip2px(tvApp.getContext(), 8);
        lyApp.setPadding(paddingValue2, paddingValue1, paddingValue2, paddingValue1);

        buttonView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Type 1 puts the template into the input and moves the cursor to its end, so
                // "Hello" leaves it at 5. Type 2 opens the link in the web screen. Type 3
                // collapses the extension and shows the link in a bottom menu dialog. Other types
                // and empty text or links only record the radar event, except type 3 with no link,
                // which returns before it.
                int type = info.getType();
                if (type == 1) {
                    //text template
                    String content = info.getContent();
                    if (!TextUtils.isEmpty(content)) {
                        EditText inputEditText = getInputEditText();
                        if(inputEditText!=null){
                            inputEditText.setText(content);
                            inputEditText.setSelection(content.length());
                            inputEditText.requestFocus();
                        }
                    }

                } else if (type == 2) {
                    //web link
                    String link = info.getLink();
                    if (!TextUtils.isEmpty(link)) {
                        RouteUtils.routeToWebActivity(getContext(), link);
                    }

                } else if (type == 3) {
                    //web menu
                    String link = info.getLink();
                    if (TextUtils.isEmpty(link)) {
                        return;
                    }
                    if (mRongExtension != null) {
                        mRongExtension.collapseExtension();
                    }
                    BottomDaFuMenuDialogFragment.newInstance(link).show(getChildFragmentManager(), "BottomDaFuMenuDialogFragment");

                }
                // 雷达统计-工作通知-快捷入口
                String domainAccount = CacheManager.getInstance().getCacheGetWayDomainAccount()
                        + "_" + CacheManager.getInstance().getCacheGetWayAccountName();
                // The account key joins the domain account and the account name with an
                // underscore.
                RadarUtils.getInstance().onEventVersion2("click_work_notice_da_fu_quick_entrance",
                        domainAccount, title);
            }
        });
        return buttonView;
    }

    /**
     * Shows the app name and a reminder dot when the update sign is set. The button is clickable
     * only when the entry has at least one action, and a click uses the Android link of the first
     * action only.
     */
    @SuppressLint("RestrictedApi")
    private View newAppButton(final String uid, final String userName,
                              final AppEntryPermission.AppEntry appEntry) {
        View buttonView = getLayoutInflater().inflate(R.layout.layout_app_notification, null);
        TextView tvApp = buttonView.findViewById(R.id.tv_sign_app);
        ImageView imApp = buttonView.findViewById(R.id.iv_remind_app);

        final String name = appEntry.getAppName();
        final String appSign = appEntry.getAppSign();
        tvApp.setText(name);
        imApp.setVisibility(appEntry.isUpdateSign() ? View.VISIBLE : View.GONE);
        final List<AppEntryPermission.AppEntryAction> actions = appEntry.getAction();
        if (actions != null && actions.size() > 0) {
            buttonView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppEntryPermission.AppEntryAction action = actions.get(0);
                    String link = action.getAndroidLink();
                    mAppNotificationTaskViewModel.onLinkClick(uid, userName, appSign, link);
                }
            });
        }
        return buttonView;
    }

    //通知应用入口的通知状态更新
    private void notifyUI(String uid, AppEntryPermission.AppEntry appEntry) {
        // Sends the app name, sign and derived status for this target to the view model;
        // subscribeUi calls it once for each entry it renders.
        String name = appEntry.getAppName();
        String appSign = appEntry.getAppSign();
        AppNotificationStatus status = appEntry.isUpdateSign() ? AppNotificationStatus.UNREAD : AppNotificationStatus.READED;
        mAppNotificationTaskViewModel.notifyAppNotificationStatusUpdate(uid, appSign, name, status);

    }

    //刷新emoji
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(RouterEvent.RefreshEmotionTabEvent event) {
        // Refreshes only the favorite image tab; theme sticker tabs are not rebuilt by this event.
        if (!isAdded()) {
            return;
        }
        if (imgEmotionTab != null) {
            imgEmotionTab.refreshEmotionTab();
        }
    }


    //消息定位
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(RouterEvent.FocusToMessageEvent event) {
        if (!isAdded()) {
            return;
        }
        // The message is located by its sent time, not by id, so focusToMessage receives the
        // timestamp of the event's message.
        Message message = event.message;
        long timeStamp = message.getSentTime();
        focusToMessage(timeStamp);
    }

    /**
     * For the MeetingInvitationReceipt sign, the event's uid is used as a message UID and only
     * that row of the list is redrawn.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(RouterEvent.AppUpdateNoticeEvent event) {
        if (!isAdded()) {
            return;
        }
        AppNotificationInfo info = event.appNotificationInfo;
        String appSign = info.getAppSign();
        String uid = info.getUid();
        if (TextUtils.equals(appSign, "okr") || TextUtils.equals(appSign, "weekly")) {
            if (TextUtils.equals(uid, mTargetId)) {
                if (mUserType != null && mUserType == UserType.ROBOT && mConversationType == Conversation.ConversationType.PRIVATE) {

                } else if (mUserType == null && (mConversationType == Conversation.ConversationType.PRIVATE)) {

                }
            }
        } else if (TextUtils.equals(appSign, "MeetingInvitationReceipt")) {
            int position = mMessageViewModel.findPositionByMessageUid(uid);
            mAdapter.notifyItemChanged(position);
        }
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(RouterEvent.AppRequestEvent event) {
        if (!isAdded()) {
            return;
        }
        event.getMessageUID();


    }

    /**
     * Redraws the single row whose message UID matches the receipt and leaves the rest of the list
     * as it is.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(RouterEvent.AppReceiptEvent event) {
        if (!isAdded()) {
            return;
        }
        String messageUid = event.appReceiptInfo.getMessageUid();
        int position = mMessageViewModel.findPositionByMessageUid(messageUid);
        mAdapter.notifyItemChanged(position);
    }


    /**
     * 群公告发布更新
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(RouterEvent.GroupNoticePublishEvent event) {
        // Acts only for the group this chat shows. The stored GroupNotice notification for that
        // group is fetched and passed with the notice so setGroupNotice can decide whether the
        // banner shows.
        if (!isAdded()) {
            return;
        }
        String groupId = event.getGroupId();
        if (mConversationType == Conversation.ConversationType.GROUP && TextUtils.equals(groupId, mTargetId)) {
            GroupNoticeInfo groupNoticeInfo = event.getGroupNoticeInfo();
            AppNotificationInfo appNotificationInfo = AppNotificationTask.getInstance().getAppNotificationInfoFromDB(groupId, "GroupNotice");
            setGroupNotice(appNotificationInfo, groupNoticeInfo);
        }
    }

    /**
     * Read and delete events for this group both hide the banner; the notice text is left as it
     * was.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(RouterEvent.GroupNoticeReadedEvent event) {
        if (!isAdded()) {
            return;
        }
        String groupId = event.getGroupId();
        if (mConversationType == Conversation.ConversationType.GROUP && TextUtils.equals(groupId, mTargetId)) {
            if (layoutGroupNotice != null) {
                layoutGroupNotice.setVisibility(View.GONE);
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(RouterEvent.GroupNoticeDeleteEvent event) {
        if (!isAdded()) {
            return;
        }
        String groupId = event.getGroupId();
        if (mConversationType == Conversation.ConversationType.GROUP && TextUtils.equals(groupId, mTargetId)) {
            if (layoutGroupNotice != null) {
                layoutGroupNotice.setVisibility(View.GONE);
            }
        }
    }


    /**
     * Sets the banner text, then picks visibility from the topping strategy: NO_SET hides it,
     * ALWAYS shows it, and DEAD_LINE shows it until the deadline passes. With no ext or another
     * strategy, the stored notification decides, as traced below. A null notice, or a fragment
     * that is not added, changes nothing.
     */
    public void setGroupNotice(AppNotificationInfo appNotificationInfo, GroupNoticeInfo groupNoticeInfo) {
        if (!isAdded()) {
            return;
        }
        if (groupNoticeInfo == null) {
            return;
        }
        if (tvGroupNotice != null) {
            tvGroupNotice.setText(groupNoticeInfo.getContent());
        }

        if (groupNoticeInfo.getExt() != null && groupNoticeInfo.getExt().toppingStrategy == GroupNoticeInfo.GroupNoticetoppingStrategy.NO_SET.value) {
            if (layoutGroupNotice != null) {
                layoutGroupNotice.setVisibility(View.GONE);
            }
        } else if (groupNoticeInfo.getExt() != null && groupNoticeInfo.getExt().toppingStrategy == GroupNoticeInfo.GroupNoticetoppingStrategy.ALWAYS.value) {
            if (layoutGroupNotice != null) {
                layoutGroupNotice.setVisibility(View.VISIBLE);
            }
        } else if (groupNoticeInfo.getExt() != null && groupNoticeInfo.getExt().toppingStrategy == GroupNoticeInfo.GroupNoticetoppingStrategy.DEAD_LINE.value) {
            // Example: with a deadline of 1,000,000 ms, the banner shows at 999,000 and hides at
            // 1,000,001; at exactly 1,000,000 it still shows, since only a later time hides it.
            long deadline = groupNoticeInfo.getExt().deadline;
            if (System.currentTimeMillis() > deadline) {
                if (layoutGroupNotice != null) {
                    layoutGroupNotice.setVisibility(View.GONE);
                }
            } else {
                if (layoutGroupNotice != null) {
                    layoutGroupNotice.setVisibility(View.VISIBLE);
                }
            }
        } else {
            // With no stored notification the banner shows. Otherwise it shows only for a newer
            // notice: createTime 5000 after sentTime 4000 shows it, while createTime 3000 leaves
            // visibility unchanged.
            if (appNotificationInfo == null) {
                if (layoutGroupNotice != null) {
                    layoutGroupNotice.setVisibility(View.VISIBLE);
                }

            } else if (groupNoticeInfo.getCreateTime() > appNotificationInfo.getSentTime()) {
                if (layoutGroupNotice != null) {
                    layoutGroupNotice.setVisibility(View.VISIBLE);
                }
            }
        }

    }

    /**
     * Stores the placeholder content as an outgoing message in SENDING state. On success the local
     * id is mapped to the stored id and the list scrolls to the end. On error nothing is mapped,
     * so deleteUrlImageTextMessagePlaceHolder later finds nothing to delete for that id.
     */
    public void addUrlImageTextMessagePlaceHolder(UiMessage uiMessage) {
        IMTask.IMKitApi.insertOutgoingMessage(
                mConversationType,
                mTargetId,
                Message.SentStatus.SENDING,
                uiMessage.getContent(),
                new RongIMClient.ResultCallback<Message>() {
                    @Override
                    public void onSuccess(Message message) {
                        // uiMessage.getMessageId() is the negative id set in
                        // getUrlImageTextMessagePlaceHolder; for example, -4 might map to stored
                        // id 1203.
                        placeHolderMessageIdMap.put(uiMessage.getMessageId(), message.getMessageId());
                        mMessageViewModel.executePageEvent(new ScrollToEndEvent());
                    }

                    @Override
                    public void onError(RongIMClient.ErrorCode e) {

                    }
                });
    }

    /**
     * Deletes only the one stored message mapped to this local id; an id with no mapping is
     * ignored.
     */
    public void deleteUrlImageTextMessagePlaceHolder(int messageId) {
        if (placeHolderMessageIdMap.containsKey(messageId)) {
            int[] messageIds = {placeHolderMessageIdMap.get(messageId).intValue()};
            IMTask.IMKitApi.deleteMessages(mConversationType, mTargetId, messageIds, null);
        }
    }

    //url图文混排占位消息
    public boolean getUrlImageTextMessagePlaceHolder(Message message, String targetId, Conversation.ConversationType conversationType, String content) {
        // Only text with exactly one URL is handled; zero or several URLs return false and the
        // normal send goes ahead. A URL matching isMoxueyuanUrl gets no placeholder: a type 2
        // event is posted at once. Any other URL gets a placeholder and a parse request.
        List<String> listUrls = OgUrlParserUtils.getUrl(content);
        if (listUrls.isEmpty()) {
            return false;
        }
        if (listUrls.size() != 1) {
            return false;
        }
        String url = listUrls.get(0);
        if (OgUrlParserUtils.isMoxueyuanUrl(url)) {
            EventBus.getDefault().post(new RouterEvent.UrlImageTextMessageNoMessageIdEvent(2, url, content, true));
            return true;
        }
        // The placeholder content uses the URL for both of its fields.
        Message placeHolderMessage = Message.obtain(targetId, conversationType, OGUrlParserPlaceHolderContentMessage.obtain(url, url));
        // Each placeholder takes the next negative local id, for example -1, then -2, so ids never
        // repeat. A negative id marks the message as a local placeholder.
        int messageId = placeHolderMessageIdSeed.decrementAndGet();
        // The seed is static, so ids stay distinct across every ChatFragment in the process. The
        // same value becomes the UId string, so -3 gives "-3".
        placeHolderMessage.setMessageId(messageId);
        placeHolderMessage.setMessageDirection(Message.MessageDirection.SEND);
        placeHolderMessage.setUId(messageId + "");
        UiMessage uiMessage = UiMessage.obtain(placeHolderMessage);
        // Gives the placeholder the SEND direction and the current user as sender, so it is
        // treated as the user's own outgoing message.
        uiMessage.setSenderUserId(IMTask.IMKitApi.getCurrentUserId());
        //添加URL图文混排链接解析占位消息
        addUrlImageTextMessagePlaceHolder(uiMessage);
        //请求解析接口
        UserTask.getInstance().requestOgUrlAnalysize(url, content, messageId);
        // The parse request carries the same negative id, and OgUrlParserEvent brings it back
        // through info.getMessageId() so the matching placeholder can be deleted.
        return true;
    }


    /**
     * Sends directly, with no placeholder, and drops failed events. Type 2 sends a link card with
     * a fixed title, description and icon; any other type, such as 3 from a failed parse, sends
     * the input text as a text message. The same localized URL text goes with either message.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(RouterEvent.UrlImageTextMessageNoMessageIdEvent event) {
        if (!isAdded()) {
            return;
        }
        if (!event.isSuccess()) {
            return;
        }
        int type = event.getType();
        String inputParseUrl = event.getInputText();
        String content = getResources().getString(io.rong.imkit.R.string.rc_message_content_url_text, event.getFormatUrl());
        if (type == 2) {
            String title = getString(R.string.rce_og_url_moxueyuan_title);
            String description = getString(R.string.rce_og_url_moxueyuan_content);
            String comment = "https://p0.ssl.qhimg.com/t015f59ce3a9f1e3fa4.png";
            OGUrlParserContentMessage ogUrlParserContentMessage = OgUrlParserUtils.getAtOGUrlParserContentMessage(title, description, comment, event.getFormatUrl(), inputParseUrl, "", "", "");
            OgUrlParserUtils.sendMessage(mTargetId, mConversationType, content, ogUrlParserContentMessage);
            return;
        }
        TextMessage textMessage = OgUrlParserUtils.getAtTextMessage(inputParseUrl);
        OgUrlParserUtils.sendMessage(mTargetId, mConversationType, content, textMessage);

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(RouterEvent.OgUrlParserEvent event) {
        Runnable runnable = () -> {
            boolean isShimo = event.isShimo;
            if (event.isSuccess) {
                OgUrlParserInfo info = event.ogUrlParserInfo;
                deleteUrlImageTextMessagePlaceHolder(info.getMessageId());
                OgUrlParserUtils.sendOgParseUrlMessage(mTargetId, mConversationType, isShimo, info);
            } else {
                OgUrlParserInfo info = event.ogUrlParserInfo;
                deleteUrlImageTextMessagePlaceHolder(info.getMessageId());
                if (isShimo) {
                    OgUrlParserUtils.sendOgParseUrlMessage(mTargetId, mConversationType, true, info);
                } else {
                    EventBus.getDefault().post(new RouterEvent.UrlImageTextMessageNoMessageIdEvent(3, info.getInputParseUrl(), info.getInputText(), true));
                }
            }
        };
        // Every result waits two seconds on mainHandler, which onDestroyView clears, so a chat
        // closed within that window sends nothing. Success deletes the placeholder and sends the
        // parsed card. Failure also deletes it, then sends the card when isShimo is set, or posts
        // a type 3 event so the plain text is sent.
        mainHandler.postDelayed(runnable, 2000);
    }

    @Override
    protected void onRecyclerViewScrollStateChanged(RecyclerView recyclerView, int newState) {
        super.onRecyclerViewScrollStateChanged(recyclerView, newState);
        this.mNewState = newState;
    }

    @Override
    protected void onRecyclerViewScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onRecyclerViewScrolled(recyclerView, dx, dy);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onPluginClose() {
        super.onPluginClose();
    }

    private boolean isPluginShow = true;

    /**
     * After super shows the plugin panel, a check runs 300 ms later on the extension view and is
     * skipped if the activity is gone or finishing. It leaves isPluginShow unchanged when the soft
     * keyboard is up and the flag is false, and sets it to true in every other case.
     */
    @Override
    protected void onPluginShow() {
        super.onPluginShow();
        if (!isAdded()) {
            return;
        }
        if (mRongExtension == null) {
            return;
        }
        mRongExtension.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (getActivity() == null || getActivity().isFinishing()) {
                    return;
                }
                if (KeyboardUtils.isSoftInputShow(getActivity()) && !isPluginShow) {
                    return;
                }
                isPluginShow = true;
            }
        }, 300);
    }

    /**
     * 反馈语音转文字准确性事件
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(SpeechToTextEvaluateEvent event) {
        // Opens the feedback dialog for the message UID carried by the event.
        String messageUid = event.getMessageUid();
        createSpeechToTextEvaluateDialog(messageUid);
    }

    /**
     * Does nothing when the activity is gone or finishing. Otherwise it closes a dialog still on
     * screen and shows a new one for this message. Cancel submits an empty text, so both buttons
     * submit an evaluation.
     */
    private void createSpeechToTextEvaluateDialog(String messageUid) {
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }

        if (speechToTextEvaluateDialog != null && speechToTextEvaluateDialog.isShowing()) {
            speechToTextEvaluateDialog.dismiss();
        }
        speechToTextEvaluateDialog = new SpeechToTextEvaluateDialog(getActivity());
        speechToTextEvaluateDialog.setOnFeedbackClickedListener(new SpeechToTextEvaluateDialog.OnSpeechToTextClickedListener() {
            @Override
            public void onCancelButtonClicked() {
                String evaluateContent = "";
                commitEvaluateContent(evaluateContent, messageUid);
            }

            @Override
            public void onCommitButtonClicked(String evaluateContent) {
                commitEvaluateContent(evaluateContent, messageUid);
            }
        });
        speechToTextEvaluateDialog.show();
    }

    private void commitEvaluateContent(String evaluateContent, String messageUid) {
        // Uses the localized thank-you string when an activity is attached and a fixed fallback
        // otherwise. The submission has no callback, so its outcome is not reported here.
        ToastUtil.showToast(getActivity() != null ? getActivity().getString(R.string.rce_thank_you_for_your_feedback): "感谢反馈");
        FavoritesTask.getInstance().commitSpeechToTextAccuracyEvaluate(messageUid, "0", evaluateContent, false, null);
    }

    /**
     * Bound to the looper of the thread that creates the fragment. Runnables posted with
     * postDelayed run directly through dispatchMessage and never reach handleMessage.
     */
    private static class MainHandler extends Handler {
        /**
         * Use a WeakReference to ensure the Fragment can be garbage collected
         */
        private final WeakReference<Fragment> mFragment;

        public MainHandler(Fragment superFragment) {
            mFragment = new WeakReference<>(superFragment);
        }

        @Override
        public void handleMessage(@NonNull android.os.Message msg) {
            // get() returns null once the fragment has been collected; the message is then
            // dropped, as it is when the fragment is detached.
            Fragment fragment = mFragment.get();
            if (null != fragment && !fragment.isDetached()) {
                super.handleMessage(msg);
            }
        }
    }
}
