/*
 * Shows a group's current notice and lets the group's manager create, re-edit or clear it. On
 * creation it reads the group id, then starts two independent asynchronous requests: one switches
 * between an empty layout and a filled layout with author, date, linkified content and a
 * pin-status line; the other shows the three action buttons only when the group's managerId
 * matches the cached user id. Create and re-edit open the edit screen and finish this one at once,
 * while clearing asks for confirmation and returns to the empty layout on success. Viewing a
 * notice can mark it read on the server and post a GroupNoticeReadedEvent on the default EventBus.
 */
package cn.rongcloud.group;

import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.rongcloud.BaseActivity;
import cn.rongcloud.common.CommonConstant;
import cn.rongcloud.common.IconBackgroundView;
import cn.rongcloud.common.IntentRequestCode;
import cn.rongcloud.common.util.DialogUtils;
import cn.rongcloud.common.util.TimeUtil;
import cn.rongcloud.contact.R;
import cn.rongcloud.util.Utils;
import cn.rongcloud.widget.NoDoubleClickListener;
import cn.rongcloud.widget.PromptDialog;

import io.rong.imkit.RceErrorCode;
import io.rong.imkit.config.ConversationClickListener;
import io.rong.imkit.config.RongConfigCenter;
import io.rong.imkit.model.AppNotificationInfo;
import io.rong.imkit.model.GroupInfo;
import io.rong.imkit.model.GroupNoticeInfo;
import io.rong.imkit.model.RouterEvent;
import io.rong.imkit.model.StaffInfo;
import io.rong.imkit.rcelib.AppNotificationTask;
import io.rong.imkit.rcelib.BooleanResultCallback;
import io.rong.imkit.rcelib.CacheTask;
import io.rong.imkit.rcelib.DefaultPortraitGenerate;
import io.rong.imkit.rcelib.GroupTask;
import io.rong.imkit.rcelib.SimpleResultCallback;
import io.rong.imkit.rcelib.UserTask;
import io.rong.imkit.utils.TextViewUtils;
import io.rong.imkit.widget.ILinkClickListener;
import io.rong.imkit.widget.LinkTextViewMovementMethod;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.greenrobot.eventbus.EventBus;

/**
 * 群公告预览页
 */
public class GroupNoticeActivity extends BaseActivity {

    /**
     * Read from the GROUP_ID extra before either request starts, then used by every GroupTask call
     * and passed on to the edit screen.
     */
    private String groupId;
    //clear notice
    private Button btnClear;
    //修改
    private Button btnReEdit;
    //创建
    private Button btnCreate;
    //置顶
    private TextView topDeadline;
    //发布的群名头像
    private ImageView ivAvatar;
    //发布的群名and时间
    private TextView tvName, tvPublishTime;
    //发布的群公告内容
    private TextView tvNoticeContent;
    //无内容空布局
    private RelativeLayout rlyEmpty;
    /**
     * Holds the author row, publish time and content; it is shown exactly when rlyEmpty is hidden,
     * and the reverse.
     */
    private LinearLayout linearNoticeContainer;

    @Override
    protected void createApp(Bundle savedInstanceState) {
        super.createApp(savedInstanceState);
        setContentView(R.layout.rce_activity_group_notice);
        // initView must run first because both request callbacks below write into the views it
        // looks up, and groupId must be set before either request is sent.
        initView();
        groupId = getIntent().getStringExtra(CommonConstant.ContactConst.GROUP_ID);
        initGroupNotice();
        initMuteStatus();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }


    /**
     * 根据是否为群主 确定按钮是否显示
     */
    private void initMuteStatus() {
        // Until this succeeds the buttons keep the visibility from the layout; there is no failure
        // override here, so on error they stay that way.
        GroupTask.getInstance().getGroupInfoById(groupId, false, false, new SimpleResultCallback<GroupInfo>() {
            @Override
            public void onSuccessOnUiThread(GroupInfo result) {
                if (!isNoticeButtonVisible(result)) {
                    btnReEdit.setVisibility(View.GONE);
                    btnCreate.setVisibility(View.GONE);
                    btnClear.setVisibility(View.GONE);
                    return;
                }
                btnReEdit.setVisibility(View.VISIBLE);
                btnCreate.setVisibility(View.VISIBLE);
                btnClear.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * 判断按钮是否显示
     */
    private boolean isNoticeButtonVisible(GroupInfo groupInfo) {
        // TextUtils.equals treats two nulls as equal, so a group with no managerId matches only
        // when the cached user id is also null.
        if (!TextUtils.equals(groupInfo.getManagerId(), CacheTask.getInstance().getUserId())) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * 设置群公告相关信息
     */
    private void initGroupNotice() {
        showLoading();
        // Loading is cancelled on both paths. A null result and a GROUP_NOTICE_NOT_FOUND error
        // both give the empty layout; any other error leaves the layout as it was after the
        // superclass handles the error.
        GroupTask.getInstance().getGroupNotice(groupId, new SimpleResultCallback<GroupNoticeInfo>() {
            @Override
            public void onSuccessOnUiThread(GroupNoticeInfo result) {
                cancelLoading();
                if (result == null) {
                    setEmptyStatus();
                } else {
                    setNoticeStatus(result);
                }
            }

            @Override
            public void onFailOnUiThread(RceErrorCode error) {
                super.onFailOnUiThread(error);
                if (RceErrorCode.GROUP_NOTICE_NOT_FOUND.equals(error)) {
                    setEmptyStatus();
                }
                cancelLoading();
            }
        });
    }

    private void sendGroupNoticeReaded(GroupNoticeInfo notice) {
        if (notice == null) {
            return;
        }

        // The locally stored "GroupNotice" notification record is the read marker. With no record
        // the notice is always marked read; otherwise only a strictly newer notice is, e.g.
        // createTime 2000 with sentTime 1500 marks it, while sentTime 2000 does not.
        AppNotificationInfo readInfo = AppNotificationTask.getInstance().getAppNotificationInfoFromDB(groupId, "GroupNotice");
        if (readInfo == null) {
            GroupTask.getInstance().setGroupNoticeReaded(groupId, null);
        } else if (notice.getCreateTime() > readInfo.getSentTime()) {
            GroupTask.getInstance().setGroupNoticeReaded(groupId, null);
        }
    }

    /**
     * 设置群公告为空
     */
    private void setEmptyStatus() {
        rlyEmpty.setVisibility(View.VISIBLE);
        linearNoticeContainer.setVisibility(View.GONE);
        topDeadline.setVisibility(View.GONE);
        // Each call replaces the create button's listener, so reaching the empty state again, as
        // after a clear, rebinds it. The editor gets no GROUP_NOTICE extra here, so it opens
        // blank.
        btnCreate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(GroupNoticeActivity.this, GroupNoticeEditActivity.class);
                intent.putExtra(CommonConstant.ContactConst.GROUP_ID, groupId);
                // Request code CREATE_GROUP_NOTICE is the code checked in onActivityResult.
                startActivityForResult(intent, IntentRequestCode.CREATE_GROUP_NOTICE, ActivityOptions.makeCustomAnimation(GroupNoticeActivity.this
                        , R.anim.dialog_right_in, R.anim.dialog_right_out).toBundle());
                finish();
            }
        });
    }

    /**
     * 设置群公告不为空
     */
    private void setNoticeStatus(GroupNoticeInfo result) {
        rlyEmpty.setVisibility(View.GONE);
        linearNoticeContainer.setVisibility(View.VISIBLE);
        topDeadline.setVisibility(View.VISIBLE);
        // Read marking happens as soon as a notice is shown, before the author lookup finishes.
        sendGroupNoticeReaded(result);
        // Author name and avatar arrive asynchronously and fill in after the rest of the layout.
        // The name is the group-specific display name looked up in the cache, given the staff's id
        // and name.
        UserTask.getInstance().getStaffInfo(result.getCreatorId(), new SimpleResultCallback<StaffInfo>() {
            @Override
            public void onSuccessOnUiThread(StaffInfo staffInfo) {
                tvName.setText(GroupTask.getInstance().getStaffDisplayNameInGroupFromCache(groupId, staffInfo.getUserId(), staffInfo.getName()));
                String url = staffInfo.getPortraitUrl();
                // A null or empty portrait URL falls back to an avatar generated from the staff
                // info.
                if (TextUtils.isEmpty(url)) {
                    url = DefaultPortraitGenerate.generateDefaultAvatar(staffInfo);
                }
                RongConfigCenter.featureConfig().getKitImageEngine().loadCirclePortraitImage(ivAvatar.getContext(), url, ivAvatar);
            }
        });
        // createTime is used as epoch milliseconds, formatted with the date pattern taken from a
        // string resource.
        tvPublishTime.setText(String.format(getString(R.string.rce_group_announcement_publish_time), new SimpleDateFormat(getString(R.string.rce_year_month_day_with_text_bar)).format(new Date(result.getCreateTime()))));
        processTextView(this, result.getContent(), tvNoticeContent);
        // Pin line by strategy: ALWAYS shows the always-pinned label; NO_SET and unknown values
        // clear it; CLICK_CANCEL shows its label and posts the read event; DEAD_LINE shows the
        // deadline and posts the event only once now reaches it. With deadline 1000, now 999 posts
        // nothing and now 1000 posts.
        GroupNoticeInfo.TopSet topSet = result.getExt();
        if (topSet != null) {
            int topType = topSet.toppingStrategy;
            if (topType == GroupNoticeInfo.GroupNoticetoppingStrategy.ALWAYS.value) {
                topDeadline.setText(getString(R.string.rce_group_notice_top_deadline, getString(R.string.qf_txt_always_pin)));
            } else if (topType == GroupNoticeInfo.GroupNoticetoppingStrategy.NO_SET.value) {
                topDeadline.setText("");
            } else if (topType == GroupNoticeInfo.GroupNoticetoppingStrategy.CLICK_CANCEL.value) {
                topDeadline.setText(getString(R.string.rce_group_notice_top_deadline, getString(R.string.rce_group_notice_publish_set_top_click_cancel)));
                EventBus.getDefault().post(new RouterEvent.GroupNoticeReadedEvent(groupId));
            } else if (topType == GroupNoticeInfo.GroupNoticetoppingStrategy.DEAD_LINE.value) {
                long deleteEventTime = topSet.deadline;
                String timeStr = String.format(getString(R.string.rce_group_notice_top_deadline), getString(R.string.rce_group_notice_publish_set_top_deadline_title) + formatTime(deleteEventTime));
                topDeadline.setText(timeStr);
                if (System.currentTimeMillis() >= deleteEventTime) {
                    EventBus.getDefault().post(new RouterEvent.GroupNoticeReadedEvent(groupId));
                }
            } else {
                topDeadline.setText("");
            }
        } else {
            // A notice with no ext is handled like click-to-cancel: the same label format, with a
            // literal text, and the same read event.
            topDeadline.setText(getString(R.string.rce_group_notice_top_deadline, "点击后取消置顶"));
            EventBus.getDefault().post(new RouterEvent.GroupNoticeReadedEvent(groupId));
        }
        // The editor is seeded with the displayed content converted by toString, which gives plain
        // text without the link spans.
        btnReEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(GroupNoticeActivity.this, GroupNoticeEditActivity.class);
                intent.putExtra(CommonConstant.ContactConst.GROUP_ID, groupId);
                intent.putExtra(CommonConstant.ContactConst.GROUP_NOTICE, tvNoticeContent.getText().toString());
                startActivityForResult(intent, IntentRequestCode.CREATE_GROUP_NOTICE, ActivityOptions.makeCustomAnimation(GroupNoticeActivity.this
                        , R.anim.dialog_right_in, R.anim.dialog_right_out).toBundle());
                finish();
            }
        });
        // Clearing needs a positive answer in the confirm dialog; the negative button does
        // nothing.
        btnClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogUtils.confirm(GroupNoticeActivity.this, "", getString(R.string.rce_group_confirm_clear_notice), getString(R.string.qf_txt_confirm), getString(R.string.qf_txt_cancel), new PromptDialog.OnPromptButtonClickedListener() {
                    @Override
                    public void onPositiveButtonClicked() {
                        clearNotice();
                    }

                    @Override
                    public void onNegativeButtonClicked() {

                    }
                }).show();

            }
        });
    }

    /**
     * Formats a pin deadline in milliseconds with the date-and-time pattern held in a string
     * resource, via TimeUtil.
     */
    private String formatTime(long time) {
        return TimeUtil.formatTimeSimpleToStringByDefaultLocal(time, GroupNoticeActivity.this.getString(R.string.rce_year_month_day_hour_seconds));
    }

    /**
     * 清空群公告
     */
    private void clearNotice() {
        // Without network the request is never sent; the user only sees a toast and the layout
        // stays unchanged.
        if (!Utils.isNetWorkAvailable(this)) {
            Toast.makeText(GroupNoticeActivity.this, R.string.rce_tips_net_work_error, Toast.LENGTH_SHORT).show();
            return;
        }
        GroupTask.getInstance().clearGroupNotice(groupId, new BooleanResultCallback() {
            @Override
            public void onTrueOnUiThread() {
                // On success the notice is marked read, then the empty layout is shown, which also
                // rebinds the create button.
                GroupTask.getInstance().setGroupNoticeReaded(groupId, null);

                Toast.makeText(GroupNoticeActivity.this, GroupNoticeActivity.this.getString(R.string.rce_group_notice_clear_success), Toast.LENGTH_SHORT).show();
                setEmptyStatus();
            }

            @Override
            public void onFalseOnUiThread(RceErrorCode errorCode) {
                super.onFalseOnUiThread(errorCode);
                // Only the manager-only error gets its own message; every other failure shows the
                // generic clear-failed toast.
                if (RceErrorCode.GROUP_OPERATION_MANAGER_ONLY.equals(errorCode)) {
                    Toast.makeText(GroupNoticeActivity.this, GroupNoticeActivity.this.getString(R.string.rce_group_manager_only_operate_notice), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(GroupNoticeActivity.this, GroupNoticeActivity.this.getString(R.string.rce_group_notice_clear_fail), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * All view lookups happen here once; every later method relies on these fields being non-null.
     */
    private void initView() {
        rlyEmpty = findViewById(R.id.rly_group_notice_empty);
        linearNoticeContainer = findViewById(R.id.rce_group_notice_container);
        btnReEdit = findViewById(R.id.btn_group_notice_reedit);
        btnClear = findViewById(R.id.btn_group_notice_clear);
        btnCreate = findViewById(R.id.btn_group_notice_create);
        topDeadline = findViewById(R.id.rce_group_notice_top_deadline);
        ivAvatar = findViewById(R.id.rce_group_notice_portrait);
        tvName = findViewById(R.id.rce_group_notice_name);
        tvPublishTime = findViewById(R.id.rce_group_notice_time);
        tvNoticeContent = findViewById(R.id.rce_group_notice_content);
    }


    /**
     * The back icon uses NoDoubleClickListener, so repeated taps do not call finish several times.
     */
    @Override
    public void onCreateActionBar(ActionBar actionBar) {
        super.onCreateActionBar(actionBar);
        View actionBarView = actionBar.setActionBar(R.layout.common_actionbar_option_text);
        IconBackgroundView ibBack = actionBarView.findViewById(R.id.ibtn_back);
        TextView tvTitle = actionBarView.findViewById(R.id.tv_title);
        tvTitle.setText(R.string.rce_group_notice);
        ibBack.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK result from request CREATE_GROUP_NOTICE closes this screen.
        if (requestCode == IntentRequestCode.CREATE_GROUP_NOTICE && resultCode == RESULT_OK) {
            finish();
        }
    }


    /**
     * getSpannable returns text that is set immediately; when its callback later delivers a
     * finished builder, textView.post applies it on the view's UI thread, whatever thread the
     * callback ran on.
     */
    private void processTextView(final Context context, String patternText, final TextView textView) {
        textView.setText(TextViewUtils.getSpannable(patternText, new TextViewUtils.RegularCallBack() {
            @Override
            public void finish(final SpannableStringBuilder builder) {
                textView.post(new Runnable() {
                    @Override
                    public void run() {
                        textView.setText(builder);
                    }
                });
            }
        }));
        // A link is first offered to the configured ConversationClickListener; if that returns
        // true, handling stops. Otherwise a link whose lowercased form starts with "http", which
        // also covers "https", opens the webview action inside this package with the original-case
        // URL. Null, empty or other links return false.
        textView.setMovementMethod(new LinkTextViewMovementMethod(new ILinkClickListener() {
            @Override
            public boolean onLinkClick(String link) {
                boolean result = false;
                if (link != null && !link.isEmpty()) {
                    String mLinkUrl = link.toLowerCase();
                    ConversationClickListener listener = RongConfigCenter.conversationConfig().getConversationClickListener();
                    if (listener != null) {
                        result = listener.onMessageLinkClick(context, link, null);
                    }
                    if (listener != null && result) {
                        return result;
                    }
                    if (mLinkUrl.startsWith("http") || mLinkUrl.startsWith("https")) {
                        Intent intent = new Intent("io.rong.imkit.intent.action.webview");
                        intent.setPackage(getPackageName());
                        intent.putExtra("url", link);
                        startActivity(intent);
                        return true;
                    }
                }
                return result;
            }
        }));
    }
}
