/*
 * Lets the user pick favourite groups as targets for forwarding either one message or a batch of
 * messages. onCreate reads the intent extras, decides between single and batch mode, and seeds the
 * selection map from entries the caller passes in. initView then fetches the favourite groups
 * asynchronously and builds the adapter rows. In multi-select mode, tapping a row toggles it in
 * the shared selection map, which drives the summary bar, the confirm dialogs and the result
 * returned by OK. In single-select mode, tapping a row confirms and sends at once. Every send goes
 * through startForwardMessage, and batches are spaced out with delayed posts on a background
 * handler.
 */
package cn.rongcloud.rce.kit.ui.forward;

import cn.rongcloud.common.IntentRequestCode;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.rongcloud.BaseActivity;
import cn.rongcloud.common.CommonConstant;
import cn.rongcloud.group.SelectedContactInfo;
import cn.rongcloud.rce.kit.R;
import cn.rongcloud.widget.NoDoubleClickListener;
import cn.rongcloud.widget.WaterMark;

import io.rong.imkit.model.FavGroupInfo;
import io.rong.imkit.model.RouterEvent;
import io.rong.imkit.model.StaffInfo;
import io.rong.imkit.rcelib.CacheTask;
import io.rong.imkit.rcelib.FeatureConfigManager;
import io.rong.imkit.rcelib.GroupTask;
import io.rong.imkit.rcelib.IMTask;
import io.rong.imkit.rcelib.SimpleResultCallback;
import io.rong.imkit.rcelib.TaskManager;
import io.rong.imlib.location.message.LocationMessage;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Implementing NoDoubleClickListener lets the summary text and confirm text in the bottom bar both
 * route their clicks to onNoDoubleClick, which tells them apart by view id.
 */
public class ForwardSelectGroupActivity extends BaseActivity implements NoDoubleClickListener {

    /**
     * Cap checked against the whole selection map before a group is added, so entries preselected
     * by the caller count toward it. If ten entries arrive in the intent, no further group can be
     * added.
     */
    private static final int DEFAULT_MAX_FORWARD_COUNT = 10;
    private LinearLayout containerView;
    /**
     * Custom result code passed to setResult when OK is pressed in multi-select mode, instead of
     * RESULT_OK.
     */
    private static final int MULTI_SELECTED_GROUP = 5;
    private ImageView imgEmpty;
    private TextView tvEmpty;
    private RecyclerView selectForwardGroupView;
    private ForwardSelectGroupAdapter forwardGroupAdapter;
    private LinearLayout summaryLinearLayout;
    private TextView selectedShowTextView;
    private TextView selectedConfirmTextView;
    /**
     * The selection itself, keyed by id in insertion order. It can hold non-group entries passed
     * in by the caller. The summary text, the confirm dialogs, the OK result and removals from the
     * detail screen all read or change this map.
     */
    private LinkedHashMap<String, SelectedContactInfo> selectedContactInfoList = new LinkedHashMap<>();
    /**
     * Adapter models currently shown as checked, kept so onActivityResult can uncheck rows whose
     * ids were removed on the detail screen.
     */
    private List<ForwardSelectGroupAdapter.ForwardGroupModel> selectedItemList;
    /**
     * Message used when isSingleForward is true; forwardMessages is used otherwise.
     */
    private Message forwardMessage;
    private boolean isSingleForward;
    private boolean isMultiSelect;
    /**
     * Spacing in milliseconds between delayed sends, multiplied by a message or target index.
     */
    private static final int TIME_DELAY = 300;
    private String sendContactMsgUserName;
    private RelativeLayout rlEmptyResult;
    private List<Message> forwardMessages = new ArrayList<>();
    /**
     * Selection passed in by the caller; replaced by the intent extra, so it can become null.
     */
    private ArrayList<SelectedContactInfo> infos = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rce_activity_forward_select_group);
        selectedItemList = new ArrayList<>();
        // Registration is needed to receive the recall event below and is undone in onDestroy.
        EventBus.getDefault().register(this);

        StaffInfo myInfo = CacheTask.getInstance().getMyStaffInfo();
        if (myInfo != null) {
            sendContactMsgUserName = myInfo.getName();
        }
        if (forwardMessages == null) {
            forwardMessages = new ArrayList<>();
        }

        Intent intent = getIntent();
        if (intent != null) {
            // The default here is overwritten by the mode derivation a few lines down.
            isSingleForward = intent.getBooleanExtra(CommonConstant.ForwardConst.SINGLE_FORWARD, true);
            isMultiSelect = intent.getBooleanExtra(CommonConstant.ForwardConst.IS_MULTI_SELECT, false);
            forwardMessage = intent.getParcelableExtra(CommonConstant.ForwardConst.FORWARD_MESSAGE);
            // If reading the list extra throws, the exception is only printed and forwardMessages
            // keeps whatever it already held, possibly nothing.
            try{

                ArrayList<Message> intentForwardMessages = intent.getParcelableArrayListExtra(CommonConstant.ForwardConst.FORWARD_MESSAGE_LIST);
                if (intentForwardMessages != null) {
                    forwardMessages.addAll(intentForwardMessages);
                }

            }catch (Exception e){
                e.printStackTrace();
            }
            // Batch mode is chosen only when there is no single message and the list is non-empty.
            // For example, a null message with a list of three gives false, while a message with
            // an empty list, or a message plus a list, gives true, and the list is then not sent.
            if (forwardMessage == null && forwardMessages.size()>0){
                isSingleForward = false;
            }else if(forwardMessage !=null && forwardMessages.size()==0){
                isSingleForward = true;
            }else{
                isSingleForward = true;
            }
            // Android returns null when the extra is absent, which is why the loop below checks
            // for null.
            infos = intent.getParcelableArrayListExtra("selectedContacts");
        }
        selectedItemList = new ArrayList<>();
        if (infos != null) {
            for (SelectedContactInfo info : infos) {
                // A repeated id replaces the earlier entry, so the map keeps one entry per id.
                selectedContactInfoList.put(info.getId(), info);
            }
        }
        // initView must run after isMultiSelect and the selection map are set, because it reads
        // both.
        initView();
    }

    private void initView() {
        summaryLinearLayout = (LinearLayout) findViewById(R.id.ll_group_selected_show);
        // The summary bar is shown only in multi-select mode; otherwise it keeps the visibility
        // from the layout.
        if(isMultiSelect) {
            summaryLinearLayout.setVisibility(View.VISIBLE);
        }
        selectedShowTextView = (TextView) findViewById(R.id.tv_group_selected_show);
        selectedConfirmTextView = (TextView) findViewById(R.id.tv_group_selected_confirm);
        containerView = findViewById(R.id.layout_forward_select_group);

        selectForwardGroupView = (RecyclerView) findViewById(R.id.rv_select_forward_group_view);
        selectForwardGroupView.setLayoutManager(new LinearLayoutManager(this));
        forwardGroupAdapter = new ForwardSelectGroupAdapter(this);
        selectForwardGroupView.setAdapter(forwardGroupAdapter);
        rlEmptyResult = (RelativeLayout) findViewById(R.id.empty_result);
        imgEmpty = findViewById(R.id.img_empty);
        tvEmpty = findViewById(R.id.text_empty);

        selectedConfirmTextView.setOnClickListener(this);
        selectedShowTextView.setOnClickListener(this);

        // Rows are built only when this callback delivers the list on the UI thread, so the views
        // can be updated directly here. Until then the adapter is empty.
        GroupTask.getInstance().getFavGroupList(new SimpleResultCallback<List<FavGroupInfo>>() {
            @Override
            public void onSuccessOnUiThread(List<FavGroupInfo> favGroupInfos) {
                List<ForwardSelectGroupAdapter.ForwardGroupModel> modelList = new ArrayList<>();
                if (favGroupInfos != null) {
                    // In multi-select mode an empty list shows no placeholder; the adapter just
                    // receives an empty model list.
                    if(isMultiSelect){
                        for (int i = 0; i < favGroupInfos.size(); i++) {
                            FavGroupInfo info = favGroupInfos.get(i);
                            ForwardSelectGroupAdapter.ForwardGroupModel model = new ForwardSelectGroupAdapter.ForwardGroupModel();
                            model.setId(info.getId());
                            model.setPortraitUri(info.getPortraitUrl());
                            // The displayed name carries the member-count suffix, and that
                            // suffixed name is later copied into SelectedContactInfo when the row
                            // is selected.
                            model.setName(info.getName() + getString(R.string.rce_counts, info.getCount()));
                            model.setMemberCnt(info.getCount());
                            model.setMulti(isMultiSelect);
                            model.setDefaultIcon(R.drawable.rce_ic_group_portrait);
                            model.setGroupType(info.getType());
                            // Rows whose id came in with the caller's selection start checked and
                            // are tracked in selectedItemList, so they can be unchecked later.
                            if (selectedContactInfoList.keySet().contains(model.getId())) {
                                model.setChecked(true);
                                selectedItemList.add(model);
                            } else {
                                model.setChecked(false);
                            }
                            model.setListener(new NoDoubleClickListener() {
                                @Override
                                public void onNoDoubleClick(View v) {
                                    // The map, not the model's checked flag, decides the toggle
                                    // direction. Removal updates both collections and the summary
                                    // bar before the list redraws.
                                    if (selectedContactInfoList.keySet().contains(model.getId())) {
                                        // 移除
                                        selectedItemList.remove(model);
                                        selectedContactInfoList.remove(model.getId());
                                        model.setChecked(false);
                                        setSelectedContactViewProperty();
                                        forwardGroupAdapter.notifyDataSetChanged();
                                    } else {
                                        // For example, with nine entries selected the tap adds a
                                        // tenth; the next tap on an unselected row shows the limit
                                        // toast with 10 and changes nothing.
                                        if (selectedContactInfoList.size() < DEFAULT_MAX_FORWARD_COUNT) {
                                            selectedItemList.add(model);
                                            model.setChecked(true);
                                            SelectedContactInfo info1 = new SelectedContactInfo();
                                            info1.setId(model.getId());
                                            info1.setPortraitUrl(model.getPortraitUri());
                                            info1.setName(model.getName());
                                            // Marking new entries as GROUP makes
                                            // setSelectedShowText count them as groups rather than
                                            // contacts.
                                            info1.setConversationType(Conversation.ConversationType.GROUP);
                                            info1.setDefaultIcon(R.drawable.rce_ic_group_portrait);
                                            selectedContactInfoList.put(model.getId(), info1);
                                            setSelectedContactViewProperty();
                                            forwardGroupAdapter.notifyDataSetChanged();
                                        } else {
                                            Toast.makeText(ForwardSelectGroupActivity.this, getString(R.string.rce_forward_message_exceed_max_limit, DEFAULT_MAX_FORWARD_COUNT), Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                }
                            });
                            modelList.add(model);
                        }

                    }else{

                        // In single-select mode an empty result hides the list and shows the
                        // no-groups placeholder instead.
                        if (favGroupInfos.size() == 0) {
                            selectForwardGroupView.setVisibility(View.GONE);
                            rlEmptyResult.setVisibility(View.VISIBLE);
                            imgEmpty.setBackgroundResource(R.drawable.rce_ic_no_groups);
                            tvEmpty.setText(R.string.rce_tips_no_groups);
                        } else {
                            for (int i = 0; i < favGroupInfos.size(); i++) {
                                FavGroupInfo info = favGroupInfos.get(i);
                                ForwardSelectGroupAdapter.ForwardGroupModel favGroupModel = new ForwardSelectGroupAdapter.ForwardGroupModel();
                                favGroupModel.setId(info.getId());
                                favGroupModel.setPortraitUri(info.getPortraitUrl());
                                favGroupModel.setDefaultIcon(R.drawable.rce_ic_group_portrait);
                                favGroupModel.setGroupType(info.getType());
                                favGroupModel.setName(info.getName() + getString(R.string.rce_counts, info.getCount()));
                                favGroupModel.setMemberCnt(info.getCount());
                                // In single-select mode a tap goes straight to the confirmation
                                // dialog for that group; no selection state is kept.
                                favGroupModel.setListener(new NoDoubleClickListener() {
                                    @Override
                                    public void onNoDoubleClick(View v) {
                                        showForwardGroupDialog(favGroupModel);
                                    }
                                });
                                modelList.add(favGroupModel);
                            }
                        }
                    }
                    // Runs for both modes whenever the result is non-null; a null result leaves
                    // the adapter empty and shows no placeholder.
                    forwardGroupAdapter.setModelList(modelList);
                }
            }
        });

        setForwardSelectGroupWaterMark();
        // Runs before the async group list arrives, so the bar's initial enabled state reflects
        // only the preselected entries.
        setSelectedContactViewProperty();
    }

    @Override
    public void onCreateActionBar(ActionBar actionBar) {
        super.onCreateActionBar(actionBar);
        // Multi-select mode gets a custom bar with a title and an OK button; otherwise there is a
        // plain title with the option item hidden.
        if (isMultiSelect) {
            View rightView = actionBar.setActionBar(R.layout.rce_activity_multi_select_group);
            TextView title = rightView.findViewById(R.id.tv_nav_title);
            title.setText(getString(R.string.rce_select_forward_my_group));

            TextView okView = rightView.findViewById(R.id.tv_ok);
            okView.setText(getString(R.string.rce_OK));
            okView.setOnClickListener(new NoDoubleClickListener() {
                @Override
                public void onNoDoubleClick(View v) {
                    Intent intent = new Intent();
                    // The returned intent carries the current selection.
                    intent.putParcelableArrayListExtra("selectedContacts", new ArrayList<>(selectedContactInfoList.values()));
                    // The returned list is every value in the map, including non-group entries the
                    // caller passed in, so the caller gets back the full merged selection.
                    setResult(MULTI_SELECTED_GROUP, intent);
                    finish();
                }
            });

        } else {
            actionBar.setTitle(getString(R.string.rce_select_forward_select_one_group));
            actionBar.setOptionVisible(View.GONE);
        }
    }

    private void setForwardSelectGroupWaterMark() {
        // The watermark background is applied only when the feature flag is on.
        if (FeatureConfigManager.getInstance().getFeature(FeatureConfigManager.ConfigType.CONFIG_WATER_MARK_ENABLE)) {
            WaterMark waterMark = new WaterMark.Builder(this).build();
            containerView.setBackground(waterMark.getBitmapDrawable());

        }
    }

    /**
     * Confirmation dialog for the single-select path; the group portrait is used as the fallback
     * icon.
     */
    private void showForwardGroupDialog(ForwardSelectGroupAdapter.ForwardGroupModel info) {
        ForwardMessageDialog dialog = new ForwardMessageDialog(this);
        dialog.setTitle(getString(R.string.rce_selected_contact_title));
        dialog.setName(info.getName());
        dialog.setPortraitUri(info.getPortraitUri());
        dialog.setLayoutRes(R.layout.rce_dialog_forward_message_selected_contact);
        dialog.setDefaultPortraitIcon(R.drawable.comm_default_group_portrait);
        dialog.setButtonClickedListener(new ForwardMessageDialog.OnPromptButtonClickedListener() {
            @Override
            public void onPositiveButtonClicked() {
                if(isSingleForward){
                    if(forwardMessage!=null) {
                        startForwardMessage(info.getId(), Conversation.ConversationType.GROUP, forwardMessage);
                    }
                }else{
                    // Stagger the sends so the messages go out one after another
                    for(int i=0; i<forwardMessages.size(); i++){
                        // An effectively final copy of the loop index is needed for the anonymous
                        // Runnable to capture it.
                        int finalI = i;
                        // Message k is posted k*300 ms from now; for example, three messages go at
                        // 0, 300 and 600 ms. The posts are already queued when finish() runs just
                        // below.
                        TaskManager.getInstance().getBackgroundHandler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                startForwardMessage(info.getId(), Conversation.ConversationType.GROUP, forwardMessages.get(finalI));
                            }
                        }, i*TIME_DELAY);
                    }

                }
                Toast.makeText(ForwardSelectGroupActivity.this, getString(R.string.rce_forward__message_success), Toast.LENGTH_LONG).show();
                // The caller recognises a completed forward by this result code.
                setResult(IntentRequestCode.FORWARD_SUCCESS_RETURN);
                finish();
            }

            @Override
            public void onNegativeButtonClicked() {
                // The activity stays open after a cancel, so the user can pick another group.
                setResult(0);
            }
        });
        dialog.show();
    }


    /**
     * Only the content of the original message is reused: a new Message is built for the target
     * conversation. Location content goes through sendLocationMessage and all other content
     * through sendMessage. A null message is ignored, and the null callbacks mean send results are
     * not observed here.
     */
    private void startForwardMessage(String targetId, Conversation.ConversationType type, Message fwdMessage) {
        if (fwdMessage == null) {
            return;
        }
        if (fwdMessage.getContent() != null && fwdMessage.getContent() instanceof LocationMessage) {
            Message messageLocationInfo = Message.obtain(targetId, type, fwdMessage.getContent());
            IMTask.IMKitApi.sendLocationMessage(messageLocationInfo, null, null, null);
        } else {
            Message message = Message.obtain(targetId, type, fwdMessage.getContent());
            IMTask.IMKitApi.sendMessage(message, null, null, null);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only non-OK results are passed to the superclass; OK results are handled here alone.
        if (resultCode != RESULT_OK) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }
        // The detail screen returns the ids the user removed. Each one is dropped from the map,
        // and any tracked model with that id is unchecked and the list redrawn.
        if (requestCode == IntentRequestCode.REMOVE_ITEMS) {
            List<String> removedInfos = data.getStringArrayListExtra(CommonConstant.ContactConst.REMOVED);
            for (String infoId : removedInfos) {
                // 减掉被删除的联系人
                if (selectedContactInfoList.keySet().contains(infoId)) {
                    selectedContactInfoList.remove(infoId);
                }
                for (ForwardSelectGroupAdapter.ForwardGroupModel selectedItem : selectedItemList) {
                    if (selectedItem.getId().equals(infoId)) {
                        selectedItem.setChecked(false);
                        forwardGroupAdapter.notifyDataSetChanged();
                    }
                }
            }
            // The summary bar is refreshed once, after all removals are applied.
            setSelectedContactViewProperty();
        }
    }

    @Override
    public void onBackClick() {
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        // No result is set here, so the caller gets whatever result was set last, if any.
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate.
        EventBus.getDefault().unregister(this);
    }

    /**
     * Delivered on the main thread. Batch mode reports the recall to the caller; both modes close
     * the screen.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(RouterEvent.RemoteMessageRecallEvent event) {
        if(!isSingleForward){
            setResult(IntentRequestCode.FORWARD_RECALL_BACK);
        }
        finish();
    }

    /**
     * Enabled state counts only checkable entries, while the text comes from every entry. For
     * example, two entries with one not checkable give a count of 1, so both buttons are enabled.
     */
    protected void setSelectedContactViewProperty() {
        int count = 0;
        for (SelectedContactInfo selectedContactInfo : selectedContactInfoList.values()) {
            if (selectedContactInfo.isCheckable()) {
                ++count;
            }
        }
        selectedShowTextView.setClickable(count > 0);
        // The enabled state is shown twice over: the clickable flag and a primary or grey text
        // colour.
        selectedShowTextView.setTextColor(count > 0 ? getResources().getColor(R.color.color_primary) : getResources().getColor(R.color.color_gray_text));
        setSelectedShowText();
        selectedConfirmTextView.setClickable(count > 0);
        selectedConfirmTextView.setTextColor(count > 0 ? getResources().getColor(R.color.color_primary) : getResources().getColor(R.color.color_gray_text));
    }

    /**
     * Entries with the current user's id are skipped, and the rest are split into groups and
     * others; a null type counts as a contact. With no groups the total map size is shown; with
     * only groups a plural is used; otherwise both parts are joined, for example three contacts
     * plus a two-group plural.
     */
    private void setSelectedShowText() {
        if (selectedContactInfoList != null && selectedShowTextView != null) {
            int groupCount = 0;
            int contactCount = 0;
            for (SelectedContactInfo contactInfo : selectedContactInfoList.values()) {
                if (contactInfo.getId().equals(CacheTask.getInstance().getUserId())) {
                    continue;
                }
                if (contactInfo.getConversationType() != null && contactInfo.getConversationType().equals(Conversation.ConversationType.GROUP)) {
                    ++groupCount;
                } else {
                    ++contactCount;
                }
            }
            if (groupCount == 0) {
                selectedShowTextView.setText(getString(R.string.rce_selected_contacts_count, selectedContactInfoList.size()));
            } else if (contactCount == 0) {
                selectedShowTextView.setText(getResources().getQuantityString(R.plurals.rce_selected_only_group, groupCount, groupCount));
            } else {
                String shoToText = getString(R.string.rce_selected_contacts_count, contactCount) + getResources().getQuantityString(R.plurals.rce_selected_groups_count, groupCount, groupCount);
                selectedShowTextView.setText(shoToText);
            }
        }
    }

    @Override
    public void onNoDoubleClick(View view) {
        // The detail screen is opened for a result with REMOVE_ITEMS, so the user's removals come
        // back through onActivityResult.
        if (view.getId() == R.id.tv_group_selected_show) {
            ArrayList<SelectedContactInfo> infos = new ArrayList<>();
            infos.addAll(selectedContactInfoList.values());
            Intent intent = new Intent(this, ForwardSelectedDetailActivity.class);
            intent.putExtra(CommonConstant.ForwardConst.FROM_FORWARD_GROUP, true);
            intent.putParcelableArrayListExtra("selectedContacts", infos);
            startActivityForResult(intent, IntentRequestCode.REMOVE_ITEMS);
        } else if (view.getId() == R.id.tv_group_selected_confirm) {
            // Exactly one selection gets the single-target dialog; any other count uses the
            // multi-target dialog.
            if (selectedContactInfoList.size() == 1) {
                SelectedContactInfo info = null;
                // With one entry in the map, the first key is that entry's id.
                String k = (String) selectedContactInfoList.keySet().toArray()[0];
                info = selectedContactInfoList.get(k);

                showSingleForwardDialog(info);
            } else {
                showMultiForwardMessageDialog();
            }
        }
    }

    /**
     * Builds the target list from the map, skipping any entry whose id contains the current user's
     * id. An entry with no type is replaced by a PRIVATE copy, so the stored entry is left
     * unchanged.
     */
    private void showMultiForwardMessageDialog() {
        final ForwardMessageDialog dialog = new ForwardMessageDialog(this);
        dialog.setLayoutRes(R.layout.rce_dialog_forward_message_selected_contact);
        dialog.setTitle(getString(R.string.rce_multi_selected_contact_title));
        List<SelectedContactInfo> infos = new ArrayList<>();
        for (SelectedContactInfo info : selectedContactInfoList.values()) {
            if(info.getId().contains(IMTask.IMKitApi.getCurrentUserId())){
                continue;
            }
            if (info.getConversationType() == null) {

                SelectedContactInfo contactInfo = new SelectedContactInfo();
                contactInfo.setConversationType(Conversation.ConversationType.PRIVATE);
                contactInfo.setName(info.getName());
                contactInfo.setPortraitUrl(info.getPortraitUrl());
                contactInfo.setId(info.getId());
                infos.add(contactInfo);
            } else {
                infos.add(info);
            }
        }
        dialog.setSelectedContactInfoList(infos);
        dialog.setButtonClickedListener(new ForwardMessageDialog.OnPromptButtonClickedListener() {
            @Override
            public void onPositiveButtonClicked() {
               // Counts targets scheduled so far; it drives each target's start delay.
               int i=0;
                for (SelectedContactInfo info : infos) {
                    Conversation.ConversationType type = Conversation.ConversationType.PRIVATE;
                    if (info.getConversationType() == null) {
                        type = Conversation.ConversationType.PRIVATE;
                    } else {
                        type = info.getConversationType();
                    }

                    if(isSingleForward){
                        // An effectively final copy is needed because type is reassigned above and
                        // is captured by the Runnable.
                        Conversation.ConversationType finalType = type;
                        TaskManager.getInstance().getBackgroundHandler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                startForwardMessage(info.getId(), finalType, forwardMessage);
                            }
                        }, i*TIME_DELAY);
                    }else{
                        Conversation.ConversationType finalType1 = type;
                        // Each target starts after the previous target's batch has been scheduled
                        TaskManager.getInstance().getBackgroundHandler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // Inner offsets count from when the outer runnable fires. With two
                                // messages and three targets, the outer delays are 0, 600 and 1200
                                // ms, so the sends land at 0 and 300, 600 and 900, then 1200 and
                                // 1500 ms.
                                for (int i = 0; i < forwardMessages.size(); i++) {
                                    final int finalI = i;
                                    TaskManager.getInstance().getBackgroundHandler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            startForwardMessage(info.getId(), finalType1, forwardMessages.get(finalI));
                                        }
                                    }, i*TIME_DELAY);

                                }
                            }
                        }, forwardMessages.size()*TIME_DELAY * i);
                    }
                    // Incremented in both modes, after the target's posts are scheduled.
                    i++;
                }

                // The toast, result and finish happen right after scheduling, before any delayed
                // send has run.
                Toast.makeText(ForwardSelectGroupActivity.this, getString(R.string.rce_forward__message_success), Toast.LENGTH_SHORT).show();
                setResult(IntentRequestCode.FORWARD_SUCCESS_RETURN);
                finish();
            }

            // A cancel does nothing, so the activity stays open with its selection intact.
            @Override
            public void onNegativeButtonClicked() {

            }
        });
        dialog.show();
    }


    /**
     * Used when the confirm button is pressed with exactly one selected entry, which may be a
     * contact or a group, so the plain portrait is used as the fallback icon.
     */
    private void showSingleForwardDialog(SelectedContactInfo info) {
        final SelectedContactInfo contactInfo = info;
        ForwardMessageDialog dialog = new ForwardMessageDialog(this);
        dialog.setTitle(getString(R.string.rce_selected_contact_title));
        dialog.setName(info.getName());
        dialog.setPortraitUri(info.getPortraitUrl());
        dialog.setLayoutRes(R.layout.rce_dialog_forward_message_selected_contact);
        dialog.setDefaultPortraitIcon(R.drawable.comm_default_portrait);
        dialog.setButtonClickedListener(new ForwardMessageDialog.OnPromptButtonClickedListener() {
            @Override
            public void onPositiveButtonClicked() {
                // A missing conversation type is treated as PRIVATE.
                final Conversation.ConversationType type = contactInfo.getConversationType() == null ? Conversation.ConversationType.PRIVATE : contactInfo.getConversationType();
                // The single message is sent at once. In batch mode message k is posted at k*300
                // ms, as on the group-tap path.
                if(isSingleForward){
                    startForwardMessage(contactInfo.getId(), type, forwardMessage);
                }else{
                    for(int i=0; i<forwardMessages.size(); i++){
                        int finalI = i;
                        TaskManager.getInstance().getBackgroundHandler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                startForwardMessage(contactInfo.getId(), type, forwardMessages.get(finalI));
                            }
                        }, i*TIME_DELAY);

                    }
                }

                // This path uses a different success string from the two other dialogs.
                Toast.makeText(ForwardSelectGroupActivity.this, getString(R.string.rce_select_forward_message_success), Toast.LENGTH_SHORT).show();
                setResult(IntentRequestCode.FORWARD_SUCCESS_RETURN);
                finish();
            }

            @Override
            public void onNegativeButtonClicked() {
            }
        });
        dialog.show();
    }
}
