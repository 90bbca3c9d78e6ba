/*
 * Lists the user's private and group conversations and sends content that another app shared into
 * the host activity to the conversation the user picks. Conversations load first; only after a
 * non-empty load does initData parse the host intent, classify the content as image, GIF, text or
 * file, and fill the shared fields (shareType, imgUrl, curFile, oriFileUrl, fileName,
 * textContent). A row click checks storage access, then doShare opens a confirmation dialog whose
 * OK button calls sendShareMessage. The send callbacks dismiss the progress dialog and, on
 * success, post a RouterEvent.FinishEvent and finish the activity. Connection and user-data
 * observers are registered while the list loads and removed in onDestroy.
 */
package cn.rongcloud.rce.kit.share;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.rongcloud.common.util.FileUtil;
import cn.rongcloud.common.util.KeyBoardUtil;
import cn.rongcloud.common.util.PermissionDialogUtil;
import cn.rongcloud.common.util.ToastUtil;
import cn.rongcloud.common.util.UriUtils;
import cn.rongcloud.common.util.log.SLog;
import cn.rongcloud.rce.kit.R;
import cn.rongcloud.utils.GsonUtil;
import cn.rongcloud.web.image.down.PermissionCheckUtil;
import cn.rongcloud.widget.LoadingDialog;
import cn.rongcloud.widget.NoDoubleClickListener;
import cn.rongcloud.widget.SendingProgressDialog;

import com.brivario.teamslib.util.FileUtils;

import io.rong.common.FileInfo;
import io.rong.imkit.RongIM;
import io.rong.imkit.model.GroupInfo;
import io.rong.imkit.model.GroupMemberInfo;
import io.rong.imkit.model.RouterEvent;
import io.rong.imkit.model.StaffInfo;
import io.rong.imkit.model.UserType;
import io.rong.imkit.rcelib.DefaultPortraitGenerate;
import io.rong.imkit.rcelib.FeatureConfigManager;
import io.rong.imkit.rcelib.GroupTask;
import io.rong.imkit.rcelib.IMTask;
import io.rong.imkit.rcelib.utils.PortraitUtils;
import io.rong.imkit.userinfo.cache.UserDataCacheManager;
import io.rong.imkit.userinfo.model.GroupUserInfo;
import io.rong.imlib.IRongCallback;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Group;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.UserInfo;
import io.rong.message.FileMessage;
import io.rong.message.GIFMessage;
import io.rong.message.ImageMessage;
import io.rong.message.TextMessage;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

/**
 * Implements UserDataObserver so that cached user and group changes update matching rows;
 * registration happens in initIMConversationListView and removal in onDestroy.
 */
public class ShareListFragment extends Fragment implements UserDataCacheManager.UserDataObserver {
    private static final String TAG = "ShareListFragment";
    /**
     * Kept in a field so onDestroy can unregister the same instance that initListener added.
     */
    private IMTask.ConnectStateObserver connectStateObserver;
    private LinearLayout noResultLayout;
    private LoadingDialog loadingDialog;
    private ShareAdapter adapter;
    /**
     * The adapter is built over this list, but each successful load replaces the reference with
     * the SDK's result list and hands that to adapter.refresh; the click handler and observers
     * then index into the replaced list.
     */
    private List<Conversation> conversationList = Collections.synchronizedList(new ArrayList<>());
    private Uri imgUrl;
    private String fileName;
    private long fileSize;
    /**
     * The local file for FILE shares; null when the shared Uri could not be resolved, and replaced
     * by a cache copy in sendShareMessage when its name contains Chinese characters.
     */
    private File curFile;
    /**
     * Kept because the Chinese-name copy in sendShareMessage is read again from this content Uri
     * rather than from curFile.
     */
    private Uri oriFileUrl;//文件uri(content://)记住当前文件的原始地址
    private String textContent;
    private String targetId;
    private String targetName;
    /**
     * Holds one of the ShareType codes 1 to 4 once initData has classified the intent; while it is
     * still 0, doShare matches no branch and a click shows nothing.
     */
    private int shareType;
    private Conversation.ConversationType conversationType;
    /**
     * Set from ContentResolver.getType on the shared Uri; it decides between GIF, IMG and FILE and
     * later picks the file icon.
     */
    private String mimeType;
    /**
     * Each constant is a comma-joined list checked with String.contains(mimeType), so a match is a
     * substring match: "video/mp4" is found inside VIDEO_TYPE, and "application/vnd.ms-excel"
     * inside EXCEL_TYPE.
     */
    private static final String PPT_TYPE = "application/vnd.ms-powerpoint,application/vnd.openxmlformats-officedocument.presentationml.presentation";
    private static final String APK_TYPE = "application/vnd.android.package-archive";
    private static final String EXCEL_TYPE = "application/vnd.ms-excel,application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
    private static final String WORD_TYPE = "application/msword,application/vnd.openxmlformats-officedocument.wordprocessingml.document";
    private static final String PDF_TYPE = "application/pdf";
    private static final String IMAGE_TYPE = "image/jpeg,image/png";
    private static final String VIDEO_TYPE = "video/mp4,video/x-msvideo,video/x-msvideo,application/vnd.rn-realmedia-vbr";
    private static final String AUDIO_TYPE = "audio/mpeg";
    private static final String GIF_TYPE = "image/gif";

    /**
     * Created once in onCreateView and reused for every send; the send callbacks push progress
     * into it and dismiss it.
     */
    private SendingProgressDialog sendingProgressDialog;


    /**
     * The target of the most recent click, stored before the permission check so
     * handleActivityResult can rerun doShare for the same conversation.
     */
    private Conversation.ConversationType mConversationType;
    private String mTargetId;
    private String mTargetName;


    /**
     * Refreshes every row whose target id equals the updated user's id; setUserInfo ignores a null
     * title source, but refreshItem still runs.
     */
    public void onUserUpdate(UserInfo userInfo) {
        for (Conversation data : conversationList) {
            if (TextUtils.equals(userInfo.getUserId(), data.getTargetId())) {
                setUserInfo(data, userInfo);
                adapter.refreshItem(data);
            }
        }
    }

    @Override
    public void onGroupUpdate(Group group) {
        // Same matching as onUserUpdate, keyed on the group id; setGroupInfo does nothing when the
        // group is null.
        for (Conversation data : conversationList) {
            if (TextUtils.equals(group.getId(), data.getTargetId())) {
                setGroupInfo(data, group);
                adapter.refreshItem(data);
            }
        }
    }

    /**
     * Only user and group updates change row titles and portraits, so the remaining observer
     * callbacks are left empty.
     */
    @Override
    public void onGroupInfoUpdate(GroupInfo groupInfo) {

    }

    @Override
    public void onGroupMemberInfoUpdate(GroupMemberInfo groupInfo) {

    }

    @Override
    public void onGroupUserInfoUpdate(GroupUserInfo groupInfo) {

    }

    @Override
    public void onStaffUpdate(StaffInfo staffInfo) {

    }

    /**
     * The int codes are what the shareType field stores; doShare and sendShareMessage compare
     * against them rather than against enum values.
     */
    private enum ShareType{
        IMG(1), TEXT(2), GIF(3), FILE(4);
        private int shareType;
        ShareType(int shareType){
            this.shareType = shareType;
        }
        public int getShareType(){
            return shareType;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.rce_fragment_conversation_list_extension, container, false);
        noResultLayout = view.findViewById(R.id.rc_conversation_list_empty_layout);
        loadingDialog = LoadingDialog.create(getActivity());
        // Stays up until the conversation query succeeds or fails; initData shows it again while
        // the intent is parsed.
        loadingDialog.show();
        sendingProgressDialog = SendingProgressDialog.newInstance(getActivity(), getString(R.string.qf_txt_sending));
        RecyclerView shareRecycler = view.findViewById(R.id.rce_share_rv);
        // The adapter receives the initial empty list; rows appear only after the first successful
        // conversation load.
        adapter = new ShareAdapter(conversationList, getActivity());
        shareRecycler.setLayoutManager(new LinearLayoutManager(getActivity()));
        shareRecycler.setAdapter(adapter);
        shareRecycler.setItemAnimator(new DefaultItemAnimator());
        // Starts the first load immediately; the observer added by initListener reloads the list,
        // and reruns initData, each time the IM connection reports CONNECTED.
        initIMConversationListView();
        initListener();
        adapter.setOnItemClickListener(new ShareAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // The key is the row position as a string, so a rapid second tap on the same row
                // is ignored.
                if (KeyBoardUtil.isFastDoubleClick(position + "")) {
                    return;
                }
                Conversation data = conversationList.get(position);
                targetId = data.getTargetId();
                conversationType = data.getConversationType();
                // The file-transfer robot gets the localized label; other targets try the cached
                // staff name, then the group stored in the local database. If neither is found,
                // targetName keeps whatever an earlier click left, null at first.
                if (TextUtils.equals(targetId, FeatureConfigManager.getInstance().getFileTransferRobotId())) {
                    targetName = getString(R.string.comm_file_transfer);
                } else {
                    StaffInfo staffInfo = UserDataCacheManager.getInstance().getStaffInfo(targetId);
                    if (staffInfo != null) {
                        targetName = staffInfo.getName();
                    } else {
                        GroupInfo groupInfo = GroupTask.getInstance().getGroupInfoFromDbWithMember(targetId, false);
                        if (groupInfo != null) {
                            targetName = groupInfo.getName();
                        }
                    }
                }
                // The click always goes through the permission gate below; the title shown in the
                // dialog is the targetName resolved here.
                onShareListItemClick(conversationType, targetId, targetName);
            }

            @Override
            public void onItemLongClick(View view, int position) {

            }
        });
        return view;
    }

    /**
     * Saves the target into the m-prefixed fields before checking permissions, because a denied
     * check ends here and the share can only resume through handleActivityResult.
     */
    public void onShareListItemClick(Conversation.ConversationType mConversationType, String mTargetId, String mTargetName) {
        Log.d(TAG, "分享onShareListItemClick: ");
        this.mConversationType = mConversationType;
        this.mTargetId = mTargetId;
        this.mTargetName = mTargetName;
        if (isAdded()) {
            // On API 30 and above, sharing needs all-files access through
            // Environment.isExternalStorageManager; below that, both read and write external
            // storage runtime permissions must already be granted.
            if (Build.VERSION.SDK_INT >= 30) {
                if (!Environment.isExternalStorageManager()) {
                    // When access is missing, a dialog and tips are shown and nothing is sent on
                    // this click.
                    PermissionDialogUtil.showManageStorageDialog(getActivity(), null);
                    PermissionDialogUtil.showStorageTips(getActivity());
                } else {
                    doShare(mConversationType, mTargetId, mTargetName);
                }
            } else {
                String[] permissions = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
                boolean readPermission = PermissionCheckUtil.checkPermissions(getActivity(), permissions);
                if (!readPermission) {
                    PermissionDialogUtil.showStorageDialog(getActivity(), null);
                    PermissionDialogUtil.showStorageTips(getActivity());
                } else {
                    doShare(mConversationType, mTargetId, mTargetName);
                }
            }

        }

    }

    /**
     * Dispatches on the type classified by initData; IMG and GIF both open the image dialog but
     * pass different ShareType values, so sendShareMessage builds an ImageMessage or a GIFMessage.
     */
    public void doShare(Conversation.ConversationType mConversationType, String mTargetId, String mTargetName) {
        if (ShareType.IMG.getShareType() == shareType) {
            shareImg(mConversationType, mTargetId, mTargetName, ShareType.IMG);
        }
        if (ShareType.GIF.getShareType() == shareType) {
            shareImg(mConversationType, mTargetId, mTargetName, ShareType.GIF);
        }
        if (ShareType.TEXT.getShareType() == shareType) {
            shareText(mConversationType, mTargetId, mTargetName);
        }
        if (ShareType.FILE.getShareType() == shareType) {
            shareFile(mConversationType, mTargetId, mTargetName);
        }
    }

    /**
     * Parses the host activity's intent; it runs only after a non-empty conversation load, so the
     * shared content is classified once rows exist, and again after each reconnect reload.
     */
    private void initData() {
        if (getActivity() != null) {
            loadingDialog.show();
            String TAG = "ShareListFragment";
            Log.d(TAG, "initData: 请求参数qqq");
            Intent intent = getActivity().getIntent();
            Bundle bundle = intent.getExtras();
            String action = intent.getAction();

            if (Intent.ACTION_SEND.equals(action)) {
                if (bundle != null) {
                    Log.d(TAG, "initData: 请求参数");
                    // EXTRA_STREAM is checked before EXTRA_TEXT, so an intent carrying both is
                    // handled as an image or file share and its text is ignored.
                    if (bundle.containsKey(Intent.EXTRA_STREAM)) {//接收到的是图片或文件
                        Uri uri = bundle.getParcelable(Intent.EXTRA_STREAM);
                        // For FILE shares sendImageAndFile overwrites this with the resolved
                        // file's name; for images it stays as read here and becomes the dialog
                        // caption.
                        fileName = bundle.getString("fileName  ");
                        Log.d(TAG, "nativeShare 文件大小initData: fileName:" + fileName);
                        // Runs synchronously, including any bitmap decode or file copy, before the
                        // loading dialog is dismissed.
                        sendImageAndFile(uri);
                        loadingDialog.dismiss();
                    } else if (bundle.containsKey(Intent.EXTRA_TEXT)) {//接收到的是文本
                        textContent = (String) bundle.get(Intent.EXTRA_TEXT);
                        shareType = ShareType.TEXT.getShareType();
                        loadingDialog.dismiss();
                    }
                }
            }else if(Intent.ACTION_SEND_MULTIPLE.equals(action)){
                if (bundle != null) {
                    //接收到的是多选
                    loadingDialog.dismiss();
                }
            }
        }
    }

    /**
     * 处理分享的图片或者文件
     *
     * @param uri
     */
    private void sendImageAndFile(Uri uri) {
        // Classifies by MIME type: "image/gif" becomes GIF, "image/jpeg" or "image/png" becomes
        // IMG, and anything else, including a null or empty type, becomes FILE.
        if (uri == null || getActivity() == null) {
            return;
        }
        ContentResolver resolver = getActivity().getContentResolver();
        try {
            // getType can throw SecurityException for a Uri this app may not read; in that case
            // shareType keeps its previous value and nothing is prepared.
            mimeType = resolver.getType(uri);
        } catch (SecurityException e) {
            ToastUtil.showToast("无法读取该分享文件，请从系统相册或文件管理重新分享");
            SLog.e("Teams-Log", TAG, "getType SecurityException: " + uri, e);
            return;
        }
        try {
            if (!TextUtils.isEmpty(mimeType) && GIF_TYPE.contains(mimeType)) {
                shareType = ShareType.GIF.getShareType();
                imgUrl = Uri.parse("file://" + FileUtils.saveGifToLocal(getContext(), uri));
            } else if (!TextUtils.isEmpty(mimeType) && IMAGE_TYPE.contains(mimeType)) {
                shareType = ShareType.IMG.getShareType();
                // try-with-resources closes the stream; a failure while closing lands in the
                // IOException handler below and is only logged, after imgUrl may already be set.
                try (InputStream in = resolver.openInputStream(uri)) {
                    // Decodes the full image with default options, then saveBitmapToLocal writes a
                    // local copy that becomes both preview and message source.
                    Bitmap bitmap =  BitmapFactory.decodeStream(in, null,
                            new BitmapFactory.Options());
                    imgUrl = Uri.parse("file://" + FileUtils.saveBitmapToLocal(getContext(), bitmap));
                }
            } else {
                shareType = ShareType.FILE.getShareType();
                try {
                    // Stored before conversion so sendShareMessage can copy from the original Uri
                    // later.
                    oriFileUrl = uri;
                    curFile = UriUtils.uriToFile(getContext(), uri);
                    // With no resolvable file, shareType is already FILE and curFile stays null,
                    // so shareFile returns without opening a dialog.
                    if (curFile == null) {
                        ToastUtil.showToast("无法读取该分享文件，请从系统相册或文件管理重新分享");
                        return;
                    }
                    fileName = curFile.getName();
                    Log.d(TAG,"nativeShare 文件大小sendImageAndFile:fileName： "+fileName+" curFile:"+curFile.getPath());
                } catch (Exception e) {
                    ToastUtil.showToast("无法读取该分享文件，请从系统相册或文件管理重新分享");
                    SLog.e("Teams-Log", TAG, e.getMessage());
                }

            }
        } catch (FileNotFoundException e) {
            ToastUtil.showToast("无法读取该分享文件，请从系统相册或文件管理重新分享");
            e.printStackTrace();
        } catch (IOException e) {
            SLog.e("Teams-Log", TAG, "close share stream failed: " + uri, e);
        }catch (SecurityException e){
            ToastUtil.showToast("无法读取该分享文件，请从系统相册或文件管理重新分享");
            SLog.e("Teams-Log", TAG, "open share stream SecurityException: "+uri,e);
        }
    }

    /**
     * Non-cancelable, so only the OK and Cancel buttons close it; the ShareType argument is what
     * tells sendShareMessage whether to send an image or a GIF.
     */
    private void shareImg(Conversation.ConversationType mConversationType, String mTargetId, String mTargetName, ShareType shareType) {
        final Dialog dialog = new Dialog(requireActivity(), R.style.rce_alertdialog_window);
        dialog.setContentView(R.layout.rce_share_img_dialog);
        dialog.setCancelable(false);
        TextView shareTitle = dialog.findViewById(R.id.share_title);
        shareTitle.setText(getString(R.string.share_to, mTargetName));
        ImageView imageView = dialog.findViewById(R.id.share_image);
        imageView.setImageURI(imgUrl);
        TextView shareSay = dialog.findViewById(R.id.share_say);
        shareSay.setText(fileName);
        Button ok = dialog.findViewById(R.id.share_ok);
        Button cancel = dialog.findViewById(R.id.share_cancel);
        ok.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                // The send is asynchronous: the dialog closes at once while sendingProgressDialog
                // stays up until a callback dismisses it.
                sendShareMessage(shareType, mConversationType, mTargetId, mTargetName);
                dialog.dismiss();
            }
        });
        cancel.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    private void closeActivity() {
        if (getActivity() != null) {
            getActivity().finish();
        }
    }

    /**
     * 分享文本
     */
    private void shareText(Conversation.ConversationType mConversationType, String mTargetId, String mTargetName) {
        final Dialog dialog = new Dialog(requireActivity(), R.style.rce_alertdialog_window);
        dialog.setContentView(R.layout.rce_share_text_dialog);
        dialog.setCancelable(false);
        TextView shareTitle = dialog.findViewById(R.id.share_title);
        shareTitle.setText(getString(R.string.share_to, mTargetName));
        TextView shareContent = dialog.findViewById(R.id.share_content);
        shareContent.setText(textContent);
        Button ok = dialog.findViewById(R.id.share_ok);
        Button cancel = dialog.findViewById(R.id.share_cancel);
        ok.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                sendShareMessage(ShareType.TEXT, mConversationType, mTargetId, mTargetName);
                dialog.dismiss();
            }
        });
        cancel.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    private void shareFile(Conversation.ConversationType mConversationType, String mTargetId, String mTargetName) {
        // Returns silently without a resolved file; the isAdded check comes before
        // requireActivity, which throws when the fragment is not attached.
        if (curFile == null) return;
        if (!isAdded()) return;
        final Dialog dialog = new Dialog(requireActivity(), R.style.rce_alertdialog_window);
        dialog.setContentView(R.layout.rce_share_file_dialog);
        dialog.setCancelable(false);
        TextView shareTitle = dialog.findViewById(R.id.share_title);
        shareTitle.setText(getString(R.string.share_to, mTargetName));
        ImageView imageView = dialog.findViewById(R.id.share_file_image);
        // Picks the icon from the MIME type captured when the share was classified.
        imageView.setImageResource(getFileImageResId(mimeType));
        TextView shareContent = dialog.findViewById(R.id.share_content);
        shareContent.setText(fileName);
        Button ok = dialog.findViewById(R.id.share_ok);
        Button cancel = dialog.findViewById(R.id.share_cancel);
        ok.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                sendShareMessage(ShareType.FILE, mConversationType, mTargetId, mTargetName);
                dialog.dismiss();
            }
        });
        cancel.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * The first list containing the type wins, checked in the order shown; null, empty or
     * unmatched types keep the Word icon. Example: "application/pdf" fails the Excel, Word and
     * PowerPoint lists and gets the PDF icon, while "application/zip" matches nothing and gets the
     * Word icon.
     */
    private int getFileImageResId(String mimeType) {
        int value = R.drawable.file_icon_word;
        if (!TextUtils.isEmpty(mimeType)) {
            if (EXCEL_TYPE.contains(mimeType)) {
                value = R.drawable.file_icon_excel;
            } else if (WORD_TYPE.contains(mimeType)) {
                value = R.drawable.file_icon_word;
            } else if (PPT_TYPE.contains(mimeType)) {
                value = R.drawable.file_icon_ppt;
            } else if (PDF_TYPE.contains(mimeType)) {
                value = R.drawable.file_icon_pdf;
            } else if (IMAGE_TYPE.contains(mimeType)) {
                value = R.drawable.file_icon_picture;
            } else if (VIDEO_TYPE.contains(mimeType)) {
                value = R.drawable.file_icon_video;
            } else if (AUDIO_TYPE.contains(mimeType)) {
                value = R.drawable.file_icon_audio;
            } else if (APK_TYPE.contains(mimeType)) {
                value = R.drawable.file_icon_apk;
            }
        }
        return value;
    }

    private void initListener() {
        // Reloads only on CONNECTED; other status changes are ignored.
        connectStateObserver = connectionStatus -> {
            if (connectionStatus == RongIMClient.ConnectionStatusListener.ConnectionStatus.CONNECTED) {
                initIMConversationListView();
            }
        };
        IMTask.getInstance().addConnectStateObserver(connectStateObserver);
    }

    /**
     * Queries PRIVATE and GROUP conversations only; each call also registers this fragment as a
     * user-data observer.
     */
    private void initIMConversationListView() {
        UserDataCacheManager.getInstance().addUserDataObserver(this);
        RongIMClient.getInstance().getConversationList(new RongIMClient.ResultCallback<List<Conversation>>() {
            @Override
            public void onSuccess(List<Conversation> conversationListLocal) {
                // A null or empty result shows the empty layout and skips initData; with no rows
                // there is nothing to click.
                if (conversationListLocal != null && conversationListLocal.size() != 0) {
                    loadingDialog.dismiss();
                    // An explicit iterator lets rows be removed from the SDK list while it is
                    // walked.
                    Iterator<Conversation> iterator = conversationListLocal.iterator();
                    while (iterator.hasNext()) {
                        Conversation conversation = iterator.next();
                        String targetId = conversation.getTargetId();
                        // Only private conversations are filtered: the approval robot, the
                        // "worknotice" target and the current user are dropped, and robot or
                        // application staff are dropped unless the target is the file-transfer
                        // robot. Targets with no cached staff info and all group conversations are
                        // kept.
                        if (conversation.getConversationType() == Conversation.ConversationType.PRIVATE) {
                            boolean isApprovalRobot = TextUtils.equals(targetId, FeatureConfigManager.getInstance().getApprovalRobotId());
                            boolean isWorkNotice = TextUtils.equals(targetId, "worknotice");
                            boolean isOwner = TextUtils.equals(targetId, RongIM.getInstance().getCurrentUserId());
                            if (isApprovalRobot || isWorkNotice || isOwner) {
                                iterator.remove();
                            } else {
                                String fileTransId = FeatureConfigManager.getInstance().getFileTransferRobotId();
                                boolean isFileTransfer = TextUtils.equals(targetId, fileTransId);
                                StaffInfo staffInfo = UserDataCacheManager.getInstance().getStaffInfo(targetId);
                                if (staffInfo != null) {
                                    UserType userType = staffInfo.getUserType();
                                    if (userType == UserType.ROBOT || userType == UserType.APPLICATION) {
                                        // 过滤机器人，应用
                                        if (!isFileTransfer) {
                                            iterator.remove();
                                        }
                                    }
                                }
                            }
                        }
                    }
                    noResultLayout.setVisibility(View.GONE);
                    // The filtered SDK list becomes the backing list, so positions in the click
                    // handler refer to it.
                    conversationList = conversationListLocal;
                    adapter.refresh(conversationList);
                    // getConversationInfo reads from the cache and calls back synchronously, so
                    // titles and portraits are filled before initData runs.
                    for (Conversation data : conversationList) {
                        getConversationInfo(data, new OnRefreshListener() {
                            @Override
                            public void done(Conversation item) {
                                adapter.refreshItem(item);
                            }
                        });
                    }
                    initData();
                } else {
                    noResultLayout.setVisibility(View.VISIBLE);
                    loadingDialog.dismiss();
                }
            }

            @Override
            public void onError(RongIMClient.ErrorCode e) {
                SLog.e("Teams-Log", TAG, "getConversationList was failed with error code:" + e);
                loadingDialog.dismiss();
            }
        }, Conversation.ConversationType.PRIVATE, Conversation.ConversationType.GROUP);
    }

    /**
     * Called synchronously by getConversationInfo once the conversation's title and portrait
     * fields are updated.
     */
    interface OnRefreshListener {
        void done(Conversation item);
    }

    /**
     * Private targets are looked up as users and every other type as a group; done is called even
     * when no cached info exists and the conversation is left unchanged.
     */
    private void getConversationInfo(final Conversation fromConversation, OnRefreshListener onRefreshListener) {
        if (fromConversation.getConversationType() == Conversation.ConversationType.PRIVATE) {
            setUserInfo(fromConversation, UserDataCacheManager.getInstance().getUserInfo(fromConversation.getTargetId()));
        } else {
            setGroupInfo(fromConversation, UserDataCacheManager.getInstance().getGroup(fromConversation.getTargetId()));
        }
        onRefreshListener.done(fromConversation);
    }

    private void setGroupInfo(Conversation fromConversation, Group info) {
        if (info != null) {
            fromConversation.setConversationTitle(info.getName());
            String defaultPortrait = PortraitUtils.getGroupLocalPortrait(fromConversation.getTargetId());
            // Falls back to the locally generated group portrait when the group has no portrait
            // Uri.
            fromConversation.setPortraitUrl(info.getPortraitUri() != null ? info.getPortraitUri().toString() : defaultPortrait);
        }
    }

    private void setUserInfo(Conversation fromConversation, UserInfo info) {
        if (info != null) {
            fromConversation.setConversationTitle(info.getName());
            String defaultPortrait = DefaultPortraitGenerate.getUserLocalPortrait(info.getName(), info.getUserId(), 2);
            // Falls back to a portrait generated from the user's name and id when the user has no
            // portrait Uri.
            fromConversation.setPortraitUrl(info.getPortraitUri() != null ? info.getPortraitUri().toString() : defaultPortrait);
        }
    }

    private void sendRemindMessage(Conversation.ConversationType conversationType, String targetId, String text) {
        // The trailing null is the callback slot, as in the text send in sendShareMessage, so the
        // outcome of this send is not observed.
        RongIM.getInstance().sendMessage(conversationType, targetId, TextMessage.obtain(text), null, null, null);
    }

    /**
     * 发送消息 图片 gif 文本 文件
     * @param shareType
     * @param mConversationType
     * @param mTargetId
     * @param mTargetName
     */
    private void sendShareMessage(ShareType shareType, Conversation.ConversationType mConversationType, String mTargetId, String mTargetName) {
        targetId = mTargetId;
        conversationType = mConversationType;
        targetName = mTargetName;


        if (ShareType.IMG.getShareType() == shareType.getShareType()) {
                //发送loading
                sendingProgressDialog.show();
                sendingProgressDialog.disableButton();

                // The same local file Uri serves as both thumbnail and image source.
                ImageMessage imageMessage = ImageMessage.obtain(imgUrl, imgUrl, true);
                Message mMessage = Message.obtain(targetId, conversationType, imageMessage);
                RongIM.getInstance().sendMediaMessage(mMessage,null,null, sendImageMessageCallback);
        } else if (ShareType.GIF.getShareType() == shareType.getShareType()) {
                //发送loading
                sendingProgressDialog.show();
                sendingProgressDialog.disableButton();

                GIFMessage gifMessage = GIFMessage.obtain(imgUrl);
                Message mMessage = Message.obtain(mTargetId, mConversationType, gifMessage);
                RongIM.getInstance().sendMediaMessage(mMessage, null, null, sendImageMessageCallback);
        } else if (ShareType.TEXT.getShareType() == shareType.getShareType()) {
            // Empty text is refused with a toast and no progress dialog is shown.
            if (!TextUtils.isEmpty(textContent)) {
                TextMessage textMessage = TextMessage.obtain(textContent);
                RongIM.getInstance().sendMessage(conversationType, mTargetId, textMessage, null, null, sendMessageCallback);
            } else {
                ToastUtil.showToast("分享文字不能为空");
            }
        } else if (ShareType.FILE.getShareType() == shareType.getShareType()) {
            // A missing file is refused with a toast; the progress dialog is shown before any copy
            // so the user sees activity during it.
            if (curFile != null && curFile.exists()) {
                sendingProgressDialog.show();
                //文件名含中文时，复制一份以时间戳命名的副本再发送
                if (isChinese(curFile.getName())) {
                    String originalFileName = Uri.fromFile(curFile).getLastPathSegment();
                    String suffix = FileUtil.getSuffix(originalFileName);

                    String newFileName = System.currentTimeMillis() + "";
                    if (!TextUtils.isEmpty(suffix)) {
                        newFileName = newFileName + "." + suffix;
                    }

                    File file = UriUtils.copyUri2Cache(getContext(), oriFileUrl, newFileName);
                    curFile = file;

                    // A failed copy dismisses the progress dialog and stops the send with a toast.
                    if (curFile == null || !curFile.exists()) {
                        sendingProgressDialog.dismiss();
                        ToastUtil.showToast("无法读取该分享文件，请从系统相册或文件管理重新分享");
                        return;
                    }
                }
                // Sizes are checked on the file actually sent: 0 bytes is refused, anything above
                // 1073741824 bytes (1024³) is refused, and exactly 1073741824 bytes is accepted.
                long fileSizeNew = io.rong.common.FileUtils.getFileSize(curFile);
                Log.d(TAG, "选择视频文件大小sendShareMessage: " + fileSizeNew + " fileName:" + fileName);
                //发送文件要求大小不能超过1G大小
                if (fileSizeNew == 0) {
                    sendingProgressDialog.dismiss();
                    ToastUtil.showToast("不能发送大小为0kb的文件");
                } else if (fileSizeNew > 1073741824) {
                    sendingProgressDialog.dismiss();
                    ToastUtil.showToast("发送的文件不能超过1GB");
                } else {
                    //发送loading
                    sendingProgressDialog.show();
                    SLog.d("Teams-Log", TAG, "分享的文件路径11===" + curFile);
                    Uri sharePath = Uri.fromFile(curFile);
                    if (android.os.Build.VERSION.SDK_INT==29) {
                        sharePath = FileProvider.getUriForFile(getContext(), getContext().getPackageName() + ".FileProvider", curFile);
                    }
                    FileMessage fileMessage = FileMessage.obtain(getContext(), sharePath);
                    FileInfo fileInfo = io.rong.common.FileUtils.getFileInfoByUri(getContext(), sharePath);
                    SLog.d("Teams-Log", TAG, "nativeShare分享的文件路径===" + sharePath.toString() + " fileName:" + fileName);
                    SLog.d("Teams-Log", TAG, "nativeShare分享的文件路径fileInfo == null===" + (fileInfo == null));
                    SLog.d("Teams-Log", TAG, "nativeShare分享的文件路径fileInfo == null===" + GsonUtil.getInstance().objToJson(fileInfo));
                    if (fileMessage != null) {
                        // When the SDK cannot read file info from the Uri, size, name, local path,
                        // media URL and MIME type are all filled in by hand; otherwise only the
                        // name is overridden, so the message shows fileName rather than a cache
                        // copy's numeric name.
                        if (fileInfo == null) {
                            fileMessage.setSize(fileSizeNew);
                            fileMessage.setName(fileName);
                            fileMessage.setLocalPath(sharePath);
                            fileMessage.setMediaUrl(sharePath);
                            fileMessage.setType(getMimeType(getContext(),sharePath));
                        } else {
                            fileMessage.setName(fileName);
                        }
                    }
                    SLog.d("Teams-Log", TAG, "分享的文件路径===" + sharePath);
                    Message message = Message.obtain(targetId, conversationType, fileMessage);
                    // File sends use sendMediaMessageCallback, the only callback that lets the
                    // progress dialog cancel the upload.
                    RongIM.getInstance().sendMediaMessage(message, null, null, sendMediaMessageCallback);
                }
            } else {
                ToastUtil.showToast("分享链接不存在");
            }
        }
    }

    /**
     * Returns null when either argument is null; otherwise it returns whatever the content
     * resolver reports for the Uri.
     */
    public String getMimeType(Context context, Uri uri) {
        String mimeType = null;
        if (context != null && uri != null) {
            mimeType = context.getContentResolver().getType(uri);
        }
        return mimeType;
    }


    /**
     * Shared by image and GIF sends; success shows a toast, finishes the activity, dismisses the
     * progress dialog and posts a RouterEvent.FinishEvent on the default EventBus.
     */
    IRongCallback.ISendMediaMessageCallback sendImageMessageCallback = new IRongCallback.ISendMediaMessageCallback() {
        @Override
        public void onAttached(Message message) {

        }

        @Override
        public void onSuccess(Message message) {
            Toast.makeText(getActivity(), R.string.rce_share_success, Toast.LENGTH_SHORT).show();
            if (getActivity() != null){
                getActivity().finishAfterTransition();
            }
            sendingProgressDialog.dismiss();
            EventBus.getDefault().post(new RouterEvent.FinishEvent());
        }

        @Override
        public void onError(Message message, RongIMClient.ErrorCode errorCode) {
            // For error value 34003 the content is read as a GIFMessage, its data size is logged
            // and the GIF-too-large toast is shown; every other code gets the generic share-error
            // toast.
            if (errorCode.getValue() == 34003) {
                long gifDataSize = ((GIFMessage) message.getContent()).getGifDataSize();
                SLog.e("Teams-Log", TAG,"Gif图片过大，当前大小:" + gifDataSize);
                Toast.makeText(getActivity(), R.string.rce_share_gif_to_large, Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(getActivity(), R.string.rce_share_error, Toast.LENGTH_SHORT).show();
            }
            sendingProgressDialog.dismiss();
        }

        @Override
        public void onProgress(Message message, int i) {
            // Forwards the SDK's upload progress to the dialog.
            sendingProgressDialog.updateProgress(i);
        }

        @Override
        public void onCanceled(Message message) {

        }
    };

    /**
     * Used for file sends; on success it posts the finish event and closes the activity only while
     * the fragment is attached.
     */
    IRongCallback.ISendMediaMessageCallback sendMediaMessageCallback = new IRongCallback.ISendMediaMessageCallback() {
        @Override
        public void onAttached(Message message) {
            Log.d(TAG, "分享onAttached: ");
            // The handler is installed in onAttached because the stored message, with its id, is
            // first available here; the negative button cancels the upload and deletes that
            // message so it does not remain in the conversation.
            sendingProgressDialog.setmPromptButtonClickedListener(new SendingProgressDialog.OnPromptButtonClickedListener() {
                @Override
                public void onNegativeButtonClicked() {
                    Log.d(TAG, "分享onNegativeButtonClicked: ");
                    RongIM.getInstance().cancelSendMediaMessage(message, null);
                    RongIM.getInstance().deleteMessages(message.getConversationType(), message.getTargetId(), new int[]{message.getMessageId()}, null);
                }
            });
        }

        @Override
        public void onSuccess(Message message) {
            // The callback can arrive after the fragment has detached, in which case nothing is
            // shown and the activity is not finished from here.
            if (isAdded()) {
                ToastUtil.showToast(R.string.rce_share_success);
                Log.e(TAG," 分享 onSuccess: sendMediaMessageCallback");
                sendingProgressDialog.dismiss();
                EventBus.getDefault().post(new RouterEvent.FinishEvent());
                if (getActivity() != null){
                    getActivity().finishAfterTransition();
                }
            }
        }

        @Override
        public void onError(Message message, RongIMClient.ErrorCode errorCode) {
            Log.d(TAG, "分享 onError: "+errorCode.msg+" code:"+errorCode.code);
            // Only the progress dialog is dismissed; no error toast is shown for file sends.
            sendingProgressDialog.dismiss();
        }

        @Override
        public void onProgress(Message message, int i) {
            Log.d(TAG, "分享 onProgress: ");
            System.out.println("上传进度："+i);
            sendingProgressDialog.updateProgress(i);
        }

        @Override
        public void onCanceled(Message message) {
            Log.d(TAG, "分享onCanceled: ");
            // Reached after the cancel button handler installed in onAttached stops the upload.
            sendingProgressDialog.dismiss();
        }
    };

    /**
     * Used for text sends; success and failure mirror sendImageMessageCallback without the
     * GIF-size case.
     */
    IRongCallback.ISendMessageCallback sendMessageCallback = new IRongCallback.ISendMessageCallback() {
        @Override
        public void onAttached(Message message) {

        }

        @Override
        public void onSuccess(Message message) {
            Toast.makeText(getActivity(), R.string.rce_share_success, Toast.LENGTH_SHORT).show();
            sendingProgressDialog.dismiss();
            EventBus.getDefault().post(new RouterEvent.FinishEvent());
            if (getActivity() != null){
                getActivity().finishAfterTransition();
            }

        }

        @Override
        public void onError(Message message, RongIMClient.ErrorCode errorCode) {
            Toast.makeText(getActivity(), R.string.rce_share_error, Toast.LENGTH_SHORT).show();
            sendingProgressDialog.dismiss();
        }
    };

    @Override
    public void onDestroy() {
        // Removes both observers so connection and cache events stop reaching the destroyed
        // fragment.
        IMTask.getInstance().removeConnectStateObserver(connectStateObserver);
        UserDataCacheManager.getInstance().removeUserDataObserver(this);
        super.onDestroy();
    }

    /**
     * Reruns doShare with the target saved by onShareListItemClick when requestCode is 0 and the
     * result is RESULT_OK, without repeating the permission check.
     */
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (isAdded()) {
            if ((requestCode == 0) && (resultCode == Activity.RESULT_OK)) {
                this.doShare(mConversationType, mTargetId, mTargetName);
            }
        }
    }


    /**
     * 判断文件名是否包含中文,只要有一个中文字符就会返回true
     */
    public static boolean isChinese(String fileName) {
        if (fileName == null)
            return false;
        char[] fileNameChars = fileName.toCharArray();
        for (char cha:fileNameChars){
            if (isChinese(cha)){
                return true;
            }
        }
        return false;
    }

    public static boolean isChinese(char c) {
        // Covers U+4E00 to U+9FA5 of the CJK Unified Ideographs; "中" (U+4E2D) is inside, while
        // Latin letters, digits and full-width punctuation fall outside.
        return c >= 0x4E00 &&  c <= 0x9FA5;// 根据Unicode范围判断
    }
}
