/*
 * Screen for writing or editing one auto-reply text and choosing up to two staff members to
 * @-mention in it. The caller's reply list and an optional edit position arrive through the
 * intent, and a position of -1 means a new reply is being created. Mentions are kept twice: as
 * user ids that drive the chip row above the editor, and as MentionBlock spans that follow each
 * "@name" through text edits so that a span is dropped when it is broken or backspaced. Saving
 * returns the whole updated list as the activity result.
 */
package cn.rongcloud.rce.kit.ui.me.status;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.rongcloud.BaseActivity;
import cn.rongcloud.common.CommonConstant;
import cn.rongcloud.common.util.ToastUtil;
import cn.rongcloud.rce.kit.R;
import cn.rongcloud.select.SelectStaffActivity;
import cn.rongcloud.widget.NoDoubleClickListener;
import cn.rongcloud.widget.SwitchButton;

import io.rong.imkit.feature.mention.MentionBlock;
import io.rong.imkit.model.AutoReplyMentionedInfo;
import io.rong.imkit.model.AutoReplyModel;
import io.rong.imkit.model.StaffInfo;
import io.rong.imkit.rcelib.FeatureConfigManager;
import io.rong.imkit.userinfo.cache.UserDataCacheManager;
import io.rong.imkit.utils.RongUtils;
import io.rong.imkit.widget.KeyListenerEditText;
import io.rong.imlib.model.MentionedInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AutoReplyCreateActivity extends BaseActivity {
    private TextView tvCustomNavOption;
    private LinearLayout llyMentionInfo;
    private KeyListenerEditText etAutoReplyContent;
    private SwitchButton swbOpenNotice;
    /**
     * Longest reply accepted on save; it also fills the hint text.
     */
    private final int MAX_EDIT_COUNT = 100;
    private final int MAX_AT_MEMBERS_COUNT = 2;
    private List<AutoReplyModel> autoReplyList = new ArrayList<>();
    /**
     * Index of the reply being edited, or -1 when a new reply is being created; the startActivity
     * helper never sets it, so that path always creates.
     */
    private int autoReplyEditPosition;
    private String orignEditContent;
    private AutoReplyModel editModel;
    private List<String> mentionUserIdList = new ArrayList<>();
    /**
     * Mirrors the notice switch and is copied onto the saved model.
     */
    private boolean tipFlag = true;
    private Map<String, MentionBlock> mentionBlocks = new HashMap<>();

    @Override
    protected void createApp(Bundle savedInstanceState) {
        super.createApp(savedInstanceState);
        setContentView(R.layout.rce_activity_auto_reply_create);
        initView();
    }

    private void initView() {
        autoReplyList = getIntent().getParcelableArrayListExtra(CommonConstant.AutoReplyConst.AUTO_REPLY_MODEL_LIST);
        autoReplyEditPosition = getIntent().getIntExtra(CommonConstant.AutoReplyConst.AUTO_REPLY_MODEL_POSITION, -1);
        etAutoReplyContent = findViewById(R.id.et_auto_reply_content);
        etAutoReplyContent.setHint(getString(R.string.qf_txt_auto_reply_edit_content_max_count, MAX_EDIT_COUNT));
        etAutoReplyContent.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int delta) {
                // Nothing inserted: treat as a deletion and shift blocks back by the removed length
                if (delta == 0) {
                    // Pure deletion: move the index to the end of the removed range and make the
                    // shift negative, e.g. removing 3 chars at 5 gives start 8 and delta -3.
                    start = start + before;
                    delta = -before;
                }
                // A block is broken when the edit index falls strictly inside it; editing exactly
                // at its start or end leaves it intact.
                MentionBlock brokenMentionedBlock = getBrokenMentionedBlock(start);
                if (brokenMentionedBlock != null) {
                    mentionUserIdList.remove(brokenMentionedBlock.userId);
                    mentionBlocks.remove(brokenMentionedBlock.userId);
                    refreshMentionInfoView();
                }
                // Runs after the broken block is removed, so only surviving blocks are shifted.
                offsetMentionedBlocks(start, delta);
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Save is enabled only for non-empty text; this needs tvCustomNavOption, which is
                // assigned in onCreateActionBar, to be set before any text change arrives here.
                tvCustomNavOption.setEnabled(s.length() > 0);
            }
        });
        etAutoReplyContent.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_DEL && event.getAction() == KeyEvent.ACTION_DOWN) {
                    final int start = etAutoReplyContent.getSelectionStart();
                    // Backspace with the cursor right after a mention removes the name in one
                    // step.
                    if (start > 0 && mentionBlocks.size() > 0) {
                        MentionBlock deletedMentionBlock = getDeleteMentionedBlock(start);
                        if (deletedMentionBlock != null) {
                            // The block's name has no "@", so only the name is cut; for "@Ann" at
                            // 0..4 with the cursor at 4, chars 1..4 go and the cursor lands at 1.
                            int iStart = start - deletedMentionBlock.name.length();
                            etAutoReplyContent.getEditableText().delete(iStart, start);
                            etAutoReplyContent.setSelection(iStart);
                            mentionUserIdList.remove(deletedMentionBlock.userId);
                            mentionBlocks.remove(deletedMentionBlock.userId);
                            refreshMentionInfoView();
                        }
                    }
                }
                // Not consuming the key lets the editor's own backspace run next, at the new
                // cursor right after the "@".
                return false;
            }
        });
        llyMentionInfo = findViewById(R.id.lly_mention_info);
        swbOpenNotice = findViewById(R.id.lisb_open_notice);
        swbOpenNotice.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                tipFlag = isChecked;
            }
        });

        addDefaultMentionInfo();

        // Edit mode: load the stored text and mention ids, redraw the chips, then rebuild spans by
        // finding each "@name" already in the text.
        if (autoReplyEditPosition != -1) {
            editModel = autoReplyList.get(autoReplyEditPosition);
            orignEditContent = editModel.getContent();
            etAutoReplyContent.setText(orignEditContent);
            etAutoReplyContent.setSelection(orignEditContent.length());
            etAutoReplyContent.requestFocus();
            if(editModel.getMentionedInfo() != null){
                mentionUserIdList = editModel.getMentionedInfo().getUserIdList();
            }
            swbOpenNotice.setChecked(editModel.getTipFlag());
            refreshMentionInfoView();
            addNewMentionInfoText(false);
        } else {
            swbOpenNotice.setChecked(true);
        }
    }

    /**
     * Appends the clickable "@" chip that opens the staff picker; other chips are inserted before
     * it.
     */
    private void addDefaultMentionInfo() {
        TextView tvAtInfo = new TextView(this);
        tvAtInfo.setBackgroundResource(R.drawable.layout_auto_reply_at_bg);
        int dip2px4 = RongUtils.dip2px(4);
        int dip2px8 = RongUtils.dip2px(8);
        tvAtInfo.setPadding(dip2px8, dip2px4, dip2px8, dip2px4);
        tvAtInfo.setText(R.string.qf_txt_auto_reply_at_default);
        tvAtInfo.setTextColor(getColor(R.color.qf_color_comm_blue));
        tvAtInfo.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.leftMargin = RongUtils.dip2px(5);
        llyMentionInfo.addView(tvAtInfo, params);
        tvAtInfo.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                // Blocks opening the picker once two members are already mentioned.
                if (mentionUserIdList.size() == MAX_AT_MEMBERS_COUNT) {
                    ToastUtil.showToast(getString(R.string.qf_txt_auto_reply_at_max_members_count, MAX_AT_MEMBERS_COUNT));
                    return;
                }
                ArrayList<String> disableContacts = new ArrayList<>();
                // The file-transfer robot and members already mentioned are passed as disabled
                // choices, and the current ids are passed as a separate copy.
                disableContacts.add(FeatureConfigManager.getInstance().getFileTransferRobotId());
                disableContacts.addAll(mentionUserIdList);
                SelectStaffActivity.startSelectActivity(AutoReplyCreateActivity.this,
                        new ArrayList<>(mentionUserIdList), disableContacts, false,
                        false, CommonConstant.PickConst.SelectMode.MULTI);
            }
        });
    }

    private void addNormalMentionInfo(String content) {
        TextView tvAtInfo = new TextView(this);
        tvAtInfo.setBackgroundResource(R.drawable.layout_auto_reply_at_bg);
        int dip2px4 = RongUtils.dip2px(4);
        int dip2px8 = RongUtils.dip2px(8);
        tvAtInfo.setPadding(dip2px8, dip2px4, dip2px8, dip2px4);
        tvAtInfo.setText(content);
        tvAtInfo.setTextColor(getColor(R.color.qf_color_comm_black));
        tvAtInfo.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.leftMargin = RongUtils.dip2px(5);
        // Inserting at index 0 places each new chip in front of earlier ones, so ids [A, B] show
        // as B, A, then the default chip.
        llyMentionInfo.addView(tvAtInfo, 0, params);
    }

    private void addNewMentionInfoText(boolean isNewAddReply) {
        if(mentionUserIdList != null){
            // The cursor is read once, so every insert goes at this same index.
            int selectionStart = etAutoReplyContent.getSelectionStart();
            for(String userid : new ArrayList<>(mentionUserIdList)){
                StaffInfo staffCacheInfo = UserDataCacheManager.getInstance().getStaffInfoOnlyCache(userid, false);
                // Users without a cached staff record get no text and no span.
                if(staffCacheInfo == null){
                    continue;
                }
                String content = "@" + staffCacheInfo.getName();
                String editContent = etAutoReplyContent.getText().toString();
                if(isNewAddReply){
                    if(editContent.contains(content)){
                        continue;
                    }
                    int selectionEnd = selectionStart + content.length();
                    // The block is registered before its text is inserted, so the resulting
                    // onTextChanged sees it with offset false and leaves it in place; with the
                    // cursor at 0, A's block is 0..2, then B's insert at 0 shifts A to 2..4 while
                    // B stays 0..2.
                    addMentionMember(selectionStart, selectionEnd, userid, staffCacheInfo.getName());
                    etAutoReplyContent.getEditableText().insert(selectionStart, content);
                    etAutoReplyContent.setSelection(selectionEnd);
                }else {
                    // Only the first occurrence of "@name" is bound to the user.
                    int start = editContent.indexOf(content);
                    if(start >= 0){
                        addMentionMember(start, start + content.length(), userid, staffCacheInfo.getName());
                    }
                }
            }
        }
    }

    /**
     * Rebuilds the whole chip row from mentionUserIdList; users without a cached name are skipped.
     */
    private void refreshMentionInfoView() {
        if (mentionUserIdList != null) {
            llyMentionInfo.removeAllViews();
            addDefaultMentionInfo();
            List<String> userIds = new ArrayList<>(mentionUserIdList);
            for (String mentionUserId : userIds) {
                StaffInfo staffCacheInfo = UserDataCacheManager.getInstance().getStaffInfoOnlyCache(mentionUserId, false);
                if(staffCacheInfo != null && !TextUtils.isEmpty(staffCacheInfo.getName())){
                    addNormalMentionInfo("@" + staffCacheInfo.getName());
                }
            }
            llyMentionInfo.invalidate();
        }
    }

    private void addMentionMember(int start, int end, String userId, String name) {
        MentionBlock mentionBlock = new MentionBlock();
        mentionBlock.start = start;
        mentionBlock.end = end;
        mentionBlock.name = name;
        mentionBlock.userId = userId;
        // A new block is not shifted by the next text change; see offsetMentionedBlocks.
        mentionBlock.offset = false;
        mentionBlocks.put(userId, mentionBlock);
    }

    @Override
    protected void resumeApp() {
        super.resumeApp();
    }

    /**
     * Finds the block whose end equals the cursor, i.e. the cursor sits right after its name.
     */
    private MentionBlock getDeleteMentionedBlock(int index) {
        if (mentionBlocks == null) {
            return null;
        }
        Collection<MentionBlock> mentionBlockList = mentionBlocks.values();
        for (MentionBlock block : mentionBlockList) {
            if (index == block.end) {
                return block;
            }
        }
        return null;
    }

    /**
     * Shifts every block that starts at or after the index, but a block still flagged offset false
     * is skipped for this one change; afterwards every block is flagged true so later edits move
     * it.
     */
    private void offsetMentionedBlocks(int index, int offset) {
        if (mentionBlocks != null) {
            Collection<MentionBlock> mentionBlockList = mentionBlocks.values();
            for (MentionBlock mentionBlock : mentionBlockList) {
                if (index <= mentionBlock.start) {
                    if (mentionBlock.offset) {
                        mentionBlock.start += offset;
                        mentionBlock.end += offset;
                    }
                }
                mentionBlock.offset = true;
            }
        }
    }

    private MentionBlock getBrokenMentionedBlock(int index) {
        Collection<MentionBlock> mentionBlockList = mentionBlocks.values();
        for (MentionBlock mentionBlock : mentionBlockList) {
            // The offset flag keeps a block whose own text is being inserted from counting as
            // broken.
            if (mentionBlock.offset && index < mentionBlock.end && index > mentionBlock.start) {
                return mentionBlock;
            }
        }
        return null;
    }


    @Override
    public void onCreateActionBar(ActionBar actionBar) {
        super.onCreateActionBar(actionBar);
        View customView = actionBar.setActionBar(R.layout.rce_actionbar_option_text_only);
        TextView tvBack = customView.findViewById(R.id.tv_custom_nav_back);
        TextView tvTitle = customView.findViewById(R.id.tv_custom_nav_title);
        tvCustomNavOption = customView.findViewById(R.id.tv_custom_nav_option);
        tvBack.setText(R.string.rce_cancel);
        tvBack.setTextColor(getResources().getColor(R.color.rce_change_text_hint));
        tvTitle.setText(R.string.qf_txt_auto_reply_create_title);
        tvCustomNavOption.setText(R.string.rce_save);
        tvBack.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                AutoReplyCreateActivity.this.finish();
                AutoReplyCreateActivity.this.overridePendingTransition(cn.rongcloud.common.R.anim.dialog_right_in,
                        cn.rongcloud.common.R.anim.dialog_right_out);
            }
        });
        tvCustomNavOption.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                String newContent = etAutoReplyContent.getText().toString();
                // Over-long text keeps the screen open with a toast instead of saving.
                if (!TextUtils.isEmpty(newContent) && newContent.length() > MAX_EDIT_COUNT) {
                    ToastUtil.showToast(getString(R.string.qf_txt_auto_reply_edit_content_max_count_toast, MAX_EDIT_COUNT));
                    return;
                }
                Intent resultIntent = new Intent();
                // The full list is returned, not just the edited or new entry.
                resultIntent.putParcelableArrayListExtra(CommonConstant.AutoReplyConst.AUTO_REPLY_MODEL_LIST, new ArrayList<>(getFinalAutoReplyList(newContent)));
                setResult(RESULT_OK, resultIntent);
                AutoReplyCreateActivity.this.finish();
                AutoReplyCreateActivity.this.overridePendingTransition(cn.rongcloud.common.R.anim.dialog_right_in,
                        cn.rongcloud.common.R.anim.dialog_right_out);
            }
        });
    }

    private List<AutoReplyModel> getFinalAutoReplyList(String newContent) {
        if (autoReplyEditPosition != -1) {
            editModel.setContent(newContent);
            // Mention info is replaced only when at least one user is mentioned.
            if(mentionUserIdList.size() > 0){
                AutoReplyMentionedInfo newMentionedInfo = new AutoReplyMentionedInfo(MentionedInfo.MentionedType.PART.getValue(), mentionUserIdList);
                editModel.setMentionedInfo(newMentionedInfo);
            }
            editModel.setTipFlag(tipFlag);
            autoReplyList.set(autoReplyEditPosition, editModel);
        } else {
            // A new reply becomes the only open one: every existing entry is switched off first.
            autoReplyList.forEach(autoReplyModel -> {
                autoReplyModel.setOpenFlag(false);
            });
            AutoReplyModel autoReplyModel = new AutoReplyModel();
            autoReplyModel.setId(-1);
            autoReplyModel.setObjectName("Txt");
            autoReplyModel.setOpenFlag(true);
            autoReplyModel.setContent(newContent);
            autoReplyModel.setTipFlag(tipFlag);
            if(mentionUserIdList.size() > 0){
                AutoReplyMentionedInfo mentionedInfo = new AutoReplyMentionedInfo(MentionedInfo.MentionedType.PART.getValue(), mentionUserIdList);
                autoReplyModel.setMentionedInfo(mentionedInfo);
            }
            // The new reply goes just before the last entry, e.g. with 3 entries it lands at index
            // 2 and the old last entry stays last.
            autoReplyList.add(autoReplyList.size() - 1, autoReplyModel);
        }
        return autoReplyList;
    }


    public static void startActivity(Activity context, ArrayList<AutoReplyModel> autoReplyList, int requestCode) {
        Intent intent = new Intent(context, AutoReplyCreateActivity.class);
        intent.putParcelableArrayListExtra(CommonConstant.AutoReplyConst.AUTO_REPLY_MODEL_LIST, autoReplyList);
        context.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }
        switch (requestCode) {
            case 102:
                // The picker's ids replace the current mention list as a whole.
                final ArrayList<String> pickedIds = data.getStringArrayListExtra("selectedContactIds");
                // More than two picks are rejected with a toast and the previous mentions are
                // kept.
                if (pickedIds.size() > MAX_AT_MEMBERS_COUNT) {
                    ToastUtil.showToast(getString(R.string.qf_txt_auto_reply_at_max_members_count, MAX_AT_MEMBERS_COUNT));
                } else {
                    mentionUserIdList = new ArrayList<>(pickedIds);
                    refreshMentionInfoView();
                    addNewMentionInfoText(true);
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }
}
