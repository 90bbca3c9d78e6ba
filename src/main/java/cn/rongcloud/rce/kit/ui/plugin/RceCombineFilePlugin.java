/*
 * Combines two ways of sharing into one plugin: sending a local file as a file message, or sending
 * chosen cloud documents as doc messages. A click captures the conversation and opens a two-entry
 * menu. The first entry asks for storage permission and then opens the system document picker
 * under REQUEST_FILE. The second entry opens the cloud-document picker in single mode under
 * request code 102. onActivityResult dispatches on these two codes, keeping a picked file's URI
 * permission and sending it from a disk thread, or looking up each picked document id and sending
 * each document found.
 */
package cn.rongcloud.rce.kit.ui.plugin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import androidx.fragment.app.Fragment;

import cn.rongcloud.common.CommonConstant;
import cn.rongcloud.common.manager.CacheManager;
import cn.rongcloud.common.util.KeyBoardUtil;
import cn.rongcloud.common.util.PermissionDialogUtil;
import cn.rongcloud.radar.RadarUtils;
import cn.rongcloud.rce.kit.R;
import cn.rongcloud.select.SelectCloudDocActivity;
import cn.rongcloud.widget.dialog.BottomMenuDialogNew;

import com.xuexiang.xaop.util.PermissionUtils;

import io.rong.common.RLog;
import io.rong.imkit.IMCenter;
import io.rong.imkit.conversation.extension.RongExtension;
import io.rong.imkit.conversation.extension.component.plugin.IPluginModule;
import io.rong.imkit.database.impl.CloudDocDBImpl;
import io.rong.imkit.model.internal.InternaSearchCloudDocInfo;
import io.rong.imkit.rcelib.SimpleResultCallback;
import io.rong.imkit.utils.ExecutorHelper;
import io.rong.imkit.utils.OgUrlParserUtils;
import io.rong.imlib.IRongCallback;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.message.FileMessage;

import java.util.ArrayList;
import java.util.List;

/**
 * Rce File plugin tab.
 */
public class RceCombineFilePlugin implements IPluginModule {
    private static final String TAG = "RceCombineFilePlugin";
    private static final int REQUEST_FILE = 100;
    private Context mContext;
    private Conversation.ConversationType conversationType;
    private String targetId;
    /**
     * Local cloud-doc store used to resolve each picked document id into the fields a doc message
     * needs.
     */
    private final CloudDocDBImpl cloudDocDBImpl = new CloudDocDBImpl();;

    @Override
    public Drawable obtainDrawable(Context context) {
        return context.getResources().getDrawable(R.drawable.qf_ic_ext_plugin_file);
    }

    @Override
    public String obtainTitle(Context context) {
        return context.getString(io.rong.imkit.R.string.rc_ext_plugin_file);
    }

    @Override
    public void onClick(final Fragment currentFragment, final RongExtension extension, int index) {
        if (!currentFragment.isAdded()) {
            return;
        }
        // The context and conversation are stored because the file and document pickers answer
        // later through onActivityResult.
        mContext = currentFragment.getContext();
        conversationType = extension.getConversationType();
        targetId = extension.getTargetId();

        final Context context = currentFragment.getActivity();
        List<BottomMenuDialogNew.ButtonInfo> buttonInfoList = new ArrayList<>();
        BottomMenuDialogNew.ButtonInfo info = new BottomMenuDialogNew.ButtonInfo(R.drawable.qf_ic_send_file, context.getString(R.string.qf_txt_plugin_send_file));
        buttonInfoList.add(info);
        BottomMenuDialogNew.ButtonInfo info2 = new BottomMenuDialogNew.ButtonInfo(R.drawable.qf_ic_send_doc, context.getString(R.string.qf_txt_plugin_send_doc));
        buttonInfoList.add(info2);
        // The listener needs the plugin as the result receiver, because inside the anonymous class
        // `this` would refer to the listener.
        RceCombineFilePlugin plugin = this;

        BottomMenuDialogNew dialog = new BottomMenuDialogNew(context, buttonInfoList, new BottomMenuDialogNew.BottomDialogListener() {
            @Override
            public void onItemClick(BottomMenuDialogNew.ButtonInfo buttonInfo, int position) {
                if (KeyBoardUtil.isFastDoubleClick("" + position)) {
                    return;
                }
                // Position 0 is the local-file entry and position 1 is the cloud-document entry,
                // matching the order in which the buttons were added.
                if (position == 0) {
                    // The system picker opens only after storage permission is granted; a denial
                    // shows the storage dialog instead.
                    PermissionUtils.permission("android.permission.READ_EXTERNAL_STORAGE",
                            "android.permission.WRITE_EXTERNAL_STORAGE").callback(new PermissionUtils.SimpleCallback() {
                        @Override
                        public void onGranted() {
                            // ACTION_OPEN_DOCUMENT with the openable category and a match-all type
                            // lets the user choose any openable file whose URI permission can be
                            // persisted.
                            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                            intent.addCategory(Intent.CATEGORY_OPENABLE);
                            intent.setType("*/*");
                            extension.startActivityForPluginResult(intent, REQUEST_FILE, plugin);

                            String key = CacheManager.getInstance().getCacheGetWayDomainAccount() +"_"+ CacheManager.getInstance().getCacheGetWayAccountName();
                            RadarUtils.getInstance().onEventVersion2("extension_plugin", key, "file_send");
                        }

                        @Override
                        public void onDenied() {
                            PermissionDialogUtil.showStorageDialog(currentFragment.getActivity(), null);
                        }
                    }).request();
                    // Checked right after request() so the tips explain the prompt while it is
                    // pending; if permission is already granted, no tips appear.
                    if (!PermissionUtils.isGranted("android.permission.READ_EXTERNAL_STORAGE",
                            "android.permission.WRITE_EXTERNAL_STORAGE")) {
                        PermissionDialogUtil.showStorageTips(currentFragment.getActivity());
                    }
                } else if(position == 1){
                    String key = CacheManager.getInstance().getCacheGetWayDomainAccount() +"_"+ CacheManager.getInstance().getCacheGetWayAccountName();
                    RadarUtils.getInstance().onEventVersion2("extension_plugin", key, "clouddoc_send");
                    Intent intent = new Intent(currentFragment.getActivity(), SelectCloudDocActivity.class);
                    intent.putExtra("selectedDocIds", new ArrayList<String>());
                    intent.putExtra(CommonConstant.ContactConst.SELECTED_CAN_REMOVE, true);
                    // The picker opens in single selection mode, and onActivityResult does not
                    // check a returned mode for this request.
                    intent.putExtra(CommonConstant.PickConst.SELECT_MODE, CommonConstant.PickConst.SelectMode.SINGLE.value);
                    extension.startActivityForPluginResult(intent, 102, plugin);
                }
                // The panel is collapsed after each tap that passes the double-click check,
                // including a tap on a position that matches neither entry.
                extension.collapseExtension();
            }

            @Override
            public void dismiss() {

            }
        });
        dialog.show();

        // The panel is also collapsed right after the menu is shown, before any entry is chosen.
        extension.collapseExtension();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The file branch reads only the returned intent, not resultCode; a null intent leaves
        // nothing to send.
        if (requestCode == REQUEST_FILE) {
            if (data != null) {
                final Uri finalUri = data.getData();
                // Keeps only the read and write grant bits from the result flags and persists
                // exactly those for the URI. For example, a result that grants read alone yields
                // just FLAG_GRANT_READ_URI_PERMISSION.
                int flag = data.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                mContext.getContentResolver().takePersistableUriPermission(finalUri, flag);
                // Building the file message reads the file through its URI, so it runs on the disk
                // IO executor rather than the calling thread.
                ExecutorHelper.getInstance().diskIO().execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            FileMessage fileMsg = FileMessage.obtain(mContext, finalUri);
                            Message message;
                            // If no message can be built from the URI, nothing is sent, and
                            // exceptions are only logged.
                            if (fileMsg != null) {
                                message = Message.obtain(targetId, conversationType, fileMsg);
                                // Sent with no upload or send callbacks, so progress and failures
                                // are not reported back to this plugin.
                                IMCenter.getInstance().sendMediaMessage(message, null, null, (IRongCallback.ISendMediaMessageCallback) null);
                            }
                        } catch (Exception e) {
                            RLog.e(TAG, "select file exception" + e);
                        }
                    }
                });
            }
        }else if(requestCode == 102){
            if(resultCode == Activity.RESULT_OK){
                // Each returned id is resolved and sent independently from its own callback;
                // unlike the send plugin, no analytics event is recorded here.
                ArrayList<String> docs = data.getStringArrayListExtra("selectedDocIds");
                for(String guid : docs){
                    if(cloudDocDBImpl != null){
                        cloudDocDBImpl.getInfoById(guid, new SimpleResultCallback<InternaSearchCloudDocInfo>() {
                            @Override
                            public void onSuccessOnUiThread(InternaSearchCloudDocInfo info) {
                                String docId = info.getGuid();
                                String docName = info.getName();
                                String url = info.getUrl();
                                String image = info.getIcon();
                                String docType = info.getType();
                                OgUrlParserUtils.sendDocMessage(targetId, conversationType, docId, docType, docName, image, url);
                            }
                        });
                    }
                }
            }
        }
    }

}
