/*
 * Shows a public-service article in a web view, with a native panel under it for view count, like,
 * favorite, share and a comment list with replies. Once a page finishes loading, the activity
 * fetches the article's config (counts, which controls are on, like and favorite state) and its
 * comment list. Each successful comment submit, delete, top, untop or reply runs both fetches
 * again. Comments arrive in one response and are paged locally: the first loadPageSize are added
 * to the adapter, and the rest wait in lastCommentList until the outer scroll view nears its
 * bottom. Favorite, unfavorite and share go out as EventBus events, and comment operations come
 * back in as events handled on the main thread.
 */
package cn.rongcloud.rce.kit.ui.chat.ps;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.rongcloud.common.manager.ThreadManager;
import cn.rongcloud.common.util.FileUtil;
import cn.rongcloud.common.util.KeyBoardUtil;
import cn.rongcloud.common.util.PermissionDialogUtil;
import cn.rongcloud.common.util.SoftKeyBoardListener;
import cn.rongcloud.common.util.SystemUtil;
import cn.rongcloud.common.util.ToastUtil;
import cn.rongcloud.radar.RadarUtils;
import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.ui.me.status.PersonalStatusEmotionSelectDialog;
import cn.rongcloud.rce.kit.ui.widget.FloatBtnWindow;
import cn.rongcloud.web.BaseWebActivity;
import cn.rongcloud.web.BaseWebView;
import cn.rongcloud.widget.NoDoubleClickListener;
import cn.rongcloud.widget.PromptDialog;
import cn.rongcloud.widget.dialog.BottomMenuDialogNew;

import com.tencent.smtt.sdk.WebView;
import com.xuexiang.xaop.util.PermissionUtils;
import com.xuexiang.xutil.display.ScreenUtils;

import io.rong.imkit.RceErrorCode;
import io.rong.imkit.feature.emoticon.AndroidTextEmotionController;
import io.rong.imkit.model.GroupInfo;
import io.rong.imkit.model.GroupMemberInfo;
import io.rong.imkit.model.RouterEvent;
import io.rong.imkit.model.StaffInfo;
import io.rong.imkit.model.imenum.CommentOperation;
import io.rong.imkit.model.response.PublicServiceCommentListRepo;
import io.rong.imkit.model.response.PublicServiceConfigInfoRepo;
import io.rong.imkit.rcelib.PublicServiceTask;
import io.rong.imkit.rcelib.SimpleResultCallback;
import io.rong.imkit.userinfo.cache.UserDataCacheManager;
import io.rong.imkit.userinfo.model.GroupUserInfo;
import io.rong.imkit.utils.RouteUtils;
import io.rong.imlib.model.Group;
import io.rong.imlib.model.UserInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Observes the user data cache only to refresh commenter names and avatars through onStaffUpdate;
 * the group and user callbacks are left empty.
 */
public class PublicServiceDetailsWebActivity extends BaseWebActivity implements UserDataCacheManager.UserDataObserver {
    //webview
    private BaseWebView currentWebView;
    /**
     * The native panel below the web page, inflated once in createApp and hidden while the base
     * class shows a custom view.
     */
    private View commentsView;
    private RecyclerView rvTotalComments;
    private PublicServiceDetailsCommentsListAdapter totalAdapter;
    private TextView tvBrowseCount;
    private LinearLayout llyConfigInfo;
    private CheckBox cbLike;
    private TextView tvCommentCount;
    private TextView tvWriteComment;
    private TextView tvShare;
    private CheckBox cbCollect;

    //评论提交
    private LinearLayout llyWriteComments;
    private TextView tvCommentCancel;
    private EditText etWriteComment;
    private ImageView ivEmotion;
    private Button btnCommentSubmit;
    //对评论回复
    private FloatBtnWindow floatBtnWindow;
    /**
     * Inflated again on each reply, so text typed for an earlier reply is not carried over.
     */
    private View inputEditView;
    private EditText replyInputEdit;
    /**
     * Id of the comment being replied to; set when the reply popup opens and read when the reply
     * button is tapped.
     */
    private String replyCommentId;

    //获取公众号的信息用到的 messageUid
    private String messageUid;

    private boolean isLoading;
    /**
     * Set true on each load of the comments; stays true until a page shorter than or equal to
     * loadPageSize has been shown.
     */
    private boolean hasMore = true;
    /**
     * Comments from the total list not yet added to the adapter. Each one is a subList view of the
     * list passed to setUIList.
     */
    private List<PublicServiceCommentListRepo.CommentInfo> lastCommentList;
    /**
     * Number of top-level comments added per page; their replies are added with them and don't
     * count toward it.
     */
    private int loadPageSize = 30;
    private int lastVisibleItem;

    /**
     * Taken from the config response's logId; it stays 0 until that response arrives, so a like or
     * comment sent earlier uses "0".
     */
    private int articleId;
    /**
     * Favorite record id from the config, sent with the unfavorite event so the receiver knows
     * which favorite to remove.
     */
    private String favId;
    /**
     * Screen y of the scroll view's top, measured on the first scrollByDistance call and cached
     * while it's nonzero.
     */
    private int nestedScrollViewTop;
    /**
     * Spacer under the comment input whose height follows the soft keyboard, so the input can be
     * scrolled above the keyboard.
     */
    private View viewSpace;

    @Override
    protected void createApp(Bundle savedInstanceState) {
        // The base class must be created first, because the panel is added into its root and the
        // scroll listener uses its mSrollView.
        super.createApp(savedInstanceState);
        // Registered so that onStaffUpdate can refresh names and avatars once the cache has them.
        // Both registrations are undone in onDestroy.
        UserDataCacheManager.getInstance().addUserDataObserver(this);
        EventBus.getDefault().register(this);
        //初始化弹窗
        floatBtnWindow = new FloatBtnWindow(PublicServiceDetailsWebActivity.this);
        // Guards against inflating and adding the comments panel twice.
        if (commentsView == null) {
            commentsView = getLayoutInflater().inflate(R.layout.view_public_service_details_comments, null);
            addViewInRoot(commentsView);
            initView(commentsView);
        }
    }

    @Override
    protected boolean onActivitySlideBack() {
        // Both inputs are closed because either the main comment input or the reply popup may hold
        // the keyboard. Returning false follows the activity's own finish and slide-out animation.
        closeKeyboard(replyInputEdit, 100);
        closeKeyboard(etWriteComment, 100);
        finish();
        overridePendingTransition(cn.rongcloud.common.R.anim.dialog_right_in, cn.rongcloud.common.R.anim.dialog_right_out);
        return false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        UserDataCacheManager.getInstance().removeUserDataObserver(this);
        EventBus.getDefault().unregister(this);
        // Drops the keyboard listener set in initView, which holds a reference back to this
        // activity.
        SoftKeyBoardListener.removeListener();
    }

    @Override
    protected void loadDataPre(BaseWebView view) {
        // Page script reaches the bridge as window.app, for example
        // app.setBodyHeightAndResizeWebView(height).
        view.addJavascriptInterface(new JsBridgeWebInterface(), "app");//注入对象到 JS 里面，供 JS 调用
        // Read before the page loads, so the id is set by the time onWebPageFinished starts the
        // server requests.
        messageUid = getIntent().getStringExtra("web_message_uid");
    }

    @Override
    protected void onWebPageFinished(BaseWebView web, String url) {
        // Kept so the JS bridge and reMeasureHeight resize the web view that just finished. Every
        // page finish fetches the config and comments again.
        currentWebView = web;
        loadCommentData();
    }


    private void initView(View commentsView) {
        //占位View
        viewSpace = commentsView.findViewById(R.id.view_space);
        //浏览量、评论数量
        tvBrowseCount = commentsView.findViewById(R.id.tv_browse_count);
        tvCommentCount = commentsView.findViewById(R.id.tv_comment_count);
        //点赞
        cbLike = commentsView.findViewById(R.id.cb_like);
        // Article likes use operation type 1; comment likes from events use 0. By the time this
        // click runs, the checkbox has already toggled, so isChecked is the new state.
        cbLike.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                if (cbLike.isChecked()) {
                    setPublicServiceCommentLikeToServer(articleId + "", 1);
                    RadarUtils.getInstance().onPublicServiceEvent("click_ps_article_like", articleId + "", "");
                } else {
                    setPublicServiceCommentUnLikeToServer(articleId + "", 1);
                }
            }
        });
        // Keeps the like count label in step with the checked state. For example, "5" becomes "6"
        // when checked and "4" when unchecked, while "1" unchecked becomes an empty label rather
        // than "0". An empty label counts as 0, so checking it gives "1".
        cbLike.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                String likeCountStr = cbLike.getText().toString();
                int likeCountNum = Integer.valueOf(TextUtils.isEmpty(likeCountStr) ? "0" : likeCountStr);
                if (isChecked) {
                    likeCountNum++;
                    cbLike.setText(likeCountNum + "");
                } else {
                    if (likeCountNum > 1) {
                        likeCountNum--;
                        cbLike.setText(likeCountNum + "");
                    } else {
                        cbLike.setText("");
                    }
                }
            }
        });
        llyConfigInfo = commentsView.findViewById(R.id.lly_config_info);
        //收藏
        cbCollect = commentsView.findViewById(R.id.cb_collect);
        cbCollect.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                // Favoriting is left to whoever handles the event. This activity's own event
                // handler has no branch for FAVORITE, UN_FAVORITE or SHARE.
                if (cbCollect.isChecked()) {
                    EventBus.getDefault().post(new RouterEvent.PublicServiceCommentEvent(CommentOperation.FAVORITE, messageUid));
                    RadarUtils.getInstance().onPublicServiceEvent("click_ps_article_favorite", articleId + "", "");
                } else {
                    EventBus.getDefault().post(new RouterEvent.PublicServiceCommentEvent(CommentOperation.UN_FAVORITE, messageUid, favId));
                }
            }
        });
        //转发
        tvShare = commentsView.findViewById(R.id.tv_share);
        tvShare.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                EventBus.getDefault().post(new RouterEvent.PublicServiceCommentEvent(CommentOperation.SHARE, messageUid));
                RadarUtils.getInstance().onPublicServiceEvent("click_ps_article_share", articleId + "", "");
            }
        });
        //点击写评论
        tvWriteComment = commentsView.findViewById(R.id.tv_write_comment);
        // These views use the activity as their click listener; the taps are dispatched by view id
        // in onNoDoubleClick.
        tvWriteComment.setOnClickListener(this);
        //评论区表情与发送
        btnCommentSubmit = commentsView.findViewById(R.id.btn_comment_submit);
        btnCommentSubmit.setOnClickListener(this);
        ivEmotion = commentsView.findViewById(R.id.iv_emotion);
        ivEmotion.setOnClickListener(this);
        //输入框
        etWriteComment = commentsView.findViewById(R.id.et_write_comment);
        // Turns emotion codes into rendered emotions as they are typed or appended, and enables
        // Send only when there is text.
        etWriteComment.addTextChangedListener(new TextWatcher() {
            private int start;
            private int count;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Records where the latest insertion starts and how long it is, so
                // afterTextChanged can look at just that span.
                this.start = start;
                this.count = count;
            }

            @Override
            public void afterTextChanged(Editable s) {
                btnCommentSubmit.setEnabled(s.length() > 0);
                // For one character typed at index 4, start is 4 and count is 1, so the span is
                // [4,5). A deletion has count 0 and gives an empty span.
                String sequence = s.subSequence(start, count + start).toString();
                if (AndroidTextEmotionController.isEmotion(sequence)) {
                    // The watcher is removed while the text is replaced; otherwise setText would
                    // call this method again. The caret then goes to the end.
                    etWriteComment.removeTextChangedListener(this);
                    CharSequence text = AndroidTextEmotionController.ensure(s.toString(), etWriteComment.getTextSize());
                    etWriteComment.setText(text);
                    etWriteComment.setSelection(etWriteComment.getText().length());
                    etWriteComment.addTextChangedListener(this);
                }
                // Shows a toast once the length reaches 200; this watcher does not cut the text.
                if (s.length() >= 200) {
                    ToastUtil.showToast("最多可输入200个字符");
                }
            }
        });
        //写评论父布局
        llyWriteComments = commentsView.findViewById(R.id.lly_write_comments);
        //评论区取消按钮
        tvCommentCancel = commentsView.findViewById(R.id.tv_comment_cancel);
        tvCommentCancel.setOnClickListener(this);
        //评论列表
        rvTotalComments = commentsView.findViewById(R.id.rv_total_comments);
        // Vertical scrolling is turned off, so the list lays out at full height and scrolls with
        // the outer scroll view together with the web page.
        LinearLayoutManager layoutManager = new LinearLayoutManager(PublicServiceDetailsWebActivity.this, LinearLayoutManager.VERTICAL, false) {
            @Override
            public boolean canScrollVertically() {
                return false;
            }
        };
        rvTotalComments.setLayoutManager(layoutManager);
        rvTotalComments.setHasFixedSize(true);
        rvTotalComments.setNestedScrollingEnabled(false);
        //NestedScrollView滑动到底刷新
        mSrollView.setOnScrollChangeListener(new View.OnScrollChangeListener() {
            @Override
            public void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                //获取NestedScrollView的内容高度，NestedScrollView的总高度，Y轴滑动的位置，后面的 500 用于提前加载
                if (mSrollView.getChildAt(0).getMeasuredHeight() < mSrollView.getScrollY() + mSrollView.getHeight() + 500 && hasMore) {
                    setUIList(lastCommentList, loadPageSize);
                    isLoading = true;
                }
            }
        });
        //软键盘顶起内容
        SoftKeyBoardListener.setListener(PublicServiceDetailsWebActivity.this, new SoftKeyBoardListener.OnSoftKeyBoardChangeListener() {
            @Override
            public void keyBoardShow(int height) {
                // The spacer grows to the keyboard height, so the panel can scroll far enough for
                // the input to sit above the keyboard.
                reSizeViewSpaceHeight(true, height);
                if (tvCommentCancel != null) {
                    // The 100 ms delay gives layout time to apply the new spacer height. Then the
                    // scroll view moves the cancel button's row to its top.
                    tvCommentCancel.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            int[] location = new int[2];
                            tvCommentCancel.getLocationOnScreen(location);
                            scrollByDistance(location[1]);
                        }
                    }, 100);
                }
            }

            @Override
            public void keyBoardHide(int height) {
                // With the keyboard gone, the spacer drops back to zero height.
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0);
                if (viewSpace != null) {
                    viewSpace.setLayoutParams(layoutParams);
                }
            }
        });
    }

    //根据输入框回复评论的弹窗
    private void initReplyInputEditView() {
        // A fresh view is built each time, with the same emotion handling and enable rule as the
        // main comment input.
        inputEditView = getLayoutInflater().inflate(R.layout.view_edit_comment_reply_input, null);
        replyInputEdit = inputEditView.findViewById(R.id.et_reply_input);
        ImageView ivEmotion = inputEditView.findViewById(R.id.iv_emotion);
        Button btnReply = inputEditView.findViewById(R.id.btn_reply);
        replyInputEdit.addTextChangedListener(new TextWatcher() {
            private int start;
            private int count;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                this.start = start;
                this.count = count;
            }

            @Override
            public void afterTextChanged(Editable s) {
                btnReply.setEnabled(s.length() > 0);
                String sequence = s.subSequence(start, count + start).toString();
                if (AndroidTextEmotionController.isEmotion(sequence)) {
                    replyInputEdit.removeTextChangedListener(this);
                    CharSequence text = AndroidTextEmotionController.ensure(s.toString(), replyInputEdit.getTextSize());
                    replyInputEdit.setText(text);
                    replyInputEdit.setSelection(replyInputEdit.getText().length());
                    replyInputEdit.addTextChangedListener(this);
                }
                if (s.length() >= 200) {
                    ToastUtil.showToast("最多可输入200个字符");
                }
            }
        });
        ivEmotion.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                PersonalStatusEmotionSelectDialog selectDialog = new PersonalStatusEmotionSelectDialog(PublicServiceDetailsWebActivity.this);
                selectDialog.show();
                selectDialog.setListener(new PersonalStatusEmotionSelectDialog.OnSelectListener() {
                    @Override
                    public void onSelect(AndroidTextEmotionController.EmojiInfo emojiInfo) {
                        String emotionInfo = getString(emojiInfo.strId);
                        replyInputEdit.append(emotionInfo);
                    }
                });
            }
        });
        btnReply.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                String content = replyInputEdit.getText().toString();
                // Sends the comment id captured when the popup opened; on success the popup is
                // dismissed and both lists reload.
                submitPublicServiceCommentReplyToServer(articleId, content, replyCommentId);
                RadarUtils.getInstance().onPublicServiceEvent("click_ps_write_comment_reply", articleId + "", replyCommentId);
            }
        });
    }

    private void loadCommentData() {
        // The two requests run independently; neither waits for the other.
        requestPublicServiceConfigInfoFromServer();
        requestPublicServiceCommentListFromServer();
    }

    //请求公众号文章的基本配置信息
    private void requestPublicServiceConfigInfoFromServer() {
        showLoading();
        PublicServiceTask.getInstance().getPublicServiceConfigInfoFromServer(messageUid, new SimpleResultCallback<PublicServiceConfigInfoRepo>() {
            @Override
            public void onSuccessOnUiThread(PublicServiceConfigInfoRepo repo) {
                cancelLoading();
                // articleId comes from here and is used by later like, comment and reply calls.
                articleId = repo.getLogId();
                llyConfigInfo.setVisibility(View.VISIBLE);
                boolean likeStatus = repo.isLikeStatus();
                // Each feature flag from the server shows or hides its control. Comments being off
                // hides both the write button and the count.
                cbLike.setVisibility(likeStatus ? View.VISIBLE : View.GONE);
                boolean commentStatus = repo.isCommentStatus();
                tvWriteComment.setVisibility(commentStatus ? View.VISIBLE : View.GONE);
                tvCommentCount.setVisibility(commentStatus ? View.VISIBLE : View.GONE);
                boolean forwardStatus = repo.isForwardStatus();
                tvShare.setVisibility(forwardStatus ? View.VISIBLE : View.GONE);
                //文章状态
                boolean isCollect = repo.isCollectFlag();
                // Setting the checked state fires the like listener, which changes the label; the
                // server count set further down then overwrites that label. That order has to be
                // kept.
                cbCollect.setChecked(isCollect);
                favId = repo.getFavId();
                boolean isLike = repo.isLikeFlag();
                cbLike.setChecked(isLike);
                //浏览数、点赞数、评论数
                int lookNum = repo.getLookNum();
                tvBrowseCount.setText(getString(R.string.rce_public_service_details_browse_count, lookNum));
                int likeNum = repo.getLikeNum();
                cbLike.setText(likeNum + "");
                int commentNum = repo.getCommentNum();
                tvCommentCount.setText(getString(R.string.rce_public_service_details_comment_count, commentNum));
            }

            @Override
            public void onFailOnUiThread(RceErrorCode errorCode) {
                super.onFailOnUiThread(errorCode);
                cancelLoading();
                llyConfigInfo.setVisibility(View.GONE);
            }
        });
    }

    //请求评论列表信息,我的（有标题）、全部列表
    private void requestPublicServiceCommentListFromServer() {
        showLoading();
        PublicServiceTask.getInstance().getPublicServiceCommentListFromServer(messageUid, new SimpleResultCallback<PublicServiceCommentListRepo>() {
            @Override
            public void onSuccessOnUiThread(PublicServiceCommentListRepo repo) {
                // Rebuilds the whole list: a "my comments" title with the user's comments and
                // their replies, then a "total" title, and then the first page of the total list
                // appended by setUIList.
                cancelLoading();
                List<PublicServiceCommentListRepo.CommentInfo> myCommentList = repo.getMyCommentList();
                List<PublicServiceCommentListRepo.CommentInfo> totalCommentList = repo.getTotalCommentList();
                // The adapter is created once and reused on every reload.
                if (totalAdapter == null) {
                    totalAdapter = new PublicServiceDetailsCommentsListAdapter(PublicServiceDetailsWebActivity.this, rvTotalComments);
                    rvTotalComments.setAdapter(totalAdapter);
                }
                boolean isManager = repo.isManagerStatus();
                totalAdapter.setManager(isManager);
                int logId = repo.getLogId();
                totalAdapter.setArticleId(logId);
                List uiList = new ArrayList<>();
                if (myCommentList != null && myCommentList.size() > 0) {
                    String myTitleName = getString(R.string.rce_public_service_my_comments);
                    uiList.add(new PublicServiceCommentListRepo.CommentTitle(myTitleName));
                    for (PublicServiceCommentListRepo.CommentInfo commentInfo : myCommentList) {
                        String userId = commentInfo.getCreator();
                        // Staff info comes from the local cache; entries not yet cached are filled
                        // in later through onStaffUpdate.
                        commentInfo.setStaffInfo(UserDataCacheManager.getInstance().getStaffInfo(userId));
                        commentInfo.setMe(true);
                        uiList.add(commentInfo);
                        List<PublicServiceCommentListRepo.CommentInfo.ReplyInfo> replyList = commentInfo.getReplyList();
                        if (replyList != null && replyList.size() > 0) {
                            for (PublicServiceCommentListRepo.CommentInfo.ReplyInfo replyInfo : replyList) {
                                String replyUserId = replyInfo.getCreator();
                                replyInfo.setStaffInfo(UserDataCacheManager.getInstance().getStaffInfo(replyUserId));
                                // Replies in this section are marked as the user's own because
                                // they are listed under the user's comments.
                                replyInfo.setMe(true);
                                uiList.add(replyInfo);
                            }
                        }
                    }
                }

                // The total-comments title is added only when that list has entries.
                if (totalCommentList != null && totalCommentList.size() > 0) {
                    String totalTitleName = getString(R.string.rce_public_service_total_comments);
                    uiList.add(new PublicServiceCommentListRepo.CommentTitle(totalTitleName));
                }

                // refresh replaces the adapter's contents, so a reload after submit or delete does
                // not duplicate entries.
                totalAdapter.refresh(uiList);

                // Paging restarts for the new list; setUIList clears hasMore again if everything
                // fits in one page.
                hasMore = true;
                setUIList(totalCommentList, loadPageSize);

                reMeasureHeight(currentWebView, 1, 0);
            }

            @Override
            public void onFailOnUiThread(RceErrorCode errorCode) {
                super.onFailOnUiThread(errorCode);
                cancelLoading();
            }
        });
    }

    //设置不同的UI列表
    private void setUIList(List<PublicServiceCommentListRepo.CommentInfo> pagerList, int loadPageSize) {
        if (pagerList != null && pagerList.size() > 0) {
            List uiList = new ArrayList<>();
            if (pagerList.size() <= loadPageSize) {
                hasMore = false;
            }
            int size = pagerList.size() > loadPageSize ? loadPageSize : pagerList.size();
            for (int i = 0; i < size; i++) {
                PublicServiceCommentListRepo.CommentInfo commentInfo = pagerList.get(i);
                String userId = commentInfo.getCreator();
                commentInfo.setStaffInfo(UserDataCacheManager.getInstance().getStaffInfo(userId));
                commentInfo.setMe(false);
                uiList.add(commentInfo);
                List<PublicServiceCommentListRepo.CommentInfo.ReplyInfo> replyList = commentInfo.getReplyList();
                if (replyList != null && replyList.size() > 0) {
                    for (PublicServiceCommentListRepo.CommentInfo.ReplyInfo replyInfo : replyList) {
                        String replyUserId = replyInfo.getCreator();
                        replyInfo.setStaffInfo(UserDataCacheManager.getInstance().getStaffInfo(replyUserId));
                        replyInfo.setMe(false);
                        uiList.add(replyInfo);
                    }
                }
            }
            // add appends to the adapter's current contents, after the titles and the user's own
            // comments.
            totalAdapter.add(uiList);

            if (size != 0 && size <= pagerList.size()) {
                // The tail is a view of pagerList, so each later page is a sublist of the previous
                // sublist.
                lastCommentList = pagerList.subList(size, pagerList.size());
            }
        } else {
            hasMore = false;
        }
    }

    //提交公众文章评论
    private void submitPublicServiceCommentToServer(int articleId, String comments) {
        showLoading();
        PublicServiceTask.getInstance().submitPublicServiceCommentToServer(articleId + "", comments, new SimpleResultCallback<Boolean>() {
            @Override
            public void onSuccessOnUiThread(Boolean aBoolean) {
                cancelLoading();
                if (aBoolean) {
                    clearEditText();
                    //请求配置信息。刷新列表信息
                    requestPublicServiceConfigInfoFromServer();
                    //请求评论列表信息,我的评论列表、全部评论列表
                    requestPublicServiceCommentListFromServer();
                }
            }

            @Override
            public void onFailOnUiThread(RceErrorCode errorCode) {
                super.onFailOnUiThread(errorCode);
                cancelLoading();
            }
        });
    }

    //删除我的与自己发布的一级评论
    private void deletePublicServiceCommentToServer(String commentId) {
        showLoading();
        PublicServiceTask.getInstance().deletePublicServiceCommentToServer(commentId, new SimpleResultCallback<Boolean>() {
            @Override
            public void onSuccessOnUiThread(Boolean aBoolean) {
                cancelLoading();
                if (aBoolean) {
                    //请求配置信息。刷新列表信息
                    requestPublicServiceConfigInfoFromServer();
                    //请求评论列表信息,我的评论列表、全部评论列表
                    requestPublicServiceCommentListFromServer();
                }
            }

            @Override
            public void onFailOnUiThread(RceErrorCode errorCode) {
                super.onFailOnUiThread(errorCode);
                cancelLoading();
            }
        });
    }

    //置顶评论
    private void setPublicServiceCommentTopToServer(String commentId) {
        PublicServiceTask.getInstance().setPublicServiceCommentTopToServer(commentId, new SimpleResultCallback<Boolean>() {
            @Override
            public void onSuccessOnUiThread(Boolean aBoolean) {
                if (aBoolean) {
                    //请求配置信息。刷新列表信息
                    requestPublicServiceConfigInfoFromServer();
                    //请求评论列表信息,我的评论列表、全部评论列表
                    requestPublicServiceCommentListFromServer();
                }
            }

            @Override
            public void onFailOnUiThread(RceErrorCode errorCode) {
                super.onFailOnUiThread(errorCode);
            }
        });
    }

    //取消置顶
    private void setPublicServiceCommentUnTopToServer(String commentId) {
        PublicServiceTask.getInstance().setPublicServiceCommentUnTopToServer(commentId, new SimpleResultCallback<Boolean>() {
            @Override
            public void onSuccessOnUiThread(Boolean aBoolean) {
                if (aBoolean) {
                    //请求配置信息。刷新列表信息
                    requestPublicServiceConfigInfoFromServer();
                    //请求评论列表信息,我的评论列表、全部评论列表
                    requestPublicServiceCommentListFromServer();
                }
            }

            @Override
            public void onFailOnUiThread(RceErrorCode errorCode) {
                super.onFailOnUiThread(errorCode);
            }
        });
    }

    //设置公众号评论点赞
    private void setPublicServiceCommentLikeToServer(String commentIdOrArticleId, int operationType) {
        PublicServiceTask.getInstance().setPublicServiceCommentLikeToServer(commentIdOrArticleId, operationType, new SimpleResultCallback<Boolean>() {
            @Override
            public void onSuccessOnUiThread(Boolean aBoolean) {
                aBoolean.booleanValue();
            }

            @Override
            public void onFailOnUiThread(RceErrorCode errorCode) {
                super.onFailOnUiThread(errorCode);
            }
        });
    }

    //设置公众号评论取消点赞
    private void setPublicServiceCommentUnLikeToServer(String commentIdOrArticleId, int operationType) {
        PublicServiceTask.getInstance().setPublicServiceCommentUnLikeToServer(commentIdOrArticleId, operationType, new SimpleResultCallback<Boolean>() {
            @Override
            public void onSuccessOnUiThread(Boolean aBoolean) {
                aBoolean.booleanValue();
            }

            @Override
            public void onFailOnUiThread(RceErrorCode errorCode) {
                super.onFailOnUiThread(errorCode);
            }
        });
    }

    //提交公众号评论回复
    private void submitPublicServiceCommentReplyToServer(int articleId, String content, String commonId) {
        showLoading();
        PublicServiceTask.getInstance().submitPublicServiceCommentReplyToServer(articleId + "", content, commonId, new SimpleResultCallback<Boolean>() {
            @Override
            public void onSuccessOnUiThread(Boolean aBoolean) {
                cancelLoading();
                if (aBoolean) {
                    floatBtnWindow.dismiss();
                    //请求配置信息。刷新列表信息
                    requestPublicServiceConfigInfoFromServer();
                    //请求评论列表信息,我的评论列表、全部评论列表
                    requestPublicServiceCommentListFromServer();
                }
            }

            @Override
            public void onFailOnUiThread(RceErrorCode errorCode) {
                super.onFailOnUiThread(errorCode);
                cancelLoading();
            }
        });
    }

    //清除输入框，软键盘消失
    private void clearEditText() {
        /**
         * 清除输入框
         */
        tvWriteComment.setVisibility(View.VISIBLE);
        // Returns the panel to its placeholder state. closeKeyboard also resets the spacer height
        // to zero.
        llyWriteComments.setVisibility(View.GONE);
        etWriteComment.setText("");
        etWriteComment.clearFocus();
        closeKeyboard(etWriteComment, 0);
    }

    //获取到 vpn 权限
    @Override
    protected void needVpnTelnetSuccess(String url) {
        // Once the VPN check passes, a ticket is fetched for the URL given in the launch intent.
        String targetUrl = getIntent().getStringExtra("web_url");
        getTicket(targetUrl);
    }

    @Override
    protected boolean receivedTitle(WebView view, String title) {
        //有传入的页面名称时使用该名称作为标题
        String webPageName = getIntent().getStringExtra("web_page_name");
        // Returns true when the title came from the web_page_name extra; otherwise it returns
        // false and leaves the title to the base class.
        if (!TextUtils.isEmpty(webPageName)) {
            tvNavTitle.setText(webPageName);
            return true;
        }
        return false;
    }

    /**
     * 重定向URL
     */
    @Override
    protected boolean dealShouldOverrideUrlLoading(WebView webView, String url) {
        // The prefix check ignores case. HTTP(S) links open through RouteUtils rather than in this
        // web view; other schemes return false.
        if (url.toLowerCase().startsWith("http://") || url.toLowerCase().startsWith("https://")) {
            RouteUtils.routeToActionView(this, url, "");
            return true;
        }
        return false;
    }

    /**
     * web_message_uid is read in loadDataPre, web_page_name in receivedTitle and web_url in
     * needVpnTelnetSuccess. need_vpn and need_ticket are not read in this class.
     */
    protected static Intent getDefaultIntent(Context context, String webMessageUid, String webPageName, String url, boolean needValue, boolean isNeedTicket) {
        Intent intent = new Intent(context, PublicServiceDetailsWebActivity.class);
        intent.putExtra("web_message_uid", webMessageUid);
        intent.putExtra("web_page_name", webPageName);
        intent.putExtra("web_url", url);
        intent.putExtra("need_vpn", needValue);
        intent.putExtra("need_ticket", isNeedTicket);
        return intent;
    }

    public static void startActivity(Context context, String webMessageUid, String webPageName, String url, boolean needValue, boolean isNeedTicket) {
        Intent intent = getDefaultIntent(context, webMessageUid, webPageName, url, needValue, isNeedTicket);
        context.startActivity(intent);
    }

    @Override
    public void onNoDoubleClick(View v) {
        super.onNoDoubleClick(v);
        int vId = v.getId();
        // Swaps the placeholder for the input row; the keyboard opens after a 100 ms delay through
        // openKeyboard.
        if (vId == R.id.tv_write_comment) {
            tvWriteComment.setVisibility(View.GONE);
            llyWriteComments.setVisibility(View.VISIBLE);
            etWriteComment.requestFocus();
            openKeyboard(etWriteComment);
        } else if (vId == R.id.tv_comment_cancel) {
            // 取消输入评论
            clearEditText();
        } else if (vId == R.id.btn_comment_submit) {
            // 提交评论发布
            RadarUtils.getInstance().onPublicServiceEvent("click_ps_write_article_comment", articleId + "", "");
            String comments = etWriteComment.getText().toString();
            submitPublicServiceCommentToServer(articleId, comments);
        } else if (vId == R.id.iv_emotion) {
            PersonalStatusEmotionSelectDialog selectDialog = new PersonalStatusEmotionSelectDialog(PublicServiceDetailsWebActivity.this);
            selectDialog.show();
            selectDialog.setListener(new PersonalStatusEmotionSelectDialog.OnSelectListener() {
                @Override
                public void onSelect(AndroidTextEmotionController.EmojiInfo emojiInfo) {
                    String emotionInfo = getString(emojiInfo.strId);
                    etWriteComment.append(emotionInfo);
                }
            });
        }
    }


    @Override
    protected void onCommShowCustomView() {
        super.onCommShowCustomView();
        // While the base class shows a custom view, the scroll view and comments panel are hidden;
        // onCommHideCustomView shows them again.
        if (needScrollView()) {
            mSrollView.setVisibility(View.GONE);
        }
        commentsView.setVisibility(View.GONE);
    }

    @Override
    protected void onCommHideCustomView() {
        super.onCommHideCustomView();
        if (needScrollView()) {
            mSrollView.setVisibility(View.VISIBLE);
        }
        commentsView.setVisibility(View.VISIBLE);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(RouterEvent.PublicServiceCommentEvent commentEvent) {
        CommentOperation operation = commentEvent.getOperation();
        // The TOP and UN_TOP checks and the later chain are separate if statements, so a TOP event
        // also passes through the second chain and matches nothing there. Events with no operation
        // are ignored.
        if (operation != null) {
            String commentId = commentEvent.getCommentId();
            if (operation == CommentOperation.TOP) {
                PromptDialog promptDialog = PromptDialog.newInstance(PublicServiceDetailsWebActivity.this, "", getString(R.string.rce_public_service_details_comment_top_confirm), getString(R.string.rce_public_service_details_comment_top_confirm_btn));
                promptDialog.setPromptButtonClickedListener(new PromptDialog.OnPromptButtonClickedListener() {
                    @Override
                    public void onPositiveButtonClicked() {
                        setPublicServiceCommentTopToServer(commentId);
                    }

                    @Override
                    public void onNegativeButtonClicked() {

                    }
                });
                promptDialog.show();
            } else if (operation == CommentOperation.UN_TOP) {
                PromptDialog promptDialog = PromptDialog.newInstance(PublicServiceDetailsWebActivity.this, "", getString(R.string.rce_public_service_details_comment_untop_confirm), getString(R.string.rce_public_service_details_comment_untop_confirm_btn));
                promptDialog.setPromptButtonClickedListener(new PromptDialog.OnPromptButtonClickedListener() {
                    @Override
                    public void onPositiveButtonClicked() {
                        setPublicServiceCommentUnTopToServer(commentId);
                    }

                    @Override
                    public void onNegativeButtonClicked() {

                    }
                });
                promptDialog.show();
            }
            // Comment likes send operation type 0 and the comment id, unlike the article like's
            // type 1. Nothing is reloaded afterwards.
            if (operation == CommentOperation.LIKE) {
                setPublicServiceCommentLikeToServer(commentId, 0);
            } else if (operation == CommentOperation.UN_LIKE) {
                setPublicServiceCommentUnLikeToServer(commentId, 0);
            } else if (operation == CommentOperation.DELETE) {
                // Deletion waits for the user to confirm in the dialog; cancelling does nothing.
                PromptDialog promptDialog = PromptDialog.newInstance(PublicServiceDetailsWebActivity.this, "", getString(R.string.rce_public_service_details_comment_delete_confirm), getString(R.string.rce_public_service_details_comment_delete_confirm_btn));
                promptDialog.setPromptButtonClickedListener(new PromptDialog.OnPromptButtonClickedListener() {
                    @Override
                    public void onPositiveButtonClicked() {
                        deletePublicServiceCommentToServer(commentId);
                    }

                    @Override
                    public void onNegativeButtonClicked() {

                    }
                });
                promptDialog.show();
            } else if (operation == CommentOperation.REPLY) {
                // The event's favId field supplies the name shown in the reply hint.
                setReplyInputEdit(commentEvent.getFavId(), commentId);
            }
        }
    }

    /**
     * Opens the reply popup for one comment. The input view is rebuilt before the popup is given
     * it, and the keyboard is requested after focus.
     */
    private void setReplyInputEdit(String userName, String commentId) {
        replyCommentId = commentId;
        initReplyInputEditView();
        replyInputEdit.setHint("回复：" + userName + "(200字以内)");
        floatBtnWindow.setFloatView(mSrollView, inputEditView);
        // Passing the screen height as y places the popup at the bottom of the screen.
        int bottomHeight = ScreenUtils.getScreenHeight();
        floatBtnWindow.showAtLocation(mSrollView, Gravity.NO_GRAVITY, 0, bottomHeight);
        replyInputEdit.requestFocus();
        inputEditView.requestLayout();
        openKeyboard(replyInputEdit);
        floatBtnWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                closeKeyboard(replyInputEdit, 100);
            }
        });
    }

    @Override
    protected void addNewWebView() {
        // Height is WRAP_CONTENT so the page's reported body height, set by the JS bridge, decides
        // how tall the view is inside the outer scroll view.
        final BaseWebView webView = new BaseWebView(this);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        webView.setLayoutParams(params);
        if (needScrollView()) {
            checkWebViewMove(webView);
            // On ACTION_UP the web view lets its parent intercept touches again; every other
            // action goes through checkWebViewMove. Returning false lets the web view still handle
            // the touch.
            webView.setOnTouchListener((v, event) -> {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    webView.requestDisallowInterceptTouchEvent(false);
                } else {
                    checkWebViewMove(webView);
                }
                return false;
            });
        }
        initWebView(webView);
        webviewContainer.addView(webView);
        // The view is also pushed onto the base class's stack of web views.
        webViewStack.push(webView);

    }

    /**
     * Scrolls so a point at screen y `distance` lands at the scroll view's top. For example, with
     * the top at 200 and the target at 1500, both the fling and the smooth scroll use 1300.
     */
    public void scrollByDistance(int distance) {
        if (nestedScrollViewTop == 0) {
            int[] location = new int[2];
            mSrollView.getLocationOnScreen(location);
            nestedScrollViewTop = location[1];
        }
        int moveY = distance - nestedScrollViewTop;
        mSrollView.fling(moveY);
        mSrollView.smoothScrollBy(0, moveY);
    }

    private void openKeyboard(EditText editText) {
        // Each call makes a new Timer and shows the keyboard 100 ms later, on the timer's thread
        // rather than the UI thread.
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            public void run() {
                KeyBoardUtil.showKeyBoard(PublicServiceDetailsWebActivity.this, editText);
            }

        }, 100);
    }

    /**
     * Also shrinks the spacer; that change goes through reSizeViewSpaceHeight because this body
     * runs on the Timer thread.
     */
    private void closeKeyboard(final EditText editText, long delay) {
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            public void run() {
                KeyBoardUtil.closeKeyBoard(PublicServiceDetailsWebActivity.this, editText);
                reSizeViewSpaceHeight(false, 0);
            }
        }, delay);
    }

    @Override
    public void onStaffUpdate(StaffInfo staffInfo) {
        // The adapter exists only after the first comment list loads; updates that arrive earlier
        // are skipped.
        if (totalAdapter != null) {
            totalAdapter.refreshSingleStaffInfo(staffInfo);
        }
    }

    private void reSizeViewSpaceHeight(boolean keyboardVisible, int keyBoardHeight) {
        // Posted to the UI thread because closeKeyboard calls this from a Timer thread. A height
        // of 0 collapses the spacer.
        ThreadManager.getInstance().runOnUIThread(new Runnable() {
            @Override
            public void run() {
                if (keyboardVisible) {
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, keyBoardHeight);
                    if (viewSpace != null) {
                        viewSpace.setLayoutParams(layoutParams);
                    }
                } else {
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0);
                    if (viewSpace != null) {
                        viewSpace.setLayoutParams(layoutParams);
                    }
                }
            }
        });
    }

    /**
     * Group updates don't affect this screen, so these observer callbacks do nothing.
     */
    @Override
    public void onGroupInfoUpdate(GroupInfo groupInfo) {

    }

    @Override
    public void onGroupMemberInfoUpdate(GroupMemberInfo groupMemberInfo) {

    }

    @Override
    public void onGroupUpdate(Group group) {

    }

    @Override
    public void onGroupUserInfoUpdate(GroupUserInfo groupUserInfo) {

    }

    @Override
    protected List<Integer> getRightButtonViewIds(String... titles) {
        // Returns an empty list, adding no right-side button ids.
        return new ArrayList<>();
    }

    @Override
    public void onUserUpdate(UserInfo userInfo) {

    }

    @Override
    protected boolean noVpnInterceptor(String url) {
        // Returns false for every URL.
        return false;
    }

    @Override
    protected List<Integer> getLeftButtonViewIds(String... titles) {
        // Returns an empty list, adding no left-side button ids.
        return new ArrayList<>();
    }

    @Override
    protected void resumeApp() {
        super.resumeApp();
    }

    private void showImageDialog(String img) {
        List<BottomMenuDialogNew.ButtonInfo> buttonList = new ArrayList<>();
        buttonList.add(new BottomMenuDialogNew.ButtonInfo(0, getResources().getString(cn.rongcloud.common.R.string.comm_save_image)));
        buttonList.add(new BottomMenuDialogNew.ButtonInfo(0, getResources().getString(cn.rongcloud.common.R.string.comm_check_image)));
        buttonList.add(new BottomMenuDialogNew.ButtonInfo(0, getResources().getString(cn.rongcloud.common.R.string.comm_copy_url)));
        BottomMenuDialogNew dialog = new BottomMenuDialogNew(this, buttonList, new BottomMenuDialogNew.BottomDialogListener() {
            @Override
            public void onItemClick(BottomMenuDialogNew.ButtonInfo item, int position) {
                // Menu positions follow the order the buttons were added: 0 saves, 1 previews and
                // 2 copies the image URL.
                switch (position) {
                    case 0:
                        saveImageDataToAlbum(img);
                        break;
                    case 1:
                        RouteUtils.routeToSinglePicturePreviewActivity(PublicServiceDetailsWebActivity.this, img);
                        break;
                    case 2:
                        SystemUtil.copyTextToClipboard(PublicServiceDetailsWebActivity.this, img);
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void dismiss() {

            }
        });
        dialog.setCanceledOnTouchOutside(true);
        // 17 is the value of Gravity.CENTER.
        dialog.setButtonGravity(17);
        dialog.show();
    }

    /**
     * 保存图片到相册
     */
    protected void saveImageDataToAlbum(String img) {

        String[] permissions = {
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        };
        PermissionUtils.permission(permissions).callback(new PermissionUtils.SimpleCallback() {
            @Override
            public void onGranted() {
                // Saving runs on a worker thread, so downloading or writing the image does not
                // block the UI.
                ThreadManager.getInstance().runOnWorkThread(new Runnable() {
                    @Override
                    public void run() {
                        FileUtil.saveWebDataToAlbum(PublicServiceDetailsWebActivity.this, img);
                    }
                });

            }

            @Override
            public void onDenied() {
                PermissionDialogUtil.showStorageDialog(PublicServiceDetailsWebActivity.this, null);
            }
        }).request();
        // This check runs right after request() is issued, not after the user answers, so the tips
        // appear alongside the system prompt when permission is missing.
        if (!PermissionUtils.isGranted(permissions)) {
            PermissionDialogUtil.showStorageTips(PublicServiceDetailsWebActivity.this);
        }
    }

    @Override
    protected boolean needScrollView() {
        // Returning true turns on the scroll-view paths, such as the touch handling in
        // addNewWebView and the hiding in onCommShowCustomView.
        return true;
    }

    /**
     * Object exposed to page script as "app"; its single method lets the page set the web view's
     * size.
     */
    class JsBridgeWebInterface {
        @JavascriptInterface
        public void setBodyHeightAndResizeWebView(String height) {
            if (!TextUtils.isEmpty(height)) {
                // Anything after the first dot is dropped before parsing, so "1234.56" gives a
                // height of 1234 px. The width is set to the full screen width in pixels, on the
                // main thread, as the bridge calls in on its own thread.
                String webHeight = height.split("[.]")[0];
                int webHeightInt = Integer.parseInt(webHeight);
                ThreadManager.getInstance().runOnUIThread(new Runnable() {
                    @Override
                    public void run() {
                        // Heights reported before the first page finishes are dropped, since no
                        // web view has been recorded yet.
                        if (currentWebView != null) {
                            ViewGroup.LayoutParams layoutParams = currentWebView.getLayoutParams();
                            DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
                            layoutParams.width = displayMetrics.widthPixels;
                            layoutParams.height = webHeightInt;
                            currentWebView.setLayoutParams(layoutParams);
                        }
                    }
                });
            }
        }
    }
}
