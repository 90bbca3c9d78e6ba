/*
 * Shows a conversation's image, GIF and sight messages in a four-column grid grouped under date
 * headings, loading history outward from one starting message. onCreate takes that message from
 * the intent, or fetches one matching message for a private or group conversation. initData then
 * seeds the shared mData list and starts one FRONT and one BEHIND history query. Replies are
 * merged into mData with title, refresh and footer entries, and countTask scrolls to the starting
 * item once both initial replies have been merged. Reaching either edge of the grid after that
 * fetches another page. Select mode lets the user check up to nine items to forward, delete or
 * save.
 */
package io.rong.picture.preview;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import cn.rongcloud.common.CommonConstant;
import cn.rongcloud.common.util.CommStorageUtils;
import cn.rongcloud.common.util.PermissionDialogUtil;
import cn.rongcloud.common.util.ToastUtil;
import cn.rongcloud.common.util.log.SLog;
import cn.rongcloud.web.image.down.PermissionCheckUtil;
import cn.rongcloud.widget.PromptDialog;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.xuexiang.xaop.util.PermissionUtils;

import io.rong.imkit.GlideKitImageEngine;
import io.rong.imkit.RongIM;
import io.rong.imkit.picture.PicturePreviewActivity;
import io.rong.imlib.IRongCallback;
import io.rong.imlib.RongCommonDefine;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;
import io.rong.message.GIFMessage;
import io.rong.message.ImageMessage;
import io.rong.message.MediaMessageContent;
import io.rong.message.SightMessage;
import io.rong.sight.R;
import io.rong.sight.util.SightUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * 多图预览，这个部分实现按照日期分组加载图片的方式 <br>
 */
public class MultiPicturesPreviewByDateActivity extends PicturePreviewActivity
        implements View.OnClickListener {

    private static final String TAG = "ConversationPicturesPreviewActivity";
    /**
     * Duration of the first date-bar fade, built in onCreate; later fades take their length from
     * the argument passed to setHideDateBar.
     */
    private static final long HIDE_ANIMATOR_DURATION = 800;
    /**
     * Column count of the grid; title, footer and refresh rows take all four spans, so each of
     * them fills a whole row.
     */
    private static final int RECYCLER_VIEW_SPAN_COUNT = 4;
    /**
     * Request code for the forward screen; onActivityResult leaves select mode only when this code
     * comes back with RESULT_OK.
     */
    private static final int FORWARD_REQUEST = 0;
    /**
     * Page size for the two initial queries around the starting message.
     */
    private static final int GET_MESSAGE_INIT = 500;
    /**
     * Page size for later edge refreshes; any merged reply shorter than this marks that side as
     * having no more history.
     */
    private static final int GET_MESSAGE_COUNT = 500;

    private RecyclerView mRecyclerView;
    private ShowImageAdapter mAdapter;
    private GridLayoutManager mGridLayoutManager;
    /**
     * Backing list of grid rows. The adapter holds this same list, so every change here must be
     * followed by an adapter notify call before the next layout.
     */
    List<Module> mData = new ArrayList<>();

    /**
     * Number of items in the current save; tryToDismissDownloadDialog finishes the save once
     * successes plus failures reach it.
     */
    private int downLoadCount;
    private int downLoadSuccessCount;

    private int downLoadFailedCount;

    private ImageView mSaveButton;
    private ImageView mTransButton;
    private ImageView mDeleteButton;
    private Button mOptionButton;
    private TextView mActionBarTitle;
    private View mEmptyContainer;
    private Dialog mProgressDownLoadDialog;

    private LinearLayout mBottomBar;
    private RelativeLayout mTopBar;

    private TextView mDateBar;

    private AlphaAnimation mHideAnimation;

    /**
     * Message type names passed to every history query, which limits results to image, GIF and
     * sight messages.
     */
    private ArrayList<String> mObjectNames;

    /**
     * Set once a side has no more history; isNeedRefresh then stops requesting that side.
     */
    private boolean isTopEnd;
    private boolean isBottomEnd;

    /**
     * The message the grid opens on, either from the intent or from the single-message query.
     */
    private Message mCurrentMessage;
    /**
     * Grid row of the starting message; countTask looks up its index to scroll it into view.
     */
    private ImageModule mCurrentModule;

    /**
     * Pending initial queries, top and bottom. countTask counts it down, and the first scroll is
     * only handled after it reaches zero; once at zero, later countTask calls leave it there.
     */
    private int mTaskCount = 2;
    /**
     * Blocks a second top query while one is pending; it is cleared only at the end of a non-null
     * top reply.
     */
    private boolean isTopRefreshing;

    /**
     * Stays false until the user scrolls after both initial replies are in. It gates edge
     * refreshes and the viewport correction in notifyTopChanged.
     */
    private boolean isInit;

    private View mBack;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.preview_photo_grid);
        mTopBar = findViewById(R.id.rc_actionbar_container);
        mActionBarTitle = mTopBar.findViewById(R.id.rc_action_bar_title);
        mOptionButton = mTopBar.findViewById(R.id.rc_action_bar_ok);
        // Pads or styles the action bar container for the status bar, through the inherited
        // preview activity.
        initStatusBarStyle(mTopBar);
        mDeleteButton = (ImageView) findViewById(R.id.bottom_delete);
        mTransButton = (ImageView) findViewById(R.id.bottom_transfer);
        mSaveButton = (ImageView) findViewById(R.id.bottom_save);
        mRecyclerView = findViewById(R.id.recycle_view);
        mBottomBar = (LinearLayout) findViewById(R.id.toolbar_bottom);
        mDateBar = (TextView) findViewById(R.id.date_bar);
        mEmptyContainer = findViewById(R.id.empty_container);
        mBack = findViewById(R.id.rc_action_bar_back);

        mActionBarTitle.setText(
                getResources().getString(R.string.qf_txt_preview_title_picture));
        mOptionButton.setText(
                getResources().getString(R.string.qf_txt_preview_picpreview_select));
        mRecyclerView.addOnScrollListener(mOnScrollListener);
        closeDefaultAnimator(mRecyclerView);
        mDeleteButton.setOnClickListener(this);
        mOptionButton.setOnClickListener(this);
        mTransButton.setOnClickListener(this);
        mSaveButton.setOnClickListener(this);
        mBack.setOnClickListener(this);

        // Created here so setVisiableBar can cancel it on the first drag, before setHideDateBar
        // has built one.
        mHideAnimation = new AlphaAnimation(mDateBar.getAlpha(), 0.0f);
        mHideAnimation.setDuration(HIDE_ANIMATOR_DURATION);
        mHideAnimation.setFillAfter(true);

        // Type names for image, GIF and sight messages, in that order.
        mObjectNames = new ArrayList<>();
        mObjectNames.add("RC:ImgMsg");
        mObjectNames.add("RC:GIFMsg");
        mObjectNames.add("RC:SightMsg");
        // The adapter wraps mData by reference, so rows added by the merge methods show up once
        // the adapter is notified.
        mAdapter = new ShowImageAdapter(mData, this, mRecyclerView);
        // Must run before initData, because countTask and notifyTopChanged use mGridLayoutManager,
        // which is built here.
        initAdapter();
        mCurrentMessage = getIntent().getParcelableExtra(CommonConstant.ConversationConst.MESSAGE);
        String conversationType =
                getIntent().getStringExtra(
                        CommonConstant.ConversationConst.CONVERSATION_TYPE);
        Conversation.ConversationType type = null;
        if (conversationType != null) {
            // Upper-cases the extra with Locale.US before valueOf. A name that matches no constant
            // makes valueOf throw IllegalArgumentException.
            type = Conversation.ConversationType.valueOf(conversationType.toUpperCase(Locale.US));
        }
        String targetId = getIntent().getStringExtra(CommonConstant.ConversationConst.TARGET_ID);
        // An explicit message wins. Otherwise loading starts only for a private or group
        // conversation with a non-empty target id; any other intent leaves mData empty.
        if (mCurrentMessage != null) {
            initData(mCurrentMessage);
        } else {
            if (!TextUtils.isEmpty(targetId)
                    && (type == Conversation.ConversationType.PRIVATE
                    || type == Conversation.ConversationType.GROUP)) {
                initData(type, targetId);
            }
        }
        // The save-progress dialog is built once and reused for every save; outside touches can't
        // close it, so it stays up until tryToDismissDownloadDialog dismisses it.
        mProgressDownLoadDialog =
                new Dialog(this, R.style.RcDialog);
        ProgressBar progressBar = new ProgressBar(this);
        progressBar.setBackgroundColor(Color.TRANSPARENT);
        View dialogView = getLayoutInflater().inflate(R.layout.preview_pic_download_dialog, null, false);
        mProgressDownLoadDialog.setContentView(dialogView);
        mProgressDownLoadDialog.setCanceledOnTouchOutside(false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removing the listener and nulling the field drops the anonymous listener, which refers
        // back to this activity.
        if (mRecyclerView != null && mOnScrollListener != null) {
            mRecyclerView.removeOnScrollListener(mOnScrollListener);
            mOnScrollListener = null;
        }
    }

    /**
     * Drives edge paging and the floating date bar from scroll events.
     */
    RecyclerView.OnScrollListener mOnScrollListener =
            new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                    // Scroll callbacks can arrive while the activity is closing; returning early
                    // keeps them from touching views or starting queries.
                    if (isFinishing() || isDestroyed()) {
                        return;
                    }
                    // Checks both edges on every state change as well as on every scroll step, so
                    // stopping right at an edge also triggers a fetch.
                    isNeedRefresh();
                    // Glide is paused during a fling and resumed on drag or idle, so thumbnails
                    // don't load for rows that only fly past. The date bar shows while dragging
                    // and fades out once idle.
                    switch (newState) {
                        case RecyclerView.SCROLL_STATE_IDLE:
                            Glide.with(MultiPicturesPreviewByDateActivity.this).resumeRequests();
                            setHideDateBar(mDateBar, 800);
                            break;
                        case RecyclerView.SCROLL_STATE_DRAGGING:
                            Glide.with(MultiPicturesPreviewByDateActivity.this).resumeRequests();
                            setVisiableBar(mDateBar);
                            break;
                        case RecyclerView.SCROLL_STATE_SETTLING:
                            Glide.with(MultiPicturesPreviewByDateActivity.this).pauseRequests();
                            break;
                    }
                }

                @Override
                public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                    // Layout passes report onScrolled with dy 0, including the one after
                    // countTask's programmatic scroll. Requiring dy != 0 means only real movement
                    // after both initial loads turns paging on.
                    if (!isInit && dy != 0 && mTaskCount == 0) {
                        isInit = true;
                    }
                    isNeedRefresh();
                    GridLayoutManager layoutManager =
                            (GridLayoutManager) recyclerView.getLayoutManager();
                    // The date bar follows the first visible row: a title row shows its text, an
                    // image row shows the label for its sent time, and a refresh or footer row
                    // leaves the text unchanged.
                    int firstVisiblePosition = layoutManager.findFirstVisibleItemPosition();

                    Module module = mData.get(firstVisiblePosition);
                    if (module instanceof TitleModule) {
                        TitleModule titleModule = (TitleModule) module;
                        mDateBar.setText((CharSequence) titleModule.getContent());
                    } else if (module.getType() == Module.TYPE_IMAGE) {
                        Message message = (Message) module.getContent();
                        mDateBar.setText(formatTitle(message.getSentTime()));
                    }
                }
            };

    /**
     * Fetches older history when the grid can't scroll further up (canScrollVertically(-1) is
     * false), and newer history when it can't scroll further down. Each side is skipped once it is
     * marked ended. Refresh rows are only ever appended at the end, so on the top side the real
     * guard against a repeat is isTopRefreshing inside topRefresh.
     */
    private void isNeedRefresh() {
        if (isInit
                && !isTopEnd
                && mData.get(0).getType() != Module.TYPE_REFRESH
                && !mRecyclerView.canScrollVertically(-1)) {
            topRefresh(getTopMessage());
        }

        if (isInit
                && !isBottomEnd
                && mData.get(mData.size() - 1).getType() != Module.TYPE_REFRESH
                && !mRecyclerView.canScrollVertically(+1)) {
            bottomRefresh(getBottomMessage());
        }
    }

    /**
     * Anchors the query on the topmost image's sent time and asks in the FRONT direction;
     * upDateTopRefresh merges the reply above the existing rows.
     */
    private void topRefresh(Message message) {
        if (isTopRefreshing) {
            return;
        }
        isTopRefreshing = true;
        RongIMClient.getInstance()
                .getHistoryMessages(
                        message.getConversationType(),
                        message.getTargetId(),
                        mObjectNames,
                        message.getSentTime(),
                        GET_MESSAGE_COUNT,
                        RongCommonDefine.GetMessageDirection.FRONT,
                        new RongIMClient.ResultCallback<List<Message>>() {
                            @Override
                            public void onSuccess(List<Message> messages) {
                                upDateTopRefresh(messages);
                            }

                            @Override
                            public void onError(RongIMClient.ErrorCode errorCode) {

                            }
                        });
    }

    /**
     * Appends a RefreshModule as a loading row before asking for the next page. While that row is
     * last, isNeedRefresh and the check below both skip further bottom requests.
     */
    private void bottomRefresh(Message message) {
        if (mData.get(mData.size() - 1).getType() == Module.TYPE_REFRESH) {
            return;
        }

        mData.add(new RefreshModule());
        mAdapter.notifyItemInserted(mData.size() - 1);
        RongIMClient.getInstance()
                .getHistoryMessages(
                        message.getConversationType(),
                        message.getTargetId(),
                        mObjectNames,
                        message.getSentTime(),
                        GET_MESSAGE_COUNT,
                        RongCommonDefine.GetMessageDirection.BEHIND,
                        new RongIMClient.ResultCallback<List<Message>>() {

                            @Override
                            public void onSuccess(List<Message> messages) {
                                // The loading row is removed before merging, so
                                // upDateBottomRefresh computes its insert position and its anchor
                                // message from real rows only.
                                int position = mData.size() - 1;
                                mData.remove(position);
                                mAdapter.notifyItemRemoved(position);
                                upDateBottomRefresh(messages);
                            }

                            @Override
                            public void onError(RongIMClient.ErrorCode errorCode) {
                                // On failure the loading row stays at the end, which keeps
                                // isNeedRefresh from asking again.
                                SLog.e("Teams-Log", TAG, "bottomRefresh ErrorCode: " + errorCode);
                            }
                        });
    }

    /**
     * Merges older messages above the current top. Each message is inserted at index 0, so later
     * entries of the reply end up higher in the grid. month, week and time describe the group
     * currently at the top. When a message falls in another month, a heading for that group is
     * inserted above it first: "this month" if the group is in the current month, else its
     * formatted month. Within the current month, a "this week" heading is added when the week
     * changes away from the current week.
     */
    private void upDateTopRefresh(List<Message> messages) {
        // A null reply marks the top as ended and only gives the top image its heading.
        if (messages == null) {
            isTopEnd = true;
            if (mData.get(0).getType() == Module.TYPE_IMAGE) {
                addTitleAtLest(((Message) mData.get(0).getContent()));
            }
            countTask();
            return;
        }

        // Drops the heading over the old top group; the loop or addTitleAtLest adds a new one once
        // it is known where that group ends.
        if (mData.get(0).getType() == Module.TYPE_TITLE) {
            mData.remove(0);
        }
        long currentTime = System.currentTimeMillis();
        int currentMonth = getMonth(currentTime);
        int currentWeek = getWeek(currentTime);

        // Remembered so that, after the inserts, its new index tells notifyTopChanged where the
        // previous content now sits.
        ImageModule firstImage = (ImageModule) mData.get(0);
        Message message = (Message) firstImage.getContent();
        int month = getMonth(message.getSentTime());
        int week = getWeek(message.getSentTime());
        long time = message.getSentTime();

        for (Message newMessage : messages) {
            long newTime = newMessage.getSentTime();
            int newMonth = getMonth(newTime);
            int newWeek = getWeek(newTime);

            if (month != newMonth) {
                String content;
                if (currentMonth == month) {
                    // current month
                    content = getString(R.string.qf_txt_preview_title_this_month);
                } else {
                    // other month
                    content = formatDate(time);
                }

                mData.add(0, new TitleModule(content));
                month = newMonth;
                time = newTime;
            } else {
                // current month
                if (currentMonth == month) {
                    // Example: the top image is in the current month and week 3, which is also the
                    // current week, and the next message is from week 2. A "this week" heading
                    // goes above the top image, and the message is placed above that heading.
                    if (week != newWeek) {
                        if (week == currentWeek) {
                            mData.add(
                                    0,
                                    new TitleModule(
                                            getString(R.string.qf_txt_preview_title_this_week)));
                            week = newWeek;
                        }
                    }
                }
            }
            mData.add(0, new ImageModule(newMessage));
        }

        // A short page means the oldest history has been reached, so the topmost group gets its
        // final heading and the top is marked ended.
        if (messages.size() < GET_MESSAGE_COUNT) {
            addTitleAtLest(((Message) mData.get(0).getContent()));
        }
        // indexOf gives the old top image's position after the inserts. The refresh flag is
        // cleared only after the merge, so scroll events fired by the notify can't start an
        // overlapping top query.
        notifyTopChanged(mData.indexOf(firstImage));
        SLog.i("Teams-Log", TAG, "after upDateTopRefresh data size :" + mData.size());
        isTopRefreshing = false;
        countTask();
    }

    /**
     * After a full rebind, keeps the user on what they were looking at instead of jumping to the
     * new rows. Before isInit, countTask's own scroll does the positioning.
     */
    private void notifyTopChanged(int position) {
        if (isInit) {
            // One-shot listener: once the old top image's holder is laid out, shifts the list by
            // the gap between the RecyclerView height and that row's bottom edge. For example,
            // height 1600 and bottom 1500 give scrollBy(0, 100). The listener then removes itself.
            mRecyclerView.addOnScrollListener(
                    new RecyclerView.OnScrollListener() {
                        @Override
                        public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                            RecyclerView.ViewHolder viewHolder =
                                    mRecyclerView.findViewHolderForAdapterPosition(position);
                            if (viewHolder != null) {
                                int oldScanHeight = viewHolder.itemView.getBottom();
                                int newScanHeight = mRecyclerView.getMeasuredHeight();
                                mRecyclerView.scrollBy(0, newScanHeight - oldScanHeight);
                                mRecyclerView.removeOnScrollListener(this);
                            }
                        }
                    });
        }
        mAdapter.notifyDataSetChanged();
        if (isInit) {
            mGridLayoutManager.scrollToPosition(position);
        }
    }

    /**
     * Puts one heading above the topmost row for the given message's group: "this week" if it is
     * in the current week of the current month, "this month" for the current month, and the
     * formatted month otherwise. Only called when no older rows will follow, so it also marks the
     * top as ended.
     */
    private void addTitleAtLest(Message message) {
        long currentTime = System.currentTimeMillis();

        int currentMonth = getMonth(currentTime);
        int currentWeek = getWeek(currentTime);

        the_topest_image:
        {
            long time = message.getSentTime();
            int month = getMonth(time);
            int week = getWeek(time);
            if (currentMonth == month) {
                // current month
                if (currentWeek == week) {
                    mData.add(
                            0,
                            new TitleModule(getString(R.string.qf_txt_preview_title_this_week)));
                } else {
                    mData.add(
                            0,
                            new TitleModule(getString(R.string.qf_txt_preview_title_this_month)));
                }
            } else {
                // other month
                mData.add(0, new TitleModule(formatDate(time)));
            }
        }

        isTopEnd = true;
    }

    /**
     * Called after each merged reply. When the count first reaches zero, the starting message is
     * scrolled so its row sits an offset below the top edge. The offset is half of the
     * RecyclerView height minus a fixed dimension, e.g. (1600 - 102) / 2 = 749 pixels.
     */
    private void countTask() {
        if (mTaskCount > 0) {
            mTaskCount--;
            if (mTaskCount == 0) {
                SLog.i(
                        "Teams-Log",
                        TAG,
                        "after init data size :" + mData.size());
                int verticalOffset =
                        (mRecyclerView.getMeasuredHeight() - getResources().getDimensionPixelSize(R.dimen.comm_dimen_size_102))
                                / 2;
                mGridLayoutManager.scrollToPositionWithOffset(
                        mData.indexOf(mCurrentModule), verticalOffset);
            }
        }
    }

    /**
     * Empty state: hides the grid, date bar and bottom bar, shows the empty container, and
     * disables the select button, since nothing can be selected.
     */
    private void updateRecyclerViewEmptyView() {
        mDateBar.setVisibility(View.GONE);
        mRecyclerView.setVisibility(View.GONE);
        mEmptyContainer.setVisibility(View.VISIBLE);
        mOptionButton.setText(getResources().getString(R.string.qf_txt_preview_picpreview_select));
        mOptionButton.setEnabled(false);
        mActionBarTitle.setText(getResources().getString(R.string.qf_txt_preview_title_picture));
        mBottomBar.setVisibility(View.GONE);
    }

    /**
     * Appends newer messages below the current bottom. Unlike the top merge, a month heading here
     * is labelled from the new message's own month, because it sits above that new group. A null
     * or empty reply only adds the footer and marks the bottom as ended.
     */
    private void upDateBottomRefresh(List<Message> messages) {
        if (messages == null || messages.size() == 0) {
            isBottomEnd = true;
            mData.add(new BottomModule());
            mAdapter.notifyItemInserted(mData.size() - 1);
            countTask();
            return;
        }

        // Start of the inserted range; rows are only appended, so the old size is where they
        // begin.
        int position = mData.size();

        Message bottomMessage = getBottomMessage();

        int month = getMonth(bottomMessage.getSentTime());
        int week = getWeek(bottomMessage.getSentTime());

        long currentTime = System.currentTimeMillis();
        int currentMonth = getMonth(currentTime);
        int currentWeek = getWeek(currentTime);

        int addCount = 0;

        for (Message newMessage : messages) {
            long time = newMessage.getSentTime();
            int newMonth = getMonth(time);
            int newWeek = getWeek(time);

            if (month != newMonth) {
                String content;
                if (currentMonth == newMonth) {
                    // current month
                    content = getString(R.string.qf_txt_preview_title_this_month);
                } else {
                    // other month
                    content = formatDate(time);
                }

                mData.add(new TitleModule(content));
                addCount++;
                month = newMonth;
            } else {
                // current month
                if (currentMonth == newMonth) {
                    // week is updated only when a "this week" heading is added, so that heading
                    // appears at most once for each change into the current week.
                    if (week != newWeek) {
                        if (newWeek == currentWeek) {
                            mData.add(
                                    new TitleModule(
                                            getString(R.string.qf_txt_preview_title_this_week)));
                            addCount++;
                            week = newWeek;
                        }
                    }
                }
            }
            mData.add(new ImageModule(newMessage));
        }

        // Example: 3 messages, one month change, and a reply shorter than the page size. That adds
        // 1 heading, 3 images and 1 footer, so notifyItemRangeInserted(position, 3 + 2) covers all
        // 5 new rows.
        if (messages.size() < GET_MESSAGE_COUNT) {
            mData.add(new BottomModule());
            addCount++;
            isBottomEnd = true;
        }

        mAdapter.notifyItemRangeInserted(position, messages.size() + addCount);

        countTask();
    }

    /**
     * Scans from the top for the first image row and returns its message, skipping titles, the
     * refresh row and the footer; returns null if there are no images.
     */
    private Message getTopMessage() {
        for (int i = 0; i < mData.size(); i++) {
            if (mData.get(i).getType() == Module.TYPE_IMAGE) {
                ImageModule image = (ImageModule) mData.get(i);
                return (Message) image.getContent();
            }
        }
        return null;
    }

    /**
     * Same scan as getTopMessage, from the bottom; its message anchors the next BEHIND query and
     * the month and week tracking in upDateBottomRefresh.
     */
    private Message getBottomMessage() {
        for (int i = mData.size() - 1; i >= 0; i--) {
            if (mData.get(i).getType() == Module.TYPE_IMAGE) {
                ImageModule image = (ImageModule) mData.get(i);
                return (Message) image.getContent();
            }
        }
        return null;
    }

    /**
     * Seeds the grid with the starting message as its only row, then fires both queries from its
     * sent time. Replies can arrive in either order; each merges at its own edge of this row, and
     * countTask waits for both.
     */
    private void initData(Message message) {
        mCurrentModule = new ImageModule(message);
        mData.add(mCurrentModule);
        mAdapter.setInitMessageId(message.getMessageId());

        long time = message.getSentTime();
        mDateBar.setText(formatTitle(time));

        initTop(message);
        initBottom(message);
    }

    /**
     * Date-bar label for a sent time. WEEK_OF_MONTH repeats in every month, so the week is
     * compared only after the month matches.
     */
    private String formatTitle(long time) {
        long currentTime = System.currentTimeMillis();
        int currentMonth = getMonth(currentTime);
        int currentWeek = getWeek(currentTime);

        int month = getMonth(time);
        int week = getWeek(time);

        String dateBar;
        if (currentMonth == month) {
            if (currentWeek == week) {
                dateBar =
                        getResources().getString(R.string.qf_txt_preview_title_this_week);
            } else {
                dateBar =
                        getResources().getString(R.string.qf_txt_preview_title_this_month);
            }
        } else {
            dateBar = formatDate(time);
        }
        return dateBar;
    }

    /**
     * Initial FRONT query; a successful reply goes through the same merge as later top refreshes.
     */
    private void initTop(Message message) {
        RongIMClient.getInstance()
                .getHistoryMessages(
                        message.getConversationType(),
                        message.getTargetId(),
                        mObjectNames,
                        message.getSentTime(),
                        GET_MESSAGE_INIT,
                        RongCommonDefine.GetMessageDirection.FRONT,
                        new RongIMClient.ResultCallback<List<Message>>() {
                            @Override
                            public void onSuccess(List<Message> messages) {
                                upDateTopRefresh(messages);
                            }

                            @Override
                            public void onError(RongIMClient.ErrorCode errorCode) {
                                SLog.i("Teams-Log", TAG, "initTop ErrorCode: " + errorCode);
                            }
                        });
    }

    /**
     * Initial BEHIND query; a successful reply goes through the same merge as later bottom
     * refreshes.
     */
    private void initBottom(Message message) {
        RongIMClient.getInstance()
                .getHistoryMessages(
                        message.getConversationType(),
                        message.getTargetId(),
                        mObjectNames,
                        message.getSentTime(),
                        GET_MESSAGE_INIT,
                        RongCommonDefine.GetMessageDirection.BEHIND,
                        new RongIMClient.ResultCallback<List<Message>>() {

                            @Override
                            public void onSuccess(List<Message> messages) {
                                upDateBottomRefresh(messages);
                            }

                            @Override
                            public void onError(RongIMClient.ErrorCode errorCode) {
                                SLog.i("Teams-Log", TAG, "initBottom ErrorCode: " + errorCode);
                            }
                        });
    }

    /**
     * Used when the intent carries only a conversation: requests a single matching message with
     * sent time 0 as the anchor. Exactly one result becomes the starting message; any other reply
     * shows the empty state.
     */
    private void initData(Conversation.ConversationType type, String targetId) {
        RongIMClient.getInstance()
                .getHistoryMessages(
                        type,
                        targetId,
                        mObjectNames,
                        0,
                        1,
                        RongCommonDefine.GetMessageDirection.FRONT,
                        new RongIMClient.ResultCallback<List<Message>>() {
                            @Override
                            public void onSuccess(List<Message> messages) {
                                if (messages != null && messages.size() == 1) {
                                    mCurrentMessage = messages.get(0);
                                    mEmptyContainer.setVisibility(View.GONE);
                                    initData(mCurrentMessage);
                                } else {
                                    updateRecyclerViewEmptyView();
                                }
                            }

                            @Override
                            public void onError(RongIMClient.ErrorCode errorCode) {
                                SLog.i("Teams-Log", TAG, "topRefresh ErrorCode: " + errorCode);
                            }
                        });
    }

    /**
     * Sets up the grid layout, the span rule and the adapter callbacks. It must run before any
     * data is merged, because countTask scrolls through mGridLayoutManager.
     */
    private void initAdapter() {
        mGridLayoutManager = new GridLayoutManager(this, RECYCLER_VIEW_SPAN_COUNT);
        mGridLayoutManager.setSpanSizeLookup(
                new GridLayoutManager.SpanSizeLookup() {
                    @Override
                    public int getSpanSize(int position) {
                        // Full-width rows: each title, footer and refresh row takes all
                        // RECYCLER_VIEW_SPAN_COUNT spans and starts a new row, while each image
                        // takes one cell.
                        if (mAdapter.getItemViewType(position)
                                == Module.TYPE_TITLE
                                || mAdapter.getItemViewType(position)
                                == Module.TYPE_BOTTOM
                                || mAdapter.getItemViewType(position)
                                == Module.TYPE_REFRESH) {
                            return RECYCLER_VIEW_SPAN_COUNT;
                        }
                        return 1;
                    }
                });
        mRecyclerView.setLayoutManager(mGridLayoutManager);

        mRecyclerView.addOnScrollListener(mOnScrollListener);
        ((SimpleItemAnimator) mRecyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
        mAdapter.setOnItemClickListener(
                new ShowImageAdapter.OnItemClickListener() {
                    @Override
                    public void onItemClick(View view, int position, ImageModule data) {

                        // Tapping an image opens the single-picture preview for that message,
                        // tagged with where it was started from.
                        Intent intent =
                                new Intent(
                                        MultiPicturesPreviewByDateActivity.this,
                                        MultiPicturePreviewActivity.class);
                        intent.setPackage(getPackageName());
                        Message message = (Message) data.getContent();
                        intent.putExtra(
                                CommonConstant.ConversationConst.MESSAGE, message);
                        intent.putExtra("startFrom", "MultiPicturesPreviewByDateActivity");
                        startActivity(intent);
                    }
                });
        mAdapter.setOnItemCheckedListener(
                new ShowImageAdapter.OnItemCheckChangedListener() {
                    @Override
                    public void OnItemCheckChanged(
                            View view, int position, boolean checked, int checkSize) {
                        // The title shows the selected count, and save, forward and delete are
                        // enabled only while at least one item is checked.
                        mActionBarTitle.setText(formatTitle(checkSize));
                        updateButtonStatus((checkSize != 0));
                    }
                });
        mRecyclerView.setAdapter(mAdapter);
    }

    /**
     * Save, forward and delete always switch together.
     */
    private void updateButtonStatus(boolean enable) {
        mSaveButton.setEnabled(enable);
        mTransButton.setEnabled(enable);
        mDeleteButton.setEnabled(enable);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.rc_action_bar_ok) {
            switchSelectMode();
        } else if (v.getId() == R.id.bottom_transfer) {
            startForWardActivity();
        } else if (v.getId() == R.id.bottom_delete) {
            popDeleteConfirmDialog();
        } else if (v.getId() == R.id.bottom_save) {
            // Saving requests storage access first and only starts downloads from onGranted. The
            // check below runs at the moment of the click, so while the permissions are not yet
            // held a storage hint is shown alongside the request.
            String[] permissions =
                    new String[]{
                            Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                    };
            PermissionUtils.permission(
                    permissions)
                    .callback(new PermissionUtils.SimpleCallback() {
                        @Override
                        public void onGranted() {
                            downLoadSelectedImages();
                        }

                        @Override
                        public void onDenied() {
                            PermissionDialogUtil.showStorageDialog(MultiPicturesPreviewByDateActivity.this, null);
                        }
                    }).request();
            if (!PermissionCheckUtil.checkPermissions(this, permissions)) {
                PermissionDialogUtil.showStorageTips(this);
            }
        } else if (v.getId() == R.id.rc_action_bar_back) {
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    /**
     * Picks the singular or plural confirmation text from the checked count. Deletion starts only
     * from the positive button.
     */
    private void popDeleteConfirmDialog() {
        String message;
        int deleteListNum = mAdapter.getCheckedMessageList().size();
        if (deleteListNum == 1) {
            message = getString(R.string.qf_txt_preview_delete_picture_confirm_single);
        } else {
            message = getString(R.string.qf_txt_preview_delete_picture_confirm_plurals);
        }

        PromptDialog dialog =
                PromptDialog.newInstance(
                        this,
                        "",
                        message,
                        getResources().getString(R.string.qf_txt_confirm),
                        getResources().getString(R.string.qf_txt_cancel));
        dialog.setPromptButtonClickedListener(
                        new PromptDialog.OnPromptButtonClickedListener() {
                            @Override
                            public void onPositiveButtonClicked() {
                                deleteSelectedMessage();
                                dialog.dismiss();
                            }

                            @Override
                            public void onNegativeButtonClicked() {
                                dialog.dismiss();
                            }
                        })
                .show();
    }

    /**
     * Toggles select mode and clears every check flag, so each session starts from zero. Entering
     * select mode shows the count title and the bottom bar with its buttons disabled. Leaving it
     * restores the action bar texts and hides the bar with INVISIBLE, which keeps its layout
     * space.
     */
    private void switchSelectMode() {
        mAdapter.setSelectMode(!mAdapter.isSelectMode());
        mAdapter.clearCheckStatus();
        if (mAdapter.isSelectMode()) {
            mActionBarTitle.setText(formatTitle(0));
            mOptionButton.setText(R.string.rc_cancel);
            mBottomBar.setVisibility(View.VISIBLE);
            updateButtonStatus(false);
        } else {
            mOptionButton.setText(
                    getResources().getString(R.string.qf_txt_preview_picpreview_select));
            mActionBarTitle.setText(
                    getResources().getString(R.string.rc_picsel_toolbar));
            mBottomBar.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Opens the forward screen through an implicit action limited to this package, passing the
     * checked messages as a parcelable list. onActivityResult leaves select mode when it returns
     * RESULT_OK.
     */
    private void startForWardActivity() {
        Intent intent = new Intent();
        intent.setPackage(getPackageName());
        intent.setAction("cn.rongcloud.action.Forward");
        ArrayList<Message> messageList = mAdapter.getCheckedMessageList();
        intent.putParcelableArrayListExtra("message_list", messageList);
        intent.putExtra("single_transmit", false);
        startActivityForResult(intent, FORWARD_REQUEST);
    }

    /**
     * Deletes the checked messages by id in one call. The conversation type and target come from
     * the first checked message, since every row was loaded from one conversation.
     */
    private void deleteSelectedMessage() {
        ArrayList<Message> checkedMessages = mAdapter.getCheckedMessageList();
        if (!checkedMessages.isEmpty()) {
            int size = checkedMessages.size();
            int[] ids = new int[size];
            for (int i = 0; i < size; i++) {
                ids[i] = checkedMessages.get(i).getMessageId();
            }
            Message message = checkedMessages.get(0);
            Conversation.ConversationType conversationType = message.getConversationType();
            String targetId = message.getTargetId();
            RongIM.getInstance()
                    .deleteMessages(
                            conversationType,
                            targetId,
                            ids,
                            new RongIMClient.ResultCallback<Boolean>() {
                                @Override
                                public void onSuccess(Boolean aBoolean) {
                                    // getCheckedPosition lists indexes in descending order, so
                                    // removing one row never shifts the rows still to be removed.
                                    // A heading dropped just above a removed row doesn't shift
                                    // them either, because headings can't be checked.
                                    ArrayList<Integer> checkedPosition = mAdapter.getCheckedPosition();

                                    for (int position : checkedPosition) {
                                        mAdapter.removeModuleOnPosition(position);
                                    }

                                    // The last entry is the smallest removed index. Rebinding from
                                    // there to the end refreshes the position tags that the click
                                    // and check handlers read.
                                    int position = checkedPosition.get(checkedPosition.size() - 1);
                                    mAdapter.notifyItemRangeChanged(position, mData.size() - position);
                                    mActionBarTitle.setText(formatTitle(0));
                                    updateButtonStatus(false);

                                    // If only the footer is left, nothing is left to show, so the
                                    // empty state replaces the grid.
                                    if (mData.size() == 1 && mData.get(0).getType() == Module.TYPE_BOTTOM) {
                                        updateRecyclerViewEmptyView();
                                        mOptionButton.setEnabled(false);
                                    }
                                }

                                @Override
                                public void onError(RongIMClient.ErrorCode e) {
                                    Toast.makeText(
                                                    MultiPicturesPreviewByDateActivity.this,
                                                    R.string.qf_txt_preview_delete_failed,
                                                    Toast.LENGTH_SHORT)
                                            .show();
                                }
                            });
        }
    }

    /**
     * Builds a directory under the app's external files dir from the default saved-path string
     * plus the app label, and creates it if missing. Then it counts the selected items and starts
     * one download per item. Every item ends in exactly one success or failure count, and
     * tryToDismissDownloadDialog closes the save once all have reported.
     */
    private void downLoadSelectedImages() {
        File file = getExternalFilesDir(null);
        String filePath = getString(R.string.rc_image_default_saved_path);
        StringBuilder path = new StringBuilder(filePath);
        ApplicationInfo applicationInfo = getApplicationInfo();
        String labelRes =
                applicationInfo.loadLabel(getPackageManager()).toString();
        if (labelRes != null) {
            path.append(labelRes);
            path.append(java.io.File.separator);
        }
        String destPath = path.toString();
        File destDir = new File(file, destPath);
        if (!destDir.exists()) {
            destDir.mkdirs();
        }
        List<Message> checkedList = mAdapter.getCheckedMessageList();
        // Set before any download starts, so a result that arrives early is compared against the
        // full total.
        downLoadCount = checkedList.size();

        mProgressDownLoadDialog.show();
        for (Message message : checkedList) {
            if (message.getContent() instanceof ImageMessage) {
                Uri uri = ((ImageMessage) message.getContent()).getRemoteUri();
                // A submitted request calls its listener on a Glide worker thread, so the counts
                // and the dialog are handled on the main thread.
                Glide.with(this)
                        .asFile()
                        .addListener(
                                new RequestListener<File>() {

                                    @Override
                                    public boolean onLoadFailed(
                                            @Nullable GlideException e,
                                            Object model,
                                            Target<File> target,
                                            boolean isFirstResource) {
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                downLoadFailedCount += 1;
                                                tryToDismissDownloadDialog(destDir);
                                            }
                                        });
                                        return false;
                                    }

                                    @Override
                                    public boolean onResourceReady(
                                            File resource,
                                            Object model,
                                            Target<File> target,
                                            DataSource dataSource,
                                            boolean isFirstResource) {
                                        // The downloaded file is also copied to public media
                                        // storage, with a toast when that copy succeeds. The
                                        // counting below happens whether or not the copy succeeds.
                                        if (CommStorageUtils.saveMediaToPublicDir(getApplicationContext(), resource, "image")) {
                                            ToastUtil.showToast(cn.rongcloud.common.R.string.comm_text_save_success);
                                        }
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                downLoadSuccessCount += 1;
                                                tryToDismissDownloadDialog(destDir);
                                            }
                                        });
                                        return false;
                                    }
                                })
                        .load(uri)
                        .submit();
            } else {
                // Every non-ImageMessage item takes the media path. If the file is already on
                // disk, it is counted and copied right away on this thread; otherwise it is
                // downloaded first, and the copy happens in onSuccess.
                if (SightUtils.isSightDownloaded(this, message.getContent())) {
                    downLoadSuccessCount += 1;
                    SightUtils.copySightFile(message.getContent(), destDir.getPath(), this);
                    tryToDismissDownloadDialog(destDir);
                } else {
                    RongIM.getInstance()
                            .downloadMediaMessage(
                                    message,
                                    new IRongCallback.IDownloadMediaMessageCallback() {
                                        @Override
                                        public void onSuccess(final Message message) {
                                            SightUtils.copySightFile(
                                                    message.getContent(),
                                                    destDir.getPath(),
                                                    MultiPicturesPreviewByDateActivity.this);
                                            downLoadSuccessCount += 1;
                                            tryToDismissDownloadDialog(destDir);
                                        }

                                        @Override
                                        public void onProgress(
                                                final Message message, int i) {
                                        }

                                        @Override
                                        public void onError(
                                                final Message message, RongIMClient.ErrorCode code) {
                                            // Errors and cancellations both count as failures, so
                                            // the save still finishes.
                                            downLoadFailedCount += 1;
                                            tryToDismissDownloadDialog(destDir);
                                        }

                                        @Override
                                        public void onCanceled(final Message message) {
                                            downLoadFailedCount += 1;
                                            tryToDismissDownloadDialog(destDir);
                                        }
                                    });
                }
            }
        }
    }

    /**
     * Finishes a save once the success and failure counts add up to the total. Example: 3
     * selected, 2 succeeded and 1 failed gives a sum of 3, so the dialog closes and the failure
     * toast is posted. The failure count is copied before the counters are reset for the next
     * save, and select mode is switched back off.
     */
    private void tryToDismissDownloadDialog(File destDir) {
        int sumLoadedCount = downLoadSuccessCount + downLoadFailedCount;
        if (downLoadCount == sumLoadedCount) {
            int failedCount = downLoadFailedCount;
            mProgressDownLoadDialog.dismiss();
            downLoadCount = 0;
            downLoadFailedCount = 0;
            downLoadSuccessCount = 0;
            switchSelectMode();
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(
                    new Runnable() {
                        @Override
                        public void run() {
                            if (failedCount > 0) {
                                ToastUtil.showToast(
                                        getString(R.string.qf_txt_preview_save_failed));
                            } else {
                                ToastUtil.showToast(
                                        getString(R.string.qf_txt_preview_save_success));
                            }
                        }
                    });
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful forward leaves select mode; a cancelled forward keeps the checks.
        if (resultCode == RESULT_OK && requestCode == FORWARD_REQUEST) {
            switchSelectMode();
        }
    }

    /**
     * Zeroing every duration makes paged inserts, removals and rebinds appear at once, which keeps
     * the manual scroll correction in notifyTopChanged from fighting a running animation.
     */
    public void closeDefaultAnimator(RecyclerView recyclerView) {
        recyclerView.getItemAnimator().setAddDuration(0);
        recyclerView.getItemAnimator().setChangeDuration(0);
        recyclerView.getItemAnimator().setMoveDuration(0);
        recyclerView.getItemAnimator().setRemoveDuration(0);
        ((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
    }

    /**
     * Returns the year times 12 plus Calendar.MONTH, which is 0-based (January is 0), in the
     * default time zone, so the same month of another year is another month.
     */
    private int getMonth(long time) {
        Date date = new Date(time);
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar.get(Calendar.YEAR) * 12 + calendar.get(Calendar.MONTH);
    }

    /**
     * Week of the month in the default calendar, which depends on the locale's first day of the
     * week. It is only unique within one month.
     */
    private int getWeek(long time) {
        Date date = new Date(time);
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar.get(Calendar.WEEK_OF_MONTH);
    }

    /**
     * Formats with a pattern from a string resource, in the default locale; used for headings of
     * months other than the current one.
     */
    private String formatDate(long time) {
        SimpleDateFormat dateFormat =
                new SimpleDateFormat(
                        getResources()
                                .getString(R.string.qf_txt_preview_title_format_month));
        return dateFormat.format(time);
    }

    /**
     * Counts below 2, including 0, use the singular format string.
     */
    private String formatTitle(int count) {
        if (count < 2) {
            return String.format(
                    getString(R.string.qf_txt_preview_selected_count_format_single), count);
        } else {
            return String.format(
                    getString(R.string.qf_txt_preview_selected_count_format_plurals), count);
        }
    }

    /**
     * Skips the fade when the list holds only the footer, so an empty grid shows no bar. Any
     * running fade is cancelled before a new one starts, and the bar becomes GONE when the fade
     * ends, so fillAfter keeps it transparent until then.
     */
    private void setHideDateBar(final View view, int millis) {
        if (millis < 0 || (mData.size() == 1 && mData.get(0).getType() == Module.TYPE_BOTTOM)) {
            return;
        }
        if (mHideAnimation != null) {
            mHideAnimation.cancel();
        }
        mHideAnimation = new AlphaAnimation(1, 0);
        mHideAnimation.setDuration(millis);
        mHideAnimation.setFillAfter(true);
        mHideAnimation.setAnimationListener(
                new Animation.AnimationListener() {
                    public void onAnimationStart(Animation animation) {
                    }

                    public void onAnimationEnd(Animation animation) {
                        view.setVisibility(View.GONE);
                    }

                    public void onAnimationRepeat(Animation animation) {
                    }
                });
        view.startAnimation(mHideAnimation);
    }

    /**
     * Cancelling the pending fade stops its end callback from hiding the bar again. Nothing is
     * shown while the list is empty or holds only the footer.
     */
    void setVisiableBar(View view) {
        if (mData.size() == 1 && mData.get(0).getType() == Module.TYPE_BOTTOM) {
            return;
        }
        mHideAnimation.cancel();
        if (mData.size() == 0) {
            return;
        }
        view.setVisibility(View.VISIBLE);
    }

    /**
     * Adapter over the activity's mData list. It renders each row by its type, keeps the check
     * flags on the rows themselves, and reports clicks and check changes through the two listener
     * interfaces.
     */
    private static class ShowImageAdapter
            extends RecyclerView.Adapter<ShowImageAdapter.ItemHolder>
            implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

        /**
         * Largest number of rows that may be checked at once; onCheckedChanged undoes any check
         * past it.
         */
        private static final int MAX_CHECKED_SIZE = 9;
        private LayoutInflater mInflater;
        private List<Module> data;
        private Context context;
        private OnItemClickListener itemClickListener;
        private OnItemCheckChangedListener itemCheckChangedListener;
        private int initMessageId;
        private boolean isSelectMode = false;
        private RecyclerView recyclerView;

        public ShowImageAdapter(List<Module> data, Context context, RecyclerView recyclerView) {
            this.data = data;
            this.context = context;
            this.mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.recyclerView = recyclerView;
        }

        @NonNull
        @Override
        public ItemHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            ItemHolder itemHolder = null;
            View itemView = null;
            // Each view type has its own layout, and each holder fills only the views for that
            // type. Every row gets the click listener, and onClick ignores rows that are not
            // images.
            switch (viewType) {
                case Module.TYPE_TITLE:
                    itemView =
                            mInflater.inflate(
                                    R.layout.preview_fr_image_title_item, parent, false);
                    itemHolder = new ItemHolder(itemView);
                    itemHolder.title =
                            (TextView) itemView.findViewById(R.id.title_date);
                    break;
                case Module.TYPE_IMAGE:
                    itemView =
                            mInflater.inflate(
                                    R.layout.preview_fr_image_image_item, parent, false);
                    itemHolder = new ItemHolder(itemView);
                    itemHolder.imageView = (ImageView) itemView.findViewById(R.id.imageView);
                    itemHolder.checkBox = (CheckBox) itemView.findViewById(R.id.checkbox);
                    itemHolder.checkBox.setOnCheckedChangeListener(this);
                    itemHolder.sightInfo =
                            (LinearLayout) itemView.findViewById(R.id.sight_info_container);
                    itemHolder.duration = (TextView) itemView.findViewById(R.id.duration);
                    itemHolder.sightIcon = (ImageView) itemView.findViewById(R.id.sight_icon);
                    break;
                case Module.TYPE_BOTTOM:
                    itemView =
                            mInflater.inflate(
                                    R.layout.preview_fr_image_bottom_item, parent, false);
                    itemHolder = new ItemHolder(itemView);
                    break;
                case Module.TYPE_REFRESH:
                    itemView =
                            mInflater.inflate(
                                    R.layout.preview_fr_image_title_refresh, parent, false);
                    itemHolder = new ItemHolder(itemView);
                    break;
            }
            itemView.setOnClickListener(this);
            return itemHolder;
        }

        @Override
        public void onBindViewHolder(@NonNull ItemHolder holder, int position) {
            switch (getItemViewType(position)) {
                case Module.TYPE_TITLE:
                    TitleModule title = (TitleModule) data.get(position);
                    holder.title.setText((CharSequence) title.getContent());
                    break;
                case Module.TYPE_IMAGE:
                    ImageModule imageModule = (ImageModule) data.get(position);
                    Message message = (Message) imageModule.getContent();
                    // The shared-element transition name is the message id, so it is unique for
                    // each image row.
                    holder.imageView.setTransitionName(String.valueOf(message.getMessageId()));
                    loadImage(holder.imageView, message, position);
                    holder.checkBox.setVisibility(isSelectMode ? View.VISIBLE : View.INVISIBLE);
                    // The tag is set before setChecked, because setChecked can fire
                    // onCheckedChanged, which reads the row position from this tag.
                    holder.checkBox.setTag(position);
                    holder.checkBox.setChecked(imageModule.isCheck());
                    // --- 视频部分
                    if (message.getContent() instanceof ImageMessage) {
                        holder.sightInfo.setVisibility(View.GONE);
                    } else if (message.getContent() instanceof SightMessage) {
                        holder.sightInfo.setVisibility(View.VISIBLE);
                        holder.duration.setText(
                                formatDuration(SightUtils.getSightDuration(message.getContent())));
                    }
                    break;
                case Module.TYPE_BOTTOM:
                    break;
            }

            // onClick reads the row position from this tag, so rows whose positions change must be
            // rebound, as deleteSelectedMessage does.
            holder.itemView.setTag(position);
        }

        /**
         * Formats seconds as mm:ss below an hour and hh:mm:ss otherwise. For example, 125 gives t
         * = 2 and "02:05", and 3725 gives h = 1, m = 2, s = 5 and "01:02:05". Anything over 99
         * hours is shown as "99:59:59", and zero or negative input shows "00:00".
         */
        private String formatDuration(int second) {
            if (second <= 0) {
                return "00:00";
            }
            int t = second / 60;
            if (t < 60) {
                int m = t;
                int s = second % 60;
                return unitFormat(m) + ":" + unitFormat(s);
            }

            int h = t / 60;
            if (h > 99) {
                return "99:59:59";
            }
            int m = t % 60;
            int s = second - h * 3600 - m * 60;
            return unitFormat(h) + ":" + unitFormat(m) + ":" + unitFormat(s);
        }

        /**
         * Pads 0 to 9 with a leading zero; larger or negative values are printed as they are.
         */
        private String unitFormat(int i) {
            String str = "";
            if (i >= 0 && i < 10) {
                str += "0" + Integer.toString(i);

            } else {
                str += i;
            }
            return str;
        }

        public void setInitMessageId(int initMessageId) {
            this.initMessageId = initMessageId;
        }

        @Override
        public int getItemCount() {
            return data.size();
        }

        @Override
        public int getItemViewType(int position) {
            return data.get(position).getType();
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        public boolean isSelectMode() {
            return isSelectMode;
        }

        /**
         * Only rows that are on screen are updated here, through their holders. Off-screen rows
         * take their checkbox visibility from isSelectMode when they are next bound.
         */
        public void setSelectMode(boolean selectMode) {
            isSelectMode = selectMode;
            GridLayoutManager gridLayoutManager =
                    (GridLayoutManager) recyclerView.getLayoutManager();
            if (gridLayoutManager != null) {
                int firstCompletelyVisibleItemPosition =
                        gridLayoutManager.findFirstVisibleItemPosition();
                int lastCompletelyVisibleItemPosition =
                        gridLayoutManager.findLastVisibleItemPosition();
                for (int i = firstCompletelyVisibleItemPosition;
                     i <= lastCompletelyVisibleItemPosition;
                     i++) {
                    ItemHolder holder =
                            (ItemHolder) recyclerView.findViewHolderForAdapterPosition(i);
                    if (holder != null && getItemViewType(i) == Module.TYPE_IMAGE) {
                        if (isSelectMode) {
                            holder.checkBox.setVisibility(View.VISIBLE);
                            holder.checkBox.setChecked(data.get(i).isCheck());
                        } else {
                            holder.checkBox.setVisibility(View.GONE);
                        }
                    }
                }
            }
        }

        @Override
        public void onClick(View v) {
            int position = (int) v.getTag();
            Module module = data.get(position);
            if (module.getType() == Module.TYPE_IMAGE) {
                if (itemClickListener != null) {
                    itemClickListener.onItemClick(v, position, (ImageModule) module);
                }
            }
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Counts checked rows across all of data, not just visible ones. Example: 9 are
            // checked and a tenth is tapped, so the count is 10 > 9. The flag is undone, the count
            // drops back to 9, the row is rebound to clear its box, and the limit dialog is shown.
            // The listener is then told false with 9.
            int position = (int) buttonView.getTag();
            data.get(position).setCheck(isChecked);
            Module module = data.get(position);
            int checkSize = getCheckedMessageList().size();
            if (checkSize > MAX_CHECKED_SIZE) {
                data.get(position).setCheck(false);
                checkSize -= 1;
                notifyItemChanged(position);
                popSelectConfirmDialog();
            }
            // No null check: the activity sets this listener in initAdapter before the adapter is
            // attached.
            itemCheckChangedListener.OnItemCheckChanged(
                    buttonView, position, module.isCheck(), checkSize);
        }

        /**
         * Notice with a single acknowledge button; disableCancel keeps it open until that button
         * is pressed.
         */
        private void popSelectConfirmDialog() {
            PromptDialog dialog =
                    PromptDialog.newInstance(
                            context,
                            "",
                            context.getResources()
                                    .getString(R.string.qf_txt_preview_picsel_selected_max),
                            context.getResources().getString(R.string.qf_txt_ok_i_know),
                            "");
            dialog.disableCancel();
            dialog.setPromptButtonClickedListener(
                            new PromptDialog.OnPromptButtonClickedListener() {
                                @Override
                                public void onPositiveButtonClicked() {
                                    dialog.dismiss();
                                }

                                @Override
                                public void onNegativeButtonClicked() {
                                }
                            })
                    .show();
        }

        /**
         * Resets the flag on every row without notifying. switchSelectMode calls it right after
         * toggling select mode.
         */
        public void clearCheckStatus() {
            for (Module module : data) {
                module.setCheck(false);
            }
        }

        /**
         * Picks the thumbnail URI for an image, the remote URI for a GIF, or the sight thumbnail.
         * An empty result falls back to the local path and then the media URL before handing the
         * string to the image engine.
         */
        public void loadImage(ImageView imageView, Message message, int position) {
            MessageContent content = message.getContent();
            Uri sightThumbUri = null;
            if (content instanceof ImageMessage) {
                sightThumbUri = ((ImageMessage) content).getThumUri();
            } else if (content instanceof GIFMessage) {
                sightThumbUri = ((GIFMessage) content).getRemoteUri();
            } else if (content instanceof SightMessage) {
                sightThumbUri = SightUtils.getSightThumbUri(message.getContent());
            }
            String url = "";
            if (sightThumbUri != null) {
                url = sightThumbUri.toString();
            }

            if (TextUtils.isEmpty(url)) {
                url =
                        ((MediaMessageContent) message.getContent())
                                .getLocalPath()
                                .toString();
                if (TextUtils.isEmpty(url)) {
                    url =
                            ((MediaMessageContent) message.getContent())
                                    .getMediaUrl()
                                    .toString();
                }
            }
            GlideKitImageEngine.getInstance().loadImage(imageView.getContext(), url, imageView);
        }

        public void setOnItemClickListener(OnItemClickListener listener) {
            this.itemClickListener = listener;
        }

        public void setOnItemCheckedListener(OnItemCheckChangedListener listener) {
            this.itemCheckChangedListener = listener;
        }

        /**
         * Only image rows can report a checked flag, so each cast to Message holds. The list
         * follows grid order, top to bottom.
         */
        public ArrayList<Message> getCheckedMessageList() {
            ArrayList<Message> checkedMessageList = new ArrayList<>();
            for (Module module : data) {
                if (module.isCheck()) {
                    Message message = (Message) module.getContent();
                    checkedMessageList.add(message);
                }
            }
            return checkedMessageList;
        }

        /**
         * Reversed so the highest index comes first; deleteSelectedMessage relies on this when it
         * removes rows one by one.
         */
        public ArrayList<Integer> getCheckedPosition() {
            ArrayList<Integer> checkPosition = new ArrayList<>();
            for (int i = 0; i < data.size(); i++) {
                Module module = data.get(i);
                if (module.isCheck()) {
                    checkPosition.add(i);
                }
            }
            Collections.reverse(checkPosition);
            return checkPosition;
        }

        /**
         * Removes a row. If the row above it is a heading and the row that now takes its place is
         * another heading or the footer, that heading has nothing under it and is removed too.
         * Example: [title, image, title, image]; removing index 1 brings the second title to index
         * 1, so the title at index 0 is dropped.
         */
        public void removeModuleOnPosition(int position) {
            Message message = (Message) data.get(position).getContent();
            data.remove(position);
            notifyItemRemoved(position);
            int prePosition = position - 1;
            if (prePosition >= 0 && getItemViewType(prePosition) == Module.TYPE_TITLE) {
                int preType = getItemViewType(prePosition);
                int type = getItemViewType(position);
                if (preType == Module.TYPE_TITLE) {
                    if (type == Module.TYPE_TITLE || Module.TYPE_BOTTOM == type) {
                        data.remove(prePosition);
                        notifyItemRemoved(prePosition);
                    }
                }
            }
        }

        interface OnItemClickListener {
            void onItemClick(View view, int position, ImageModule data);
        }

        interface OnItemCheckChangedListener {
            void OnItemCheckChanged(View view, int position, boolean isChecked, int checkSize);
        }

        /**
         * Holder fields are filled only for the view type they belong to; the others stay null.
         */
        class ItemHolder extends RecyclerView.ViewHolder {
            TextView title;
            ImageView imageView;
            CheckBox checkBox;
            LinearLayout sightInfo;
            TextView duration;
            ImageView sightIcon;

            public ItemHolder(View itemView) {
                super(itemView);
            }
        }
    }

    /**
     * One grid row. The type constants double as adapter view types, and getContent returns the
     * heading String for titles, the Message for images, and null for the footer and refresh rows.
     * Only image rows keep a check flag.
     */
    protected interface Module {
        int TYPE_TITLE = 0x0;
        int TYPE_IMAGE = 0x1;
        int TYPE_BOTTOM = 0x2;
        int TYPE_REFRESH = 0x3;

        Object getContent();

        int getType();

        boolean isCheck();

        void setCheck(boolean check);
    }

    /**
     * Heading row for a month or week group; it is never checkable, so check calls do nothing.
     */
    private class TitleModule implements Module {
        String title;

        TitleModule(String title) {
            this.title = title;
        }

        @Override
        public Object getContent() {
            return title;
        }

        @Override
        public int getType() {
            return TYPE_TITLE;
        }

        @Override
        public boolean isCheck() {
            return false;
        }

        @Override
        public void setCheck(boolean check) {
        }
    }

    /**
     * Grid cell for one message, holding the check flag used by select mode.
     */
    private class ImageModule implements Module {
        private Message message;
        private boolean isCheck;

        ImageModule(Message message) {
            this.message = message;
        }

        @Override
        public Object getContent() {
            return message;
        }

        @Override
        public boolean isCheck() {
            return isCheck;
        }

        @Override
        public void setCheck(boolean check) {
            this.isCheck = check;
        }

        @Override
        public int getType() {
            return TYPE_IMAGE;
        }
    }

    /**
     * Footer added once the newest history is reached; deletion and the date-bar methods treat a
     * list holding only this row as empty.
     */
    private class BottomModule implements Module {

        @Override
        public Object getContent() {
            return null;
        }

        @Override
        public int getType() {
            return TYPE_BOTTOM;
        }

        @Override
        public boolean isCheck() {
            return false;
        }

        @Override
        public void setCheck(boolean check) {
        }
    }

    /**
     * Loading row appended at the end while a bottom page is requested, and removed when that page
     * arrives.
     */
    private class RefreshModule implements Module {

        @Override
        public Object getContent() {
            return null;
        }

        @Override
        public int getType() {
            return TYPE_REFRESH;
        }

        @Override
        public boolean isCheck() {
            return false;
        }

        @Override
        public void setCheck(boolean check) {

        }
    }
}
