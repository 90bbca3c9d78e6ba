/*
 * Shows a full-screen, horizontally paged preview of a conversation's image, GIF and short-video
 * messages, centred on the message passed in the launch intent. A RecyclerView with a
 * PagerSnapHelper shows one message per page. The data comes from two history queries, one in each
 * direction around the starting message; the results are sorted by sent time and the pager scrolls
 * to the starting message. A scroll listener tracks the snapped page, stops video when a page is
 * left, loads more pages at either edge and updates the buttons. Download, long-press and forward
 * actions save media to public storage, offer QR-code recognition or start forwarding. Subclasses
 * can supply their own list or turn off edge loading.
 */
package io.rong.picture.preview;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

import cn.rongcloud.BaseApplication;
import cn.rongcloud.BaseNoActionbarActivity;
import cn.rongcloud.common.CommonConstant;
import cn.rongcloud.common.util.CommStorageUtils;
import cn.rongcloud.common.util.DialogUtils;
import cn.rongcloud.common.util.PermissionDialogUtil;
import cn.rongcloud.common.util.ToastUtil;
import cn.rongcloud.common.util.log.SLog;
import cn.rongcloud.web.image.down.PermissionCheckUtil;
import cn.rongcloud.widget.NoDoubleClickListener;

import com.brivario.teams.qrcode.barcodescanner.CaptureManager;
import com.brivario.teams.qrcode.qrcodemanager.QRCodeManager;
import com.xuexiang.xaop.util.PermissionUtils;

import io.rong.common.FileUtils;
import io.rong.imkit.RongIM;
import io.rong.imkit.model.RouterEvent;
import io.rong.imkit.rcelib.utils.Utils;
import io.rong.imkit.widget.dialog.OptionsPopupDialog;
import io.rong.imlib.IRongCallback;
import io.rong.imlib.IRongCoreCallback;
import io.rong.imlib.IRongCoreEnum;
import io.rong.imlib.RongCommonDefine;
import io.rong.imlib.RongCoreClient;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;
import io.rong.message.GIFMessage;
import io.rong.message.ImageMessage;
import io.rong.message.SightMessage;
import io.rong.picture.preview.adapters.ImageViewPagerAdapter;
import io.rong.picture.preview.adapters.PagerSnapHelperAdapter;
import io.rong.sight.R;
import io.rong.sight.util.SightUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 单独的预览的Activity
 */
public class MultiPicturePreviewActivity extends BaseNoActionbarActivity {

    /**
     * Shown only for image and GIF pages whose thumbnail is displayed; a tap loads the full image
     * for the current page and hides the button again.
     */
    private Button mShowOriginalButton;
    private ImageButton mDownLoad;
    private ImageButton mMore;
    private RecyclerView mRecyclerView;
    /**
     * Owns the page data list; the history callbacks write into it directly. Set to null in
     * onDestroy, which late callbacks check before touching it.
     */
    private PagerSnapHelperAdapter mAdapter;
    /**
     * Decides which page counts as current: both the scroll listener and getCurrentPosition ask it
     * for the snapped child view.
     */
    private PagerSnapHelper snapHelper;
    private RecyclerView.OnScrollListener onScrollListener;

    private static final String TAG = "ConversationPicturesPagerActivity";

    /**
     * Page size of every history query, in each direction. A reply shorter than this marks that
     * side as having no more messages.
     */
    private static final int GET_MESSAGE_COUNT = 5;
    /**
     * Request code used when starting the forward screen.
     */
    private static final int FORWARD_REQUEST = 0;
    /***
     * 起始当前位置和上个位置
     */
    private int mStartPosition, mLastPosition;
    /**
     * From the launch intent, default true. When false the download button stays hidden and the
     * save option is left out of the long-press menu.
     */
    private boolean mCanDownload;
    /**
     * From the launch intent, default true; together with isMoreShow it decides whether the "more"
     * button may appear.
     */
    private boolean mCanCheckMore;
    /**
     * Static, so it is shared by every instance and any code that reads it; onDestroy resets it to
     * false.
     */
    public static boolean isOOM;

    /**
     * The message on the current page. It starts as the intent's message and the scroll listener
     * replaces it. It anchors the edge-loading queries and is used to find the page to scroll back
     * to after an insert.
     */
    private Message mCurrentMessage;
    /**
     * Message type names that filter every history query, so only image, GIF and short-video
     * messages become pages.
     */
    private ArrayList<String> mObjectNames;
    private TextView mRcePhotoCountDown;
    /**
     * One loading flag and one end flag per side. A loading flag blocks a second query on its side
     * until a reply clears it. An end flag stops further edge loading on that side.
     */
    private boolean isLeftLoading, isRightLoading, isLeftEnd, isRightEnd;
    private int mCurrentPosition;

    /**
     * True when a subclass supplied the list; setCurrentItem then treats its index as absolute
     * instead of relative to mStartPosition.
     */
    private boolean isCustom; //分页跳转
    /**
     * Compared with the by-date preview's class name to hide the "more" button when this screen
     * was opened from there.
     */
    private String mStartFrom;
    /**
     * Intent extra key read into mStartFrom.
     */
    public static final String START_FROM = "startFrom";


    /**
     * Setup order matters. initParams must run first because initView and initAdapter read the
     * intent flags and the starting message. initView must come before initListener, which binds
     * to its views. initAdapter must come before initData, which fills the adapter. The EventBus
     * registration made here is undone in onDestroy.
     */
    @Override
    protected void createApp(@Nullable Bundle savedInstanceState) {
        super.createApp(savedInstanceState);

        getWindow().addFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN);
        SLog.i("Teams-Log","ConversationPicturesPagerActivity","onCreate()");
        setContentView(R.layout.preview_pic_viewpager_preview);
        EventBus.getDefault().register(this);

        initParams();
        initView();
        initListener();
        initAdapter();
        initData();
        setViewVisibility();
    }


    /**
     * Delivered on the main thread. It shows a recall notice only when the recalled message has
     * the same id as the message on the current page; recalls of other messages are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(RouterEvent.RemoteMessageRecallEvent event) {
        if (event != null && mCurrentMessage != null) {
            if (event.getMessageId() == mCurrentMessage.getMessageId()) {
                DialogUtils.alert(this,
                        "", getString(io.rong.imkit.R.string.rc_recall_success), null).show();
            }
        }
    }

    /**
     * Intent values are read once here. The two boolean flags default to true when the extra is
     * missing, and mCurrentMessage may be null, in which case initData loads nothing.
     */
    private void initParams() {
        mObjectNames = new ArrayList<>();
        mObjectNames.add("RC:ImgMsg");
        mObjectNames.add("RC:GIFMsg");
        mObjectNames.add("RC:SightMsg");
        mCurrentMessage = getIntent().getParcelableExtra(CommonConstant.ConversationConst.MESSAGE);
        mCanCheckMore = getIntent().getBooleanExtra(CommonConstant.ConversationConst.CAN_CHECK_MORE, true);
        mCanDownload = getIntent().getBooleanExtra(CommonConstant.ConversationConst.CAN_DOWNLOAD, true);
        mStartFrom = getIntent().getStringExtra(START_FROM);
    }

    /**
     * Builds a horizontal LinearLayoutManager; attaching the PagerSnapHelper makes each swipe
     * settle on exactly one page.
     */
    private void initView() {
        mRecyclerView = findViewById(R.id.recyclerView);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        mRecyclerView.setLayoutManager(linearLayoutManager);
        snapHelper = new PagerSnapHelper();
        // Handles every scroll state change, not just the end of a scroll. The position
        // bookkeeping runs each time, while edge loading and button updates run only when the
        // state becomes idle.
        onScrollListener = new RecyclerView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // With no children there is no snap view to ask for a position, so the callback
                // ends early.
                if (recyclerView == null || recyclerView.getChildCount() == 0) {
                    return;
                }
                RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
                View view = snapHelper.findSnapView(layoutManager);
                int currentPosition = recyclerView.getChildAdapterPosition(view);
                // Shifts the positions on each state change, so mLastPosition holds the page
                // snapped at the previous state change, not the page the swipe began on.
                mLastPosition = mCurrentPosition;
                mCurrentPosition = currentPosition;
                if (mAdapter != null) {
                    // The current message is switched before the idle check, so a query started
                    // below is anchored on the page the user has just reached.
                    mCurrentMessage = mAdapter.getItem(currentPosition);
                    if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                        Message message = mAdapter.getItem(mLastPosition);
                        if (message != null) {
                            if (message.getContent() instanceof SightMessage) {
                                // A video page is stopped only when the recorded previous page is
                                // an immediate neighbour; for example, last 3 and current 4 stops
                                // page 3, while equal positions or a jump of two pages leave
                                // playback alone.
                                if (mAdapter != null && Math.abs(mLastPosition - mCurrentPosition) == 1) {
                                    mAdapter.stopPlay(mLastPosition);
                                }
                            }
                            // canScrollHorizontally(-1) returning false means the first page is on
                            // screen, so older items are requested; (1) returning false means the
                            // last page is on screen. The end flags stop repeated queries once a
                            // side is exhausted.
                            if (autoLoadMore()) {
                                if (!mRecyclerView.canScrollHorizontally(-1)) {
                                    //到左侧了, 说明滑到边界, 需要刷新
                                    if (isLeftEnd) {
                                        return;
                                    }
                                    getLeftMessages(mCurrentMessage, mObjectNames);
                                } else if (!mRecyclerView.canScrollHorizontally(1)) {
                                    //到右侧了
                                    if (isRightEnd) {
                                        return;
                                    }
                                    getRightMessages(mCurrentMessage, mObjectNames);
                                }
                            }
                            // Button state follows the type of the new page. Video pages never
                            // show the original-image button. Image and GIF pages show it only
                            // while a thumbnail is displayed. The download button appears only if
                            // mCanDownload allows it.
                            Message newMessage = mAdapter.getItem(mCurrentPosition);
                            if (newMessage != null) {
                                if (newMessage.getContent() instanceof SightMessage) {
                                    if (mCanDownload) {
                                        mDownLoad.setVisibility(View.VISIBLE);
                                    }
                                    mShowOriginalButton.setVisibility(View.GONE);
                                } else if (newMessage.getContent() instanceof ImageMessage) {
                                    if (Utils.isShowImageThumb(newMessage)) {
                                        mShowOriginalButton.setVisibility(View.VISIBLE);
                                    } else {
                                        mShowOriginalButton.setVisibility(View.GONE);
                                    }
                                    if (mCanDownload) {
                                        mDownLoad.setVisibility(View.VISIBLE);
                                    }
                                    // Re-evaluated here because onLoadingFailed may have hidden
                                    // the "more" button on an earlier page.
                                    setViewVisibility();
                                } else if (newMessage.getContent() instanceof GIFMessage) {
                                    if (Utils.isShowImageThumb(newMessage)) {
                                        mShowOriginalButton.setVisibility(View.VISIBLE);
                                    } else {
                                        mShowOriginalButton.setVisibility(View.GONE);
                                    }
                                    if (mCanDownload) {
                                        mDownLoad.setVisibility(View.VISIBLE);
                                    }
                                    setViewVisibility();
                                }
                            }
                        }
                    }
                }
            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
            }
        };
        // The listener is kept in a field so onDestroy can remove exactly this instance.
        mRecyclerView.addOnScrollListener(onScrollListener);
        snapHelper.attachToRecyclerView(mRecyclerView);
        mDownLoad = (ImageButton) findViewById(R.id.download);
        if (mCanDownload) {
            mDownLoad.setVisibility(View.VISIBLE);
        }
        mMore = (ImageButton) findViewById(R.id.more);
        // Hidden at start; setViewVisibility, called after loading or on idle, decides whether it
        // appears.
        mMore.setVisibility(View.GONE);
        mShowOriginalButton = findViewById(R.id.show_original);
        mRcePhotoCountDown = (TextView) findViewById(R.id.rce_photo_count_down);
        // Subclass hook, called once all views are found and before any listeners or data are set
        // up.
        initFinish();
    }

    private void initListener() {
        // NoDoubleClickListener is used to filter repeated taps. A tap reads the snapped page and
        // saves it as a video for SightMessage content and as an image for all other content.
        // Pages with null content are skipped.
        mDownLoad.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                int position = getCurrentPosition();
                if (mAdapter != null) {
                    Message message = mAdapter.getItem(position);
                    if (message == null || message.getContent() == null) {
                        return;
                    }
                    if (message.getContent() instanceof SightMessage) {
                        saveSight(v.getContext(), message);
                    } else {
                        saveImage(v.getContext(), message);
                    }
                }
            }
        });
        // Opens the by-date preview for the current page's message, which is passed in the same
        // MESSAGE extra this screen reads.
        mMore.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                int currentPosition = getCurrentPosition();
                if (mAdapter == null) {
                    return;
                }
                Message message = mAdapter.getItem(currentPosition);
                if (message == null) {
                    return;
                }
                Intent intent = new Intent(MultiPicturePreviewActivity.this, MultiPicturesPreviewByDateActivity.class);
                intent.putExtra(CommonConstant.ConversationConst.MESSAGE,
                        mAdapter.getItem(currentPosition));
                startActivity(intent);
            }
        });
        mShowOriginalButton.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                int currentPosition = getCurrentPosition();
                if (mAdapter == null) {
                    return;
                }
                Message message = mAdapter.getItem(currentPosition);
                // Passing true asks the adapter to load the full image for this page; the button
                // is then hidden so it cannot be pressed twice for the same page.
                mAdapter.divideLoadImage(currentPosition, message, true);
                mShowOriginalButton.setVisibility(View.GONE);
            }
        });

    }

    /**
     * 获取当前位置,focus view position
     */
    private int getCurrentPosition() {
        // Returns the adapter position of the snapped child; callers use it to index the adapter
        // and assume a snapped page exists.
        RecyclerView.LayoutManager layoutManager = mRecyclerView.getLayoutManager();
        View view = snapHelper.findSnapView(layoutManager);
        return mRecyclerView.getChildAdapterPosition(view);
    }

    /**
     * A non-empty list from onResolveData replaces history loading: it fills the adapter and
     * scrolls to the middle entry, e.g. 7 messages scroll to index 3. Otherwise, with no starting
     * message nothing is loaded, and with one the history queries run.
     */
    private void initData() {
        ArrayList<Message> messages = onResolveData();
        if (mAdapter != null && messages != null && messages.size() != 0) {
            mAdapter.resetDataSource(messages);
            mAdapter.notifyDataSetChanged();
            // Makes setCurrentItem use absolute indexes for this subclass-supplied list.
            isCustom = true;
            mRecyclerView.scrollToPosition(messages.size() / 2);
        } else if (mCurrentMessage == null) {
            return;
        } else {
            getAllMessages(mCurrentMessage, mObjectNames);
        }
    }

    /**
     * 用于隐藏更多按钮
     */
    protected boolean isMoreShow() {
        return true;
    }

    /**
     * 默认自动加载更多, 子类也可以不加载
     */
    protected boolean autoLoadMore() {
        return true;
    }

    /**
     * 子类可返回自定义数据, 返回null时按当前消息加载
     */
    protected ArrayList<Message> onResolveData() {
        return null;
    }

    /**
     * Empty by default; a subclass can override it to adjust views after initView has found them.
     */
    protected void initFinish() {

    }

    /**
     * The "more" button is shown only when both the intent flag and isMoreShow allow it and the
     * screen was not opened from the by-date preview, so that screen is not offered again from
     * inside itself.
     */
    private void setViewVisibility() {
        if (mCanCheckMore && isMoreShow()) {
            if (!TextUtils.isEmpty(mStartFrom) && mStartFrom.equals("MultiPicturesPreviewByDateActivity")) {
                mMore.setVisibility(View.GONE);
            } else {
                mMore.setVisibility(View.VISIBLE);
            }
        } else {
            mMore.setVisibility(View.GONE);
        }
    }

    /**
     * For a subclass-supplied list the index is used as is. Otherwise it is an offset from the
     * starting message, e.g. mStartPosition 4 and index 2 scroll to 6.
     */
    protected void setCurrentItem(int index) {
        if (isCustom) {
            mRecyclerView.scrollToPosition((index));
        } else {
            mRecyclerView.scrollToPosition(mStartPosition + index);
        }
    }

    private int mTaskCount = 2;

    /**
     * 加载当前消息前后的媒体消息
     */
    private void getAllMessages(Message message, ArrayList<String> objectNames) {
        // Sharing isLeftLoading with getLeftMessages keeps an edge load from starting while this
        // two-step initial load is still running.
        if (isLeftLoading || objectNames == null || objectNames.size() == 0) {
            return;
        }
        isLeftLoading = true;
        // Collects both replies; the second query is started only from the first one's success
        // callback, so the two never run at the same time.
        final List<Message> dataMessages = new ArrayList<>();
        RongCoreClient.getInstance().getHistoryMessages(message.getConversationType(), message.getTargetId(), objectNames,
                message.getSentTime(), GET_MESSAGE_COUNT, RongCommonDefine.GetMessageDirection.FRONT, new IRongCoreCallback.ResultCallback<List<Message>>() {
            @Override
            public void onSuccess(List<Message> messagesResult) {
                // A reply that arrives after the screen has started finishing is dropped.
                if (isFinishing()) {
                    return;
                }
                dataMessages.addAll(messagesResult);
                // Clears isLeftLoading when the reply is non-empty and sets isLeftEnd when it is
                // shorter than GET_MESSAGE_COUNT.
                upDateLeftRefresh(messagesResult);
                // The second query anchors two units before the current message's sent time in the
                // BEHIND direction, so messages at the anchor time can fall inside this window.
                // findRealPosition later locates the current message by UId.
                RongCoreClient.getInstance().getHistoryMessages(message.getConversationType(), message.getTargetId(), objectNames,
                        message.getSentTime() - 2, GET_MESSAGE_COUNT, RongCommonDefine.GetMessageDirection.BEHIND, new IRongCoreCallback.ResultCallback<List<Message>>() {
                    @Override
                    public void onSuccess(List<Message> messagesResult) {
                        if (isFinishing()) {
                            return;
                        }
                        dataMessages.addAll(messagesResult);
                        upDateRightRefresh(messagesResult);
                        // The two replies are merged and then ordered oldest to newest, so earlier
                        // messages sit to the left of the current one.
                        sortResultBySentTimeAsc(dataMessages);
                        if (mAdapter != null) {
                            // resetDataSource replaces the adapter's list with this merged list;
                            // any edge load later adds to it.
                            mAdapter.resetDataSource(dataMessages);
                        }
                        // mStartPosition becomes the current message's index in the merged list,
                        // and setCurrentItem offsets from it. It stays -1 if the message is not in
                        // the results, and then no scroll happens.
                        mStartPosition = findRealPosition(mCurrentMessage);
                        if (mStartPosition != -1) {
                            mRecyclerView.scrollToPosition(mStartPosition);
                        }
                    }

                    @Override
                    public void onError(IRongCoreEnum.CoreErrorCode errorCode) {
                        SLog.e("Teams-Log",TAG,"getAllMessages ErrorCode: " + errorCode);
                    }
                });
            }

            @Override
            public void onError(IRongCoreEnum.CoreErrorCode errorCode) {
                SLog.e("Teams-Log",TAG,"getAllMessages ErrorCode: " + errorCode);
            }
        });
    }

    /**
     * 查询正确的位置
     */
    private int findRealPosition(Message message) {
        // Linear search comparing UIds with TextUtils.equals, which also matches two nulls; the
        // first match wins and -1 means not found or no adapter.
        if (mAdapter != null) {
            List<Message> messages = mAdapter.getData();
            for (int i = 0; i < messages.size(); i++) {
                Message item = messages.get(i);
                if (TextUtils.equals(message.getUId(), item.getUId())) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Edge loader for the left side, anchored on the current message, which is the first page when
     * the listener calls it.
     */
    private void getLeftMessages(Message message, ArrayList<String> objectNames) {
        if (isLeftLoading || objectNames == null || objectNames.size() == 0) {
            return;
        }
        isLeftLoading = true;
        RongCoreClient.getInstance().getHistoryMessages(message.getConversationType(),
                message.getTargetId(), objectNames, message.getSentTime(), GET_MESSAGE_COUNT,
                RongCommonDefine.GetMessageDirection.FRONT,
                new IRongCoreCallback.ResultCallback<List<Message>>() {
                    @Override
                    public void onSuccess(List<Message> messagesResult) {
                        if (isFinishing()) {
                            return;
                        }
                        if (mAdapter == null) {
                            return;
                        }
                        // The FRONT reply is reversed before being inserted at index 0, so the
                        // prepended block keeps the list in ascending sent-time order.
                        Collections.reverse(messagesResult);
                        mAdapter.getData().addAll(0, messagesResult);
                        // A range insert keeps the existing pages bound; a full refresh would
                        // rebind every page.
                        mAdapter.notifyItemRangeInserted(0, messagesResult.size());
                        // The insert shifts every existing index, so the current message is looked
                        // up again; e.g. with it at 0 and 5 messages prepended it moves to 5 and
                        // the pager stays on it.
                        int realPosition = findRealPosition(mCurrentMessage);
                        mRecyclerView.scrollToPosition(realPosition);
                        // Updated last, so isLeftLoading stays set until the insert and scroll are
                        // done.
                        upDateLeftRefresh(messagesResult);
                    }

                    @Override
                    public void onError(IRongCoreEnum.CoreErrorCode errorCode) {
                        SLog.e("Teams-Log",TAG, "LeftRefresh ErrorCode: " + errorCode);
                    }
                });
    }

    /**
     * Edge loader for the right side. It has its own loading flag, so a left and a right load can
     * run at the same time.
     */
    private void getRightMessages(Message message, ArrayList<String> objectNames) {
        if (isRightLoading || objectNames == null || objectNames.size() == 0) {
            return;
        }
        isRightLoading = true;
        RongCoreClient.getInstance().getHistoryMessages(message.getConversationType(),
                message.getTargetId(), objectNames, message.getSentTime(), GET_MESSAGE_COUNT,
                RongCommonDefine.GetMessageDirection.BEHIND,
                new IRongCoreCallback.ResultCallback<List<Message>>() {
                    @Override
                    public void onSuccess(List<Message> messagesResult) {
                        if (isFinishing()) {
                            return;
                        }
                        if (mAdapter == null) {
                            return;
                        }
                        // The item count is read before appending, so it is the first inserted
                        // index; e.g. 8 existing items plus 5 new ones notify range 8 to 12.
                        int itemCount = mAdapter.getItemCount();
                        mAdapter.getData().addAll(messagesResult);
                        mAdapter.notifyItemRangeInserted(itemCount, messagesResult.size());
                        int realPosition = findRealPosition(mCurrentMessage);
                        mRecyclerView.scrollToPosition(realPosition);
                        upDateRightRefresh(messagesResult);
                    }

                    @Override
                    public void onError(IRongCoreEnum.CoreErrorCode errorCode) {
                        SLog.e("Teams-Log",TAG, "RightRefresh ErrorCode: " + errorCode);
                    }
                });
    }

    /**
     * Sorts in place in ascending sent-time order. Messages with equal times keep their relative
     * order because List.sort is stable.
     */
    private void sortResultBySentTimeAsc(List<Message> messages) {
        messages.sort(new Comparator<Message>() {
            @Override
            public int compare(Message o1, Message o2) {
                if (o1.getSentTime() > o2.getSentTime()) {
                    return 1;
                } else if (o1.getSentTime() < o2.getSentTime()) {
                    return -1;
                }
                return 0;
            }
        });
    }

    /**
     * The counts decide the state. 5 messages leave the side open and clear the loading flag. 3
     * messages mark the end and clear it. An empty or null reply marks the end and leaves the
     * loading flag set, which also blocks further queries on that side.
     */
    private void upDateLeftRefresh(List<Message> messages) {
        if (messages == null || messages.size() == 0) {
            isLeftEnd = true;
        } else {
            if (messages.size() < GET_MESSAGE_COUNT) {
                isLeftEnd = true;
            }
            isLeftLoading = false;
        }
    }

    /**
     * Right-side twin of upDateLeftRefresh with the same rules applied to isRightEnd and
     * isRightLoading.
     */
    private void upDateRightRefresh(List<Message> messages) {
        if (messages == null || messages.size() == 0) {
            isRightEnd = true;
        } else {
            if (messages.size() < GET_MESSAGE_COUNT) {
                isRightEnd = true;
            }
            isRightLoading = false;
        }
    }

    private void initAdapter() {
        // Starts with an empty list; the history callbacks or initData fill it later.
        mAdapter = new PagerSnapHelperAdapter(new ArrayList<Message>());
        mAdapter.setCurrentMessage(mCurrentMessage);
        mAdapter.setPagerItemClickListener(new ImageViewPagerAdapter.OnViewPagerChangedListener() {
            @Override
            public void onPlayerCloseClicked() {
                // Closing the video player cancels the result and leaves the preview; a plain tap
                // on a page also finishes but sets no result.
                setResult(RESULT_CANCELED);
                finish();
            }

            @Override
            public void onItemClick(View view) {
                finish();
            }

            @Override
            public void onItemLongClick(View view, int position) {
                mediaLongClick(position);
            }
        });
        mRecyclerView.setAdapter(mAdapter);
        // Runs before any data exists, so both positions start equal to mStartPosition, which is
        // still 0 here.
        mCurrentPosition = mLastPosition = mStartPosition;
        // The adapter reports image load results here. A failure hides the download and "more"
        // buttons; a completed load restores them under the usual flags.
        mAdapter.setOnImageLoaderListener(new ImageViewPagerAdapter.OnImageLoaderListener() {

            @Override
            public void onLoadingFailed() {
                mDownLoad.setVisibility(View.GONE);
                mMore.setVisibility(View.GONE);
            }

            @Override
            public void onLoadingComplete() {
                if (mCanDownload) {
                    mDownLoad.setVisibility(View.VISIBLE);
                }
                setViewVisibility();
            }
        });

    }

    /**
     * Only image messages are scanned for a QR code. Other content gets the menu straight away
     * without a recognition option, and an image with no thumbnail URI gets no menu.
     */
    private void mediaLongClick(int position) {
        if (mAdapter == null) {
            return;
        }
        final Message message = mAdapter.getItem(position);
        if (message == null) {
            return;
        }
        if (!(message.getContent() instanceof ImageMessage)) {
            refreshDialog(message, null);
            return;
        }
        ImageMessage imageMessage = (ImageMessage) message.getContent();
        if (imageMessage.getThumUri() == null) {
            return;
        }
        final String[] strings = imageMessage.getThumUri().toString().split("file://");
        // Two-stage recognition: the first stage reports through this callback, and when it fails
        // a second decoder runs on a background thread, so no scan runs on the main thread after a
        // failure.
        QRCodeManager.discernImage(strings[1], new QRCodeManager.AnalyzeCallback() {
            @Override
            public void onAnalyzeSuccess(Bitmap mBitmap, String result) {
                refreshDialog(message, result);
            }

            @Override
            public void onAnalyzeFailed() {

                // The fallback scan runs off the main thread, and the dialog is then built and
                // shown on the main thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        com.google.zxing.Result qrResult = QRCodeManager.scanningImage(strings[1]);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // A null or empty decode result yields the menu without the
                                // recognition option; any text adds it.
                                if (qrResult == null || TextUtils.isEmpty(qrResult.toString())) {
                                    refreshDialog(message, null);
                                } else {
                                    refreshDialog(message, qrResult.toString());
                                }
                            }
                        });
                    }
                }).start();

            }
        });
    }

    /**
     * Builds the long-press menu for a page. Content flagged as destruct gets no menu at all.
     */
    private void refreshDialog(final Message message, final String result) {
        final String optionsItemSavaPicture;
        final String optionsItemTransferPicture;
        final String optionsItemDisriminatePicture;
        final String optionsItemCancel;

        if (message.getContent() != null && message.getContent().isDestruct()) {
            return;
        }
        optionsItemSavaPicture = getString(R.string.rc_save_picture);
        optionsItemTransferPicture = getString(R.string.rc_transfer);
        optionsItemDisriminatePicture = getString(R.string.qr_distinguish_picture);
        optionsItemCancel = getString(R.string.rc_cancel);

        final List<String> optionItems = new ArrayList<String>();
        // Items are added in a fixed order: save, forward, recognize, cancel. Each is optional
        // except cancel, so the list has between one and four entries.
        if (mCanDownload) {
            optionItems.add(optionsItemSavaPicture);
        }
        // Messages whose send failed or was cancelled cannot be forwarded.
        if (message.getSentStatus() != Message.SentStatus.FAILED && message.getSentStatus() != Message.SentStatus.CANCELED) {
            optionItems.add(optionsItemTransferPicture);
        }

        if (!TextUtils.isEmpty(result)) {
            optionItems.add(optionsItemDisriminatePicture);
        }
        optionItems.add(optionsItemCancel);

        final OptionsPopupDialog dialog = OptionsPopupDialog.newInstance(this, optionItems.toArray(new String[optionItems.size()]));
        dialog.setOptionsPopupDialogListener(new OptionsPopupDialog.OnOptionsItemClickedListener() {
            @Override
            public void onOptionsItemClicked(int which) {
                // The clicked index is mapped back through the same list that built the dialog.
                // For example, with download off, a sent message and no QR text the list is
                // forward and cancel, so index 0 forwards.
                if (which < 0 || which >= optionItems.size()) {
                    return;
                }
                String tag = optionItems.get(which);
                if (tag.equals(optionsItemSavaPicture)) {
                    if (message.getContent() != null) {
                        if ((message.getContent() instanceof SightMessage)) {
                            saveSight(dialog.getContext(), message);
                        } else {
                            saveImage(dialog.getContext(), message);
                        }
                    }
                } else if (tag.equals(optionsItemTransferPicture)) {
                    startForWardActivity(message);
                } else if (tag.equals(optionsItemDisriminatePicture)) {
                    // Acting on recognized QR text requires a network connection; without one only
                    // a toast is shown.
                    boolean checkNetwork = Utils.isNetWorkAvailable(MultiPicturePreviewActivity.this);
                    if (!checkNetwork) {
                        ToastUtil.showToast(R.string.rc_notice_network_unavailable);
                        return;
                    }
                    CaptureManager.handleQrCodeResult(MultiPicturePreviewActivity.this, result);
                } else if (tag.equals(optionsItemCancel)) {
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                }
            }
        });
        // Showing a dialog on a finishing or destroyed activity would fail, and recognition
        // callbacks can arrive late, so the check runs at show time.
        if (!isActivityDestroy(this)) {   // 页面已结束时不显示弹窗
            dialog.show();
        }
    }

    private boolean isActivityDestroy(Activity context) {
        return context == null || context.isFinishing() || context.isDestroyed();
    }

    /**
     * Starts the forward screen by action name, limited to this app's package, with a one-message
     * list and single_transmit set to false.
     */
    private void startForWardActivity(Message message) {
        ArrayList<Message> messageArrayList = new ArrayList<>();
        messageArrayList.add(message);
        Intent intent = new Intent();
        intent.setPackage(getPackageName());
        intent.setAction("cn.rongcloud.action.Forward");
        intent.putParcelableArrayListExtra("message_list", messageArrayList);
        intent.putExtra("single_transmit", false);
        startActivityForResult(intent, FORWARD_REQUEST);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mAdapter != null) {
            // Passes the snapped page to the adapter so it can pause that page's media; resumeApp
            // mirrors this on return.
            int currentPosition = getCurrentPosition();
            mAdapter.onPause(currentPosition);
        }
    }

    @Override
    protected void resumeApp() {
        super.resumeApp();
        if (mAdapter != null) {
            int currentPosition = getCurrentPosition();
            mAdapter.onResume(currentPosition);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The activity finishes only when requestCode is 1 and resultCode is RESULT_OK or 7.
        // Every other result leaves the preview open.
        if ((resultCode != RESULT_OK && resultCode != 7) || requestCode != 1) {
            return;
        }
        finish();
    }

    /**
     * From Android 10 on, saving to public media storage needs no storage permission, so the
     * download starts at once. On older versions it runs only after both storage permissions are
     * granted; a denial shows the storage dialog.
     */
    private void saveSight(Context context, final Message message) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
            downloadSight(context,message);
            return;
        }
        final String[] permissions = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        PermissionUtils.permission(permissions)
                .callback(new PermissionUtils.SimpleCallback() {
                    @Override
                    public void onGranted() {
                        downloadSight(context,message);
                    }

                    @Override
                    public void onDenied() {
                        PermissionDialogUtil.showStorageDialog(MultiPicturePreviewActivity.this, null);
                    }
                })
                .request();
        // 再次校验权限，无权限时给出提示
        if (!PermissionCheckUtil.requestPermissions(this, permissions)) {
            PermissionDialogUtil.showStorageTips(this);
        }

    }

    /**
     * A video already on the device is copied straight to public storage. Otherwise it is
     * downloaded first behind a progress dialog that cannot be dismissed by touching outside.
     */
    private void downloadSight(Context context,final Message message){
        SightMessage content = (SightMessage) message.getContent();
        if (SightUtils.isSightDownloaded(context, content)) {
            copyFile(content.getLocalPath().toString(),"video");
            return;
        }
        ProgressBar pb = new ProgressBar(this);
        pb.setBackgroundColor(Color.TRANSPARENT);
        final Dialog dialog = new Dialog(this, R.style.RcDialog);
        dialog.setContentView(pb);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        // Each callback returns early if the activity is finishing or destroyed, before touching
        // the dialog or copying the file. Success copies the downloaded file; an error or cancel
        // just closes the dialog.
        RongIM.getInstance().downloadMediaMessage(message, new IRongCallback.IDownloadMediaMessageCallback() {
            @Override
            public void onSuccess(Message message) {
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                SightMessage sightMessage = (SightMessage) message.getContent();
                copyFile(sightMessage.getLocalPath().toString(),"video");
                dialog.dismiss();
            }

            @Override
            public void onProgress(Message message, int i) {

            }

            @Override
            public void onError(Message message, RongIMClient.ErrorCode errorCode) {
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                dialog.dismiss();
            }

            @Override
            public void onCanceled(Message message) {
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                dialog.dismiss();
            }
        });

    }

    /**
     * Drops the first seven characters of the URI string to build a file path, then copies that
     * file into the public directory for the given media type. A toast appears only on success; a
     * failed copy is silent.
     */
    private void copyFile(String target,String type){
        String path = target.substring(7);
        File file = new File(path);
        boolean saveMedia = CommStorageUtils.saveMediaToPublicDir(BaseApplication.application, file, type);
        if (saveMedia) {
            ToastUtil.showToast(getString(R.string.comm_text_save_success));
        }
    }


    /**
     * Same permission flow as saveSight: from Android 10 on the download starts at once, and on
     * older versions it starts from the permission callback.
     */
    private void saveImage(Context context, final Message message) {
        //android 10 及以上不申请存储权限，直接保存
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
            downloadImage(message);
            return;
        }
        final String[] permissions = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        PermissionUtils.permission(permissions)
                .callback(new PermissionUtils.SimpleCallback() {
                    @Override
                    public void onGranted() {
                            downloadImage(message);
                    }
                    @Override
                    public void onDenied() {
                        PermissionDialogUtil.showStorageDialog(MultiPicturePreviewActivity.this, null);
                    }
                })
                .request();
        // 再次校验权限，无权限时给出提示
        if (!PermissionCheckUtil.checkPermissions(context, permissions)) {
            PermissionDialogUtil.showStorageTips(this);
        }
    }

    /**
     * Only image and GIF content is handled. For any other content both URIs stay null, and
     * without a remote URI the "file not found" toast ends the call.
     */
    private void downloadImage(final Message message){
        Uri thumbUri = null;
        Uri localUri = null;
        if (message.getContent() instanceof ImageMessage) {
            ImageMessage mImageMessage = (ImageMessage) message.getContent();
            thumbUri = mImageMessage.getRemoteUri();
            localUri = mImageMessage.getLocalUri();
        } else if (message.getContent() instanceof GIFMessage) {
            GIFMessage mGifMessage = (GIFMessage) message.getContent();
            thumbUri = mGifMessage.getRemoteUri();
            localUri = mGifMessage.getLocalUri();
        }
        // A local copy that already exists is saved without downloading; the network is used only
        // when it is missing.
        final boolean fileExist = FileUtils.isFileExistsWithUri(this, localUri);
        if (fileExist) {
            copyFile(localUri.toString(),"image");
            return;
        }
        if (thumbUri == null || TextUtils.isEmpty(thumbUri.toString())) {
            ToastUtil.showToast(R.string.rc_src_file_not_found);
            return;
        }
        ProgressBar pb = new ProgressBar(this);
        pb.setBackgroundColor(Color.TRANSPARENT);
        final Dialog dialog = new Dialog(this, R.style.RcDialog);
        dialog.setContentView(pb);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        // After a successful download the new local URI is read from the returned message, not the
        // one passed in. The file is saved only if that URI is non-null, and the progress dialog
        // is closed either way.
        RongIM.getInstance().downloadMediaMessage(message, new IRongCallback.IDownloadMediaMessageCallback() {
            @Override
            public void onSuccess(Message message) {
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                Uri resultLocalUri = null;
                if (message.getContent() instanceof ImageMessage) {
                    ImageMessage mImageMessage = (ImageMessage) message.getContent();
                    resultLocalUri = mImageMessage.getLocalUri();
                } else if (message.getContent() instanceof GIFMessage) {
                    GIFMessage mGifMessage = (GIFMessage) message.getContent();
                    resultLocalUri = mGifMessage.getLocalUri();
                }
                if (resultLocalUri != null) {
                    copyFile(resultLocalUri.toString(),"image");
                }
                dialog.dismiss();
            }

            @Override
            public void onProgress(Message message, int i) {
                //do nothing
            }

            @Override
            public void onError(Message message, RongIMClient.ErrorCode errorCode) {
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                dialog.dismiss();
            }

            @Override
            public void onCanceled(Message message) {
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                dialog.dismiss();
            }
        });
    }

    /**
     * Leaving the screen cancels any download still running for the video on the current page;
     * other media types are not cancelled.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (mAdapter != null) {
            int currentPosition = getCurrentPosition();
            Message item = mAdapter.getItem(currentPosition);
            if (item != null) {
                MessageContent content = item.getContent();
                if (content != null) {
                    if (content instanceof SightMessage) {
                        RongIM.getInstance().cancelDownloadMediaMessage(item, null);
                    }
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Resets the shared static flag when this screen is destroyed.
        isOOM = false;
        if (mAdapter != null) {
            // The adapter is released and then set to null, so history or download replies that
            // arrive later find no adapter and return.
            mAdapter.release();
            mAdapter = null;
        }
        // Matches the registration in createApp; without it the bus would keep a reference to this
        // destroyed activity.
        EventBus.getDefault().unregister(this);
        if (mRecyclerView != null) {
            if (onScrollListener != null) {
                // Removes the listener added in initView before the view reference is dropped, so
                // no further scroll events reach this activity.
                mRecyclerView.removeOnScrollListener(onScrollListener);
                onScrollListener = null;
            }
        }
        mRecyclerView = null;
    }
}
