/*
 * Offers a two-step flow for creating a cloud document from a conversation's extension panel and
 * optionally sharing it there. A click on the plugin opens a menu of document kinds, and the
 * chosen position becomes the document type for a second dialog. In that dialog the user sets
 * access, name and whether to send the document. Its confirm callback calls the cloud-doc service
 * with the conversation captured at click time. On success it posts or announces the new document,
 * opens it in a web page and closes the dialog.
 */
package cn.rongcloud.rce.kit.ui.plugin;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import cn.rongcloud.common.manager.CacheManager;
import cn.rongcloud.common.net.client.ErrorCodeResult;
import cn.rongcloud.common.net.client.ResultCallBack;
import cn.rongcloud.common.net.repo.CreateDocInfo;
import cn.rongcloud.common.net.respository.CloudDocServiceRespo;
import cn.rongcloud.common.util.KeyBoardUtil;
import cn.rongcloud.common.util.ToastUtil;
import cn.rongcloud.radar.RadarUtils;
import cn.rongcloud.rce.kit.ui.widget.dialog.BottomMenuCloudDocDialog;
import cn.rongcloud.rce.kit.ui.widget.dialog.BottomMenuCreateCloudDocDialog;

import io.rong.imkit.R;
import io.rong.imkit.conversation.extension.RongExtension;
import io.rong.imkit.conversation.extension.component.plugin.IPluginModule;
import io.rong.imkit.utils.OgUrlParserUtils;
import io.rong.imkit.utils.RouteUtils;
import io.rong.imlib.model.Conversation;

import java.util.ArrayList;
import java.util.List;

/**
 * Rce cloud doc plugin tab.
 */
public class RceCloudDocCreatePlugin implements IPluginModule {
    private static final String TAG = "RceCloudDocPlugin";
    private static final int REQUEST_DOC_FILE = 200;
    /**
     * Set on each click and read later by the confirm callback, so the service call targets the
     * conversation that was open when the plugin was tapped.
     */
    private Conversation.ConversationType conversationType;
    private String targetId;
    private Context mContext;
    /**
     * Kept as a field so the asynchronous success callback can cancel the dialog that started the
     * request.
     */
    private BottomMenuCreateCloudDocDialog docDialog;

    @Override
    public Drawable obtainDrawable(Context context) {
        return ContextCompat.getDrawable(context, R.drawable.qf_ic_ext_plugin_clouddoc_create);
    }

    @Override
    public String obtainTitle(Context context) {
        return context.getString(R.string.rc_ext_plugin_cloud_doc_create);
    }

    @Override
    public void onClick(final Fragment currentFragment, final RongExtension extension, int index) {
        // A detached fragment has no usable context, so no menu is built.
        if (!currentFragment.isAdded()) {
            return;
        }
        // Repeated quick clicks on the same plugin index are dropped, so only one menu opens.
        if (KeyBoardUtil.isFastDoubleClick("" + index)) {
            return;
        }
        // The analytics key joins the cached domain account and account name with an underscore;
        // for example, domain "d1" and name "n1" give "d1_n1".
        String key = CacheManager.getInstance().getCacheGetWayDomainAccount() +"_"+ CacheManager.getInstance().getCacheGetWayAccountName();
        RadarUtils.getInstance().onEventVersion2("extension_plugin", key, "clouddoc_create");
        final Context context = currentFragment.getContext();
        conversationType = extension.getConversationType();
        targetId = extension.getTargetId();
        // The order of the buttons sets the positions handled below: the document entry is
        // position 0 and the spreadsheet entry is position 1.
        List<BottomMenuCloudDocDialog.ButtonInfo> buttonInfoList = new ArrayList<>();
        BottomMenuCloudDocDialog.ButtonInfo info = new BottomMenuCloudDocDialog.ButtonInfo(R.drawable.qf_ic_create_doc, context.getString(R.string.qf_txt_og_doc_create_type_doc));
        buttonInfoList.add(info);
        BottomMenuCloudDocDialog.ButtonInfo info2 = new BottomMenuCloudDocDialog.ButtonInfo(R.drawable.qf_ic_create_sheet, context.getString(R.string.qf_txt_og_doc_create_type_sheet));
        buttonInfoList.add(info2);

        BottomMenuCloudDocDialog dialog = new BottomMenuCloudDocDialog(context, buttonInfoList, new BottomMenuCloudDocDialog.BottomDialogListener() {
            @Override
            public void onItemClick(BottomMenuCloudDocDialog.ButtonInfo buttonInfo, int position) {
                CreateDocInfo.DocType docType = null;
                // Maps the menu position to the document type that is passed to the creation
                // dialog.
                if (position == 0) {
                    docType = CreateDocInfo.DocType.NEWDOC;
                } else if (position == 1) {
                    docType = CreateDocInfo.DocType.MOSHEET;
                }
                showCreateCloudDocDialog(context, docType);
            }

            @Override
            public void dismiss() {

            }
        });
        dialog.show();
    }

    /**
     * Replaces any earlier creation dialog reference. The confirm handler sends the request and
     * leaves the dialog open until the service answers.
     */
    private void showCreateCloudDocDialog(Context context, CreateDocInfo.DocType docType) {
        docDialog = new BottomMenuCreateCloudDocDialog(context, docType, new BottomMenuCreateCloudDocDialog.BottomDialogListener() {
            @Override
            public void confirm(CreateDocInfo.DocAuth auth, CreateDocInfo.DocType docType, String docName, boolean isSendToConversation) {
                // Only a group conversation sends "group"; private chats and every other
                // conversation type send "user".
                String targetType = "user";
                if (conversationType != Conversation.ConversationType.PRIVATE) {
                    if (conversationType == Conversation.ConversationType.GROUP) {
                        targetType = "group";
                    }
                }
                // Access and type are sent as their enum values. The success and error callbacks
                // below decide what the user sees next.
                CloudDocServiceRespo.getInstance().createDoc(targetId, targetType, auth.getValue(), docName, docType.getValue(), isSendToConversation, new ResultCallBack<CreateDocInfo>() {
                    @Override
                    public void onResponse(CreateDocInfo createDocInfo) {
                        // These values come from the service response rather than the dialog
                        // input, so the title and type used are the server's.
                        String docId = createDocInfo.getDocGuid();
                        String docName = createDocInfo.getDocTitle();
                        String url = createDocInfo.getDocUrl();
                        String icon = createDocInfo.getDocImage();
                        String docType = createDocInfo.getDocType();
                        // When sending was requested, the new document is posted into the
                        // conversation as a doc message; otherwise only a success toast is shown.
                        if (isSendToConversation) {
                            OgUrlParserUtils.sendDocMessage(targetId, conversationType, docId,docType,docName,icon,url);
                            RadarUtils.getInstance().onEventVersion2("click_chat_cloud_doc", "createAndSend",docType);
                        } else {
                            ToastUtil.showToast(R.string.qf_txt_creation_successful);
                            RadarUtils.getInstance().onEventVersion2("click_chat_cloud_doc", "create",docType);
                        }
                        // In both cases the new document opens in the cloud-doc web page, and then
                        // the creation dialog is closed.
                        RouteUtils.routeToCloudDocWebActivity(context, url, "", "cloud_doc", true,true);
                        docDialog.cancel();
                    }

                    @Override
                    public void onError(ErrorCodeResult errorCodeResult) {
                        // On failure only the server message is shown, and the creation dialog
                        // stays open so the user can try again.
                        ToastUtil.showToast(errorCodeResult.errorMsg);
                    }
                });
            }

            @Override
            public void dismiss() {

            }
        });
        docDialog.show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
