/*
 * Lets the user pick existing cloud documents and posts each one into the current conversation as
 * a doc message. A click records the fragment, extension and conversation in fields. It then
 * starts the document picker in the combined selection mode under request code 102. When the
 * picker returns with a changed selection mode, the picker reopens in that mode. With an unchanged
 * mode, each returned document id is looked up in the local cloud-doc store, and a message is sent
 * for each document found.
 */
package cn.rongcloud.rce.kit.ui.plugin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;

import androidx.fragment.app.Fragment;

import cn.rongcloud.common.CommonConstant;
import cn.rongcloud.common.manager.CacheManager;
import cn.rongcloud.common.util.KeyBoardUtil;
import cn.rongcloud.radar.RadarUtils;
import cn.rongcloud.rce.kit.R;
import cn.rongcloud.select.SelectCloudDocActivity;

import io.rong.imkit.conversation.extension.RongExtension;
import io.rong.imkit.conversation.extension.component.plugin.IPluginModule;
import io.rong.imkit.database.impl.CloudDocDBImpl;
import io.rong.imkit.model.internal.InternaSearchCloudDocInfo;
import io.rong.imkit.rcelib.SimpleResultCallback;
import io.rong.imkit.utils.OgUrlParserUtils;
import io.rong.imlib.model.Conversation;

import java.util.ArrayList;

/**
 * Rce cloud doc send plugin tab.
 */
public class RceCloudDocSendPlugin implements IPluginModule {
    private static final String TAG = "RceCloudDocSendPlugin";
    private static final int REQUEST_FILE = 100;
    private Context mContext;
    private Conversation.ConversationType conversationType;
    private String targetId;
    /**
     * The fragment and extension are kept so the picker can be restarted from onActivityResult,
     * which receives neither.
     */
    private Fragment mCurrentFragment;
    private RongExtension mExtension;
    /**
     * The selection mode the picker was last started with; it is compared against the mode the
     * picker returns.
     */
    private int startMode;
    /**
     * Local store queried by document id to supply the name, link, icon and type of each picked
     * document.
     */
    private final CloudDocDBImpl cloudDocDBImpl = new CloudDocDBImpl();;


    @Override
    public Drawable obtainDrawable(Context context) {
        return context.getResources().getDrawable(R.drawable.qf_ic_ext_plugin_clouddoc_send);
    }

    @Override
    public String obtainTitle(Context context) {
        return context.getString(io.rong.imkit.R.string.rc_ext_plugin_cloud_doc_send);
    }

    @Override
    public void onClick(final Fragment currentFragment, final RongExtension extension, int index) {
        if (!currentFragment.isAdded()) {
            return;
        }
        if (KeyBoardUtil.isFastDoubleClick("" + index)) {
            return;
        }
        String key = CacheManager.getInstance().getCacheGetWayDomainAccount() +"_"+ CacheManager.getInstance().getCacheGetWayAccountName();
        RadarUtils.getInstance().onEventVersion2("extension_plugin", key, "clouddoc_send");
        mCurrentFragment = currentFragment;
        mExtension = extension;
        // The conversation type and target are captured here because the asynchronous lookups that
        // send messages run after the picker closes.
        mContext = currentFragment.getContext();
        conversationType = extension.getConversationType();
        targetId = extension.getTargetId();
        Intent intent = new Intent(currentFragment.getActivity(), SelectCloudDocActivity.class);
        // The picker starts with an empty preselection.
        intent.putExtra("selectedDocIds", new ArrayList<String>());
        intent.putExtra(CommonConstant.ContactConst.SELECTED_CAN_REMOVE, true);
        startMode = CommonConstant.PickConst.SelectMode.BOTH.value;
        intent.putExtra(CommonConstant.PickConst.SELECT_MODE, startMode);
        // Request code 102 is the value onActivityResult checks. The panel is collapsed while the
        // picker is shown.
        extension.startActivityForPluginResult(intent, 102, this);
        extension.collapseExtension();
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled picks and other request codes are ignored.
        if(requestCode == 102 && resultCode == Activity.RESULT_OK){
            // If the picker omits the mode extra, the started mode is used, which counts as
            // unchanged.
            int mode = data.getIntExtra(CommonConstant.PickConst.SELECT_MODE, startMode);
            if(startMode != mode) {
                // The picker switched its selection mode: reopen it in the new mode
                startMode = mode;
                try {
                    if (mExtension != null && mCurrentFragment != null) {
                        Intent intent = new Intent(mCurrentFragment.getActivity(), SelectCloudDocActivity.class);
                        intent.putExtra("selectedDocIds", new ArrayList<String>());
                        intent.putExtra(CommonConstant.ContactConst.SELECTED_CAN_REMOVE, true);
                        intent.putExtra(CommonConstant.PickConst.SELECT_MODE,startMode);
                        mExtension.startActivityForPluginResult(intent, 102, this);
                        return;
                    }
                } catch (Exception e) {
                }
            }else {
                // Each selected id triggers its own lookup, and each message is sent from that
                // lookup's callback; for example, two ids give two lookups and two messages.
                ArrayList<String> docs = data.getStringArrayListExtra("selectedDocIds");
                for (String guid : docs) {
                    if (cloudDocDBImpl != null) {
                        cloudDocDBImpl.getInfoById(guid, new SimpleResultCallback<InternaSearchCloudDocInfo>() {
                            @Override
                            public void onSuccessOnUiThread(InternaSearchCloudDocInfo info) {
                                String docId = info.getGuid();
                                String docName = info.getName();
                                String url = info.getUrl();
                                String image = info.getIcon();
                                String docType = info.getType();
                                // Sends to the conversation captured at click time, then records a
                                // select-and-send event with the document type.
                                OgUrlParserUtils.sendDocMessage(targetId, conversationType, docId,docType, docName, image, url);
                                RadarUtils.getInstance().onEventVersion2("click_chat_cloud_doc", "selectAndSend",docType);
                            }
                        });
                    }
                }
            }
        }
    }

}
