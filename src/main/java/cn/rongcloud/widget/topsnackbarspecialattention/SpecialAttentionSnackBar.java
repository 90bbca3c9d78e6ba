/*
 * Stacks special-attention reminder boxes near the top of the current activity's content.
 * setCurActivity picks a host view group and context, and each setData call builds a box for a new
 * target-and-sender key inside one shared container, then restyles the stack. At most three boxes
 * stay visible: pushing a fourth moves the oldest into a backlog that the removal paths draw from
 * again, and the add and remove paths keep mapSnackBar, viewList and removeViews in step. Buttons
 * in a box route to onClick, which removes boxes locally and then posts the box's
 * SpecialAttentionAboutParamsInfo, tagged with an operation type, on the default EventBus. show()
 * and dismissal are coordinated with SpecialAttentionSnackBarManager, whose callbacks reach this
 * instance on the main thread through a static Handler.
 */
package cn.rongcloud.widget.topsnackbarspecialattention;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.VectorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.ViewCompat;
import androidx.core.view.ViewPropertyAnimatorListenerAdapter;

import cn.rongcloud.common.R;
import cn.rongcloud.common.event.SpecialAttentionAboutParamsInfo;
import cn.rongcloud.widget.NoDoubleClickListener;
import cn.rongcloud.widget.topsnackbar.AnimationUtils;

import com.bumptech.glide.Glide;
import com.google.android.material.behavior.SwipeDismissBehavior;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.greenrobot.eventbus.EventBus;

/**
 * One instance is the click listener for the buttons of every box it creates, so onClick tells the
 * buttons apart by view id and finds its data in the view's tag.
 */
public final class SpecialAttentionSnackBar implements View.OnClickListener {

    // fields
    private final List<Animator> animators = new ArrayList<>();
    /**
     * Maps a "targetId-senderUserId" key to its box, for visible boxes only: eviction drops the
     * entry and a refill from the backlog puts it back. setData checks it to skip duplicate
     * reminders.
     */
    private HashMap<String, View> mapSnackBar = new HashMap<>();
    /**
     * Remembers the last non-empty portrait URL per target id, so a later reminder for the same
     * conversation that arrives without a URL still shows that image.
     */
    private HashMap<String, String> portraitUrlMap = new HashMap<>();
    /**
     * Visible boxes, newest at index 0 and oldest at the end; copy-on-write so entries can be
     * removed while the list is being walked.
     */
    private CopyOnWriteArrayList<View> viewList = new CopyOnWriteArrayList<View>();
    /**
     * Backlog of boxes pushed out of the visible stack, most recently evicted at index 0, which is
     * also where refills take from.
     */
    private CopyOnWriteArrayList<View> removeViews = new CopyOnWriteArrayList<View>();
    /**
     * Weak so that holding this object does not keep a finished activity alive; dismiss clears it.
     */
    private WeakReference<Activity> activityReference;

    /**
     * Rebuilds the host only when no activity is recorded, the recorded one has been collected, or
     * a different activity is passed; passing the same live activity again keeps the existing
     * views, and null is ignored.
     */
    public void setCurActivity(Activity activity) {
        if (activity != null) {
            if (activityReference == null) {
                initView(activity);
            } else {
                Activity refActivity = activityReference.get();
                if (refActivity == null) {
                    initView(activity);
                } else if (refActivity != activity) {
                    initView(activity);
                }
            }
        }


    }

    public Activity getActivity() {
        if (activityReference == null) {
            return null;
        }
        return activityReference.get();
    }

    /**
     * Must run before setData, which reads mParent, mContext and activityReference. parentLayout
     * is left as it is here; setData builds it only when it is null.
     */
    private void initView(Activity activity) {
        activityReference = new WeakReference<>(activity);
        mParent = findSuitableParent(activity.findViewById(android.R.id.content));
        mContext = mParent.getContext();
        // attachToRoot is false, so the layout is only inflated with the host's layout params and
        // not added to it.
        mView = (TopSnackBarLayout) LayoutInflater.from(mContext).inflate(
                R.layout.tsnackbar_layout_special_attention, mParent, false);
    }

    /**
     * Walks from the given view up toward the root, returning the first CoordinatorLayout or the
     * decor content FrameLayout and remembering the last other FrameLayout as a fallback. Since
     * initView passes the content view itself, the first iteration already returns when that view
     * is a CoordinatorLayout or a FrameLayout carrying the content id.
     */
    private static ViewGroup findSuitableParent(View view) {
        ViewGroup fallback = null;
        do {
            if (view instanceof CoordinatorLayout) {
                // We've found a CoordinatorLayout, use it
                return (ViewGroup) view;
            } else if (view instanceof FrameLayout) {
                if (view.getId() == android.R.id.content) {
                    // If we've hit the decor content view, then we didn't find a CoL in the
                    // hierarchy, so use it.
                    return (ViewGroup) view;
                } else {
                    // It's not the content view but we'll use it as our fallback
                    fallback = (ViewGroup) view;
                }
            } else if (view instanceof androidx.appcompat.widget.Toolbar || view instanceof android.widget.Toolbar) {
                // For a toolbar, returns the first ViewGroup sibling that comes after it. For
                // example, if the parent's children are [Toolbar, TextView, LinearLayout], the
                // loop finds the toolbar at 0, skips the TextView and returns the LinearLayout at
                // index 2.
                if (view.getParent() instanceof ViewGroup) {
                    ViewGroup parent = (ViewGroup) view.getParent();
                    if (parent.getChildCount() > 1) {
                        int index = -1;
                        int childCount = parent.getChildCount();
                        for (int i = 0; i < childCount; i++) {
                            if (parent.getChildAt(i) == view) {
                                index = i;
                                break;
                            }
                        }
                        // The toolbar must not be the last child; otherwise there is nothing after
                        // it and the search goes on upward.
                        if (index >= 0 && index < childCount - 1) {
                            int startIndex = index + 1;
                            for (int j = startIndex; j < childCount; j++) {

                                View viewGroup = parent.getChildAt(j);
                                if (viewGroup instanceof ViewGroup) {
                                    return (ViewGroup) viewGroup;
                                }
                            }
                        }
                    }

                }
            }
            // Moves to the parent and ends the loop at the top of the hierarchy, where getParent
            // no longer returns a View.
            if (view != null) {
                final ViewParent parent = view.getParent();
                view = parent instanceof View ? (View) parent : null;
            }
        } while (view != null);

        // If we reach here then we didn't find a CoL or a suitable content view so we'll fallback
        return fallback;
    }


    /**
     * Raw pixel values: setData passes them straight to setMargins and setPadding without density
     * conversion.
     */
    private static final int MARGIN_TOP = 100;
    private static final int MARGIN_BOTTOM = 30;
    private static final int PADDING = 20;
    private static final int MARGIN_LEFT_AND_RIGHT = 5;

    /**
     * Returns a square drawable of the requested size. Only a BitmapDrawable whose size differs is
     * rescaled into a new bitmap, for example 48x48 to 96x96. Any other type keeps its content,
     * and its bounds are simply set to the square.
     */
    private Drawable fitDrawable(Drawable drawable, int desireSizePixel) {
        if (drawable.getIntrinsicWidth() != desireSizePixel || drawable.getIntrinsicHeight() != desireSizePixel) {
            if (!(drawable instanceof BitmapDrawable)) {
                //don't modify default drawable
            } else {
                drawable = new BitmapDrawable(mContext.getResources(), Bitmap.createScaledBitmap(getBitmap(drawable), desireSizePixel, desireSizePixel, true));
            }
        }
        drawable.setBounds(0, 0, desireSizePixel, desireSizePixel);
        return drawable;
    }

    /**
     * Scales by densityDpi divided by the 160 dpi baseline, for example 10 dp at 480 dpi gives 10
     * * 3 = 30 px.
     */
    private static float convertDpToPixel(float dp, Context context) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        return dp * ((float) metrics.densityDpi / DisplayMetrics.DENSITY_DEFAULT);
    }

    /**
     * Rasterizes the vector at its intrinsic size into an ARGB_8888 bitmap by drawing it onto a
     * canvas covering the whole bitmap.
     */
    private static Bitmap getBitmap(VectorDrawable vectorDrawable) {
        Bitmap bitmap = Bitmap.createBitmap(vectorDrawable.getIntrinsicWidth(),
                vectorDrawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        vectorDrawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        vectorDrawable.draw(canvas);
        return bitmap;
    }

    /**
     * Accepts only bitmap and vector drawables and throws IllegalArgumentException for anything
     * else; fitDrawable calls it only for BitmapDrawable.
     */
    private static Bitmap getBitmap(Drawable drawable) {
        Bitmap result;
        if (drawable instanceof BitmapDrawable) {
            result = ((BitmapDrawable) drawable).getBitmap();
        } else {
            if (drawable instanceof VectorDrawable) {
                result = getBitmap((VectorDrawable) drawable);
            } else {
                throw new IllegalArgumentException("unsupported drawable type");
            }
        }
        return result;
    }

    /**
     * Precondition: setCurActivity must have set up the host, because the container is built from
     * mContext, added to mParent, and the activity is read from activityReference. The container
     * is created once; the listeners below are set again on every call.
     */
    public SpecialAttentionSnackBar setData(String id, String senderUserId, String privateName, String group_name, String remindContent, String portraitUrl,
                                            int conversationType, long messageSendTime, String messageStr) {
        if (parentLayout == null) {
            parentLayout = new CommonFragLayout(mContext);
            // Vertical padding of 20 px, and clipping off so boxes that are shifted by their
            // margins can still draw outside the container's bounds.
            parentLayout.setPadding(0, PADDING, 0, PADDING);
            parentLayout.setClipChildren(false);
            parentLayout.setClipToPadding(false);
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            int marginLeft = MARGIN_LEFT_AND_RIGHT,
                    marginRight = MARGIN_LEFT_AND_RIGHT;
            int marginTop = MARGIN_TOP, marginBottom = MARGIN_BOTTOM;
            lp.setMargins(marginLeft, marginTop, marginRight, marginBottom);
            parentLayout.setLayoutParams(lp);
            // The container is attached here directly, so showView adds it again only if it has
            // been detached.
            mParent.addView(parentLayout);
        }
        parentLayout.setClickable(true);
        // The empty listener makes the container a clickable target for the performClick call in
        // the touch handler below.
        parentLayout.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) { }
        });
        // Coordinates are relative to the container, as are the child bounds. A touch inside any
        // visible box returns false, so normal view handling goes on. A touch in the gaps is
        // consumed: with a box spanning y 15 to 200, a touch at y 300 is swallowed, which keeps it
        // from reaching views behind the container.
        parentLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                for (int i = 0; i < parentLayout.getChildCount(); i++) {
                    View child = parentLayout.getChildAt(i);
                    if (child.getVisibility() == View.VISIBLE) {
                        float x = event.getX();
                        float y = event.getY();
                        float left = child.getLeft();
                        float right = child.getRight();
                        float top = child.getTop();
                        float bottom = child.getBottom();
                        if (x >= left && x <= right && y >= top && y <= bottom) {
                            return false; // 返回 false 不消费触摸事件
                        }
                    }
                }
                v.performClick();
                return true;
            }
        });


        // Same key format that onClick rebuilds from the tag data and that
        // hideCurTargetAllFloatBox matches by the "targetId-" prefix.
        String key = id + "-" + senderUserId;
        // A repeated key creates no second box; the stack is only laid out again.
        if (!mapSnackBar.containsKey(key)) {
            createFloatBoxView(activityReference.get(), key, id, senderUserId, privateName, group_name, remindContent, portraitUrl, conversationType,
                    messageSendTime, messageStr);
        }
        updateZOrder();
        return this;
    }

    /**
     * Gives each slot its own offsets. i=0, the newest, gets top 15, bottom 35 and sides 20; i=1
     * gets 30, 20 and 40; i=2 gets 45, 5 and 60. Older boxes therefore sit lower and narrower.
     * viewList never holds more than three entries, so bottomMargin stays at 5 or more.
     */
    private void updateZOrder() {
        for (int i = viewList.size() - 1; i >= 0; i--) {
            View view = viewList.get(i); // 获取当前视图

            FrameLayout.LayoutParams layoutParams;
            layoutParams = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT);

            layoutParams.topMargin = 15 + i * 15;
            layoutParams.bottomMargin = 35 - i * 15;
            layoutParams.leftMargin = 20 + i * 20;  // 每个视图向左多偏移 20px
            layoutParams.rightMargin = 20 + i * 20; // 每个视图向右多偏移 20px

            // Boxes already in the container only get new params. Boxes coming back from the
            // backlog are inserted at child index 0 so they draw beneath the others.
            if (parentLayout.indexOfChild(view) != -1) {
                parentLayout.updateViewLayout(view, layoutParams);
            } else {
                parentLayout.addView(view, 0, layoutParams);
            }
        }
        // A container left with no children ends the whole display through dismiss(false).
        if (parentLayout != null && parentLayout.getChildCount() <= 0) {
            dismiss(false);
        }
    }

    /**
     * 创建悬浮窗口
     *
     * @param key
     * @param senderUserId
     * @param privateName
     * @param group_name
     * @param remindContent
     */
    public void createFloatBoxView(Activity activity, String key, String id, String senderUserId, String privateName, String group_name,
                                   String remindContent, String portraitUrl, int con_type, long messageSendTime, String messageStr) {
        // Inflated with no root, so the XML root's layout params are dropped; addView and
        // updateZOrder supply their own.
        View push = View.inflate(mContext, R.layout.rce_dialog_float_box_message_remind_other, null);
        // The key tag is what eviction, refill and prefix matching read back later.
        push.setTag(key);
        mapSnackBar.put(key, push);
        viewList.add(0, push);
        // An older evicted box of the same key is replaced by the new one.
        for (View stale : removeViews) {
            if (key.equals(stale.getTag())) {
                removeViews.remove(stale);
            }
        }
        if (!TextUtils.isEmpty(portraitUrl) && !TextUtils.isEmpty(id)) {
            portraitUrlMap.put(id, portraitUrl);
        }

        // One data object is shared by the box's four buttons. onClick sets its operation type
        // before posting it, and dismiss(true) reads it back from the top box.
        SpecialAttentionAboutParamsInfo sainfo = new SpecialAttentionAboutParamsInfo();
        sainfo.setConversationType(con_type);
        sainfo.setTargetId(id);
        sainfo.setUid(senderUserId);
        sainfo.setSendTime(messageSendTime);
        sainfo.setMessageStr(messageStr);

        View transitView = null;
        // Keeps three boxes visible. Example: viewList [C,B,A] plus a new D gives [D,C,B,A]; A is
        // detached, put at the head of removeViews and dropped from mapSnackBar, so a later
        // setData for A's key builds a fresh box.
        if (viewList.size() > 3) {
            transitView = viewList.remove(viewList.size() - 1);
            String transitKey = null;
            parentLayout.removeView(transitView);
            removeViews.add(0, transitView);
            transitKey = (String) transitView.getTag();
            if (!TextUtils.isEmpty(transitKey)) {
                mapSnackBar.remove(transitKey);
            }
        }

        ImageView ivPhoto = push.findViewById(R.id.rc_image_photo);
        ImageView ivClose = push.findViewById(R.id.iv_remind_close);
        TextView tvTrigger = push.findViewById(R.id.tv_remind_message);
        TextView tvRemindName = push.findViewById(R.id.tv_special_remind_name);
        TextView tvGpBackOriginal = push.findViewById(R.id.tv_go_back_original_message);
        TextView tvIgnore = push.findViewById(R.id.tv_ignore);
        TextView tvClearAllDialog = push.findViewById(R.id.tv_clear_all_dialog);
        tvIgnore.setOnClickListener(this);
        tvGpBackOriginal.setOnClickListener(this);
        ivClose.setOnClickListener(this);
        tvClearAllDialog.setOnClickListener(this);

        tvIgnore.setTag(sainfo);
        tvGpBackOriginal.setTag(sainfo);
        ivClose.setTag(sainfo);
        tvClearAllDialog.setTag(sainfo);

        tvTrigger.setText(remindContent);
        // A missing URL falls back to the last one remembered for this target id.
        if (TextUtils.isEmpty(portraitUrl) && !TextUtils.isEmpty(id)) {
            portraitUrl = portraitUrlMap.get(id);
        }

        // 会话类型：1 为单聊，3 为群聊
        if (con_type == 1) {
            tvRemindName.setText(String.format(mContext.getString(R.string.rce_special_attention_private), privateName));
        } else if (con_type == 3) {
            tvRemindName.setText(String.format(mContext.getString(R.string.rce_special_attention_group), group_name));
        }
        // Skips image loading when the activity is gone or finishing; the fallback image differs
        // between private and group chats.
        if (activity != null && !activity.isFinishing()) {
            if (con_type == 1) {
                Glide.with(activity)
                        .load(portraitUrl)
                        .error(R.drawable.comm_default_portrait)
                        .into(ivPhoto);
            } else if (con_type == 3) {
                Glide.with(activity)
                        .load(portraitUrl)
                        .error(R.drawable.comm_default_group_portrait)
                        .into(ivPhoto);
            }
        }
        // Appends the box as the last child, so it draws on top; the updateZOrder call in setData
        // then applies the slot margins.
        addView(parentLayout, push);
    }

    /**
     * Only views without a parent are added. The box starts transparent and shifted up by its own
     * height, which is still 0 before the first layout, so the alpha is what hides it.
     */
    private void addView(final FrameLayout parentLayout, final View view) {

        if (view.getParent() == null) {
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            view.setTranslationY(-view.getHeight());
            view.setAlpha(0);
            parentLayout.addView(view, lp);
            // A box that is not yet laid out has no height to slide from, so the animation is
            // posted until after layout.
            if (ViewCompat.isLaidOut(view)) {
                startAnimation(view);
            } else {
                view.post(new Runnable() {
                    @Override
                    public void run() {
                        startAnimation(view);
                    }
                });
            }
        }
    }

    /**
     * Slides from one box-height above into place over 250 ms and turns fully opaque as it starts.
     * Running animators are tracked so clearAnimators can cancel them.
     */
    private void startAnimation(final View view) {
        final ObjectAnimator animator = ObjectAnimator.ofFloat(view, "translationY", -view.getHeight(), 0);
        animator.setInterpolator(AnimationUtils.FAST_OUT_SLOW_IN_INTERPOLATOR);
        animator.setDuration(ANIMATION_DURATION);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                view.setAlpha(1.0f);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Once finished, the animator unregisters itself and leaves the tracking list.
                animation.removeListener(this);
                animators.remove(animation);
                animation.cancel();
            }
        });
        animator.start();
        animators.add(animator);
    }

    private static final int ANIMATION_DURATION = 250;
    private static final int ANIMATION_FADE_DURATION = 180;

    /**
     * Slides the view in from one height above over the same 250 ms duration; both listener
     * callbacks are empty.
     */
    private void animateViewIn(final View view) {
        view.setTranslationY(-view.getHeight());
        ViewCompat.animate(view)
                .translationY(0)
                .setInterpolator(AnimationUtils.FAST_OUT_SLOW_IN_INTERPOLATOR)
                .setDuration(ANIMATION_DURATION)
                .setListener(new ViewPropertyAnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart(View view) {
                    }

                    @Override
                    public void onAnimationEnd(View view) {
                    }
                })
                .start();
    }


    /**
     * Source-only annotation that limits duration ints to the three LENGTH constants.
     */
    @IntDef({LENGTH_INDEFINITE, LENGTH_SHORT, LENGTH_LONG})
    @Retention(RetentionPolicy.SOURCE)
    public @interface Duration {
    }

    /**
     * Show the Snackbar indefinitely. This means that the Snackbar will be displayed from the time
     * that is {@link #show() shown} until either it is dismissed, or another Snackbar is shown.
     *
     * @see #setDuration
     */
    public static final int LENGTH_INDEFINITE = -2;

    /**
     * Show the Snackbar for a short period of time.
     *
     * @see #setDuration
     */
    public static final int LENGTH_SHORT = -1;

    /**
     * Show the Snackbar for a long period of time.
     *
     * @see #setDuration
     */
    public static final int LENGTH_LONG = 0;

    /**
     * Message codes for sHandler: MSG_SHOW runs showView, and MSG_DISMISS runs hideView with the
     * event in arg1.
     */
    private static final int MSG_SHOW = 0;
    private static final int MSG_DISMISS = 1;

    /**
     * Bound to the main looper, so manager callbacks touch views on the UI thread whatever thread
     * they come from; message.obj carries the target instance.
     */
    private static final Handler sHandler;

    static {
        sHandler =
                new Handler(
                        Looper.getMainLooper(),
                        new Handler.Callback() {
                            @Override
                            public boolean handleMessage(Message message) {
                                switch (message.what) {
                                    case MSG_SHOW:
                                        ((SpecialAttentionSnackBar) message.obj).showView();
                                        return true;
                                    case MSG_DISMISS:
                                        ((SpecialAttentionSnackBar) message.obj).hideView(message.arg1);
                                        return true;
                                    default:
                                        return false;
                                }
                            }
                        });
    }




    /**
     * Callback class for {@link SpecialAttentionSnackBar} instances.
     */
    public abstract static class Callback {
        /**
         * Indicates that the Snackbar was dismissed via a swipe.
         */
        public static final int DISMISS_EVENT_SWIPE = 0;
        /**
         * Indicates that the Snackbar was dismissed via an action click.
         */
        public static final int DISMISS_EVENT_ACTION = 1;
        /**
         * Indicates that the Snackbar was dismissed via a timeout.
         */
        public static final int DISMISS_EVENT_TIMEOUT = 2;
        /**
         * Indicates that the Snackbar was dismissed via a call to {@link SpecialAttentionSnackBar#dismiss(boolean)}.
         */
        public static final int DISMISS_EVENT_MANUAL = 3;
        /**
         * Indicates that the Snackbar was dismissed from a new Snackbar being shown.
         */
        public static final int DISMISS_EVENT_CONSECUTIVE = 4;

        @IntDef({
                DISMISS_EVENT_SWIPE,
                DISMISS_EVENT_ACTION,
                DISMISS_EVENT_TIMEOUT,
                DISMISS_EVENT_MANUAL,
                DISMISS_EVENT_CONSECUTIVE
        })
        @Retention(RetentionPolicy.SOURCE)
        public @interface DismissEvent {
        }

        public void onShown(SpecialAttentionSnackBar sb) {
        }

        /**
         * Called from onViewHidden with the event code passed into the dismiss message.
         */
        public void onDismissed(SpecialAttentionSnackBar transientBottomBar, @DismissEvent int event) {
        }
    }

    /**
     * Behavior specific to {@link SpecialAttentionSnackBar}s.
     *
     * <p>This class contains the various rules for how {@link SpecialAttentionSnackBar}s may be dismissed.
     *
     */
    final class Behavior extends SwipeDismissBehavior<TopSnackBarLayout> {
        /**
         * Only the reminder layout can be swiped away.
         */
        @Override
        public boolean canSwipeDismissView(@NonNull View child) {
            return child instanceof TopSnackBarLayout;
        }

        /**
         * While a press lands inside the box, the manager's timeout is paused on down and restored
         * on up or cancel; the event is still passed on for swipe detection.
         */
        @Override
        public boolean onInterceptTouchEvent(
                CoordinatorLayout parent, TopSnackBarLayout child, MotionEvent event) {
            if (parent.isPointInChildBounds(child, (int) event.getX(), (int) event.getY())) {
                switch (event.getActionMasked()) {

                    case MotionEvent.ACTION_DOWN:
                        SpecialAttentionSnackBarManager.getInstance().cancelTimeout(mManagerCallback);
                        break;

                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        SpecialAttentionSnackBarManager.getInstance().restoreTimeout(mManagerCallback);
                        break;
                }
            }
            return super.onInterceptTouchEvent(parent, child, event);
        }
    }

    /**
     * Layout of a single special attention reminder box.
     *
     */
    public static class TopSnackBarLayout extends LinearLayout {
        /**
         * Taken from the maxWidth attribute, or -1 when it is absent.
         */
        private int mMaxWidth;
        private final int mMaxInlineActionWidth;
        private OnLayoutChangeListener mOnLayoutChangeListener;
        private OnAttachStateChangeListener mOnAttachStateChangeListener;
        private ImageView ivUserPortrait;
        private ImageView ivRemindClose;
        private TextView tvPushContent;
        private TextView tvSpecialRemindName;
        private TextView tvGpBackOriginal;
        private TextView tvIgnore;
        private TextView tvMarkAsRead;
        private TextView tvClearAllDialog;


        public TopSnackBarLayout(Context context) {
            this(context, null);
        }

        /**
         * Reads size and elevation from the SnackbarLayout styleable, recycles the TypedArray,
         * then inflates the box layout into this view.
         */
        public TopSnackBarLayout(Context context, AttributeSet attrs) {
            super(context, attrs);
            TypedArray a =
                    context.obtainStyledAttributes(attrs, R.styleable.SnackbarLayout);
            mMaxWidth = a.getDimensionPixelSize(R.styleable.SnackbarLayout_android_maxWidth, -1);
            mMaxInlineActionWidth =
                    a.getDimensionPixelSize(R.styleable.SnackbarLayout_maxActionInlineWidth, -1);
            if (a.hasValue(R.styleable.SnackbarLayout_elevation)) {
                ViewCompat.setElevation(
                        this, a.getDimensionPixelSize(R.styleable.SnackbarLayout_elevation, 0));
            }
            a.recycle();

            setClickable(true);

            LayoutInflater.from(context)
                    .inflate(R.layout.rce_dialog_float_box_message_remind_other, this);
            // A polite live region lets accessibility services announce content changes without
            // interrupting.
            ViewCompat.setAccessibilityLiveRegion(
                    this, ViewCompat.ACCESSIBILITY_LIVE_REGION_POLITE);
        }

        /**
         * Looks up the child views once inflation has finished so the getters can return them.
         */
        @Override
        protected void onFinishInflate() {
            super.onFinishInflate();
            ivUserPortrait = findViewById(R.id.rc_image_photo);
            ivRemindClose = findViewById(R.id.iv_remind_close);
            tvPushContent = findViewById(R.id.tv_remind_message);
            tvSpecialRemindName = findViewById(R.id.tv_special_remind_name);
            tvGpBackOriginal = findViewById(R.id.tv_go_back_original_message);
            tvIgnore = findViewById(R.id.tv_ignore);
            tvClearAllDialog = findViewById(R.id.tv_clear_all_dialog);
        }

        public ImageView getIvUserPortrait() {
            return ivUserPortrait;
        }

        public ImageView getIvRemindClose() {
            return ivRemindClose;
        }

        public TextView getTvPushContent() {
            return tvPushContent;
        }

        public TextView getTvSpecialRemindName() {
            return tvSpecialRemindName;
        }

        public TextView getTvGpBackOriginal() {
            return tvGpBackOriginal;
        }

        public TextView getTvIgnore() {
            return tvIgnore;
        }

        public TextView getTvMarkAsRead() {
            return tvMarkAsRead;
        }

        public TextView getTvClearAllDialog() {
            return tvClearAllDialog;
        }

        /**
         * Attach and detach are forwarded to the listener only when one is set.
         */
        @Override
        protected void onAttachedToWindow() {
            super.onAttachedToWindow();
            if (mOnAttachStateChangeListener != null) {
                mOnAttachStateChangeListener.onViewAttachedToWindow(this);
            }
        }

        @Override
        protected void onDetachedFromWindow() {
            super.onDetachedFromWindow();
            if (mOnAttachStateChangeListener != null) {
                mOnAttachStateChangeListener.onViewDetachedFromWindow(this);
            }
        }

        void setOnLayoutChangeListener(OnLayoutChangeListener onLayoutChangeListener) {
            mOnLayoutChangeListener = onLayoutChangeListener;
        }

        void setOnAttachStateChangeListener(OnAttachStateChangeListener listener) {
            mOnAttachStateChangeListener = listener;
        }

        interface OnLayoutChangeListener {
            void onLayoutChange(View view, int left, int top, int right, int bottom);
        }

        interface OnAttachStateChangeListener {
            void onViewAttachedToWindow(View v);

            void onViewDetachedFromWindow(View v);
        }
    }

    /**
     * Relays the manager's show and dismiss requests through sHandler instead of acting directly;
     * the manager also uses this object's identity in isShown and isShownOrQueued.
     */
    private final SpecialAttentionSnackBarManager.Callback mManagerCallback =
            new SpecialAttentionSnackBarManager.Callback() {
                @Override
                public void show() {
                    sHandler.sendMessage(sHandler.obtainMessage(MSG_SHOW, SpecialAttentionSnackBar.this));
                }

                @Override
                public void dismiss(int event) {
                    sHandler.sendMessage(sHandler.obtainMessage(MSG_DISMISS, event, 0, SpecialAttentionSnackBar.this));
                }
            };

    /**
     * Host view group chosen by findSuitableParent; onViewHidden sets it to null.
     */
    private ViewGroup mParent;
    private Context mContext;
    /**
     * Shared container for all boxes; setData creates it lazily and onViewHidden drops it.
     */
    private CommonFragLayout parentLayout;
    /**
     * Layout inflated by initView and returned by getView; it is set to null together with the
     * other host fields.
     */
    private TopSnackBarLayout mView;
    /**
     * Passed to the manager by show().
     */
    private int mDuration;

    @Nullable
    private Callback mCallback;

    public SpecialAttentionSnackBar setDuration(int i) {
        mDuration = i;
        return this;
    }

    public int getDuration() {
        return mDuration;
    }

    @NonNull
    public View getView() {
        return mView;
    }

    /**
     * The manager is handed the duration and the callback; its show request comes back as MSG_SHOW
     * and runs showView.
     */
    public void show() {
        SpecialAttentionSnackBarManager.getInstance().show(getDuration(), mManagerCallback);
    }

    /**
     * 销毁 snackbar
     *
     * @param clearAll 清除所有数据
     */
    public void dismiss(boolean clearAll) {
        if (activityReference != null) {
            activityReference.clear();
            activityReference = null;
        }
        if (parentLayout != null) {
            int childCount = parentLayout.getChildCount();
            if (childCount > 0) {
                parentLayout.removeAllViews();
            }
        }
        clearAnimators();

        // With clearAll, the data of the newest box is posted as operation type 4 before the lists
        // are wiped, because afterwards nothing would be left to read it from.
        if (clearAll && !viewList.isEmpty() && viewList.get(0) != null) {  //如果是清空 special 数据，则需要将界面最上方的 special 信息清除
            TextView tvClearAllDialog = viewList.get(0).findViewById(R.id.tv_clear_all_dialog);
            if (tvClearAllDialog != null && tvClearAllDialog.getTag() != null) {
                SpecialAttentionAboutParamsInfo sainfo = (SpecialAttentionAboutParamsInfo) tvClearAllDialog.getTag();
                sainfo.setOperationType(4);
                EventBus.getDefault().post(sainfo);
            }
        }
        viewList.clear();
        removeViews.clear();
        mapSnackBar.clear();
        portraitUrlMap.clear();
        // The MANUAL event goes to the manager; the container is removed only if the manager's
        // dismiss callback leads to MSG_DISMISS and onViewHidden.
        dispatchDismiss(Callback.DISMISS_EVENT_MANUAL);
    }

    /**
     * The listener is removed before cancel because cancel fires onAnimationEnd, whose
     * animators.remove would change the list while this loop walks it and throw
     * ConcurrentModificationException. The only listener added is the one from startAnimation, so
     * index 0 is that one.
     */
    private void clearAnimators() {
        for (Animator animator : animators) {
            if (animator != null) {
                if (animator.isRunning()) {
                    List<Animator.AnimatorListener> listeners = animator.getListeners();
                    if (listeners != null && !listeners.isEmpty()) {
                        animator.removeListener(listeners.get(0));
                    }
                    animator.cancel();
                }
            }
        }
        animators.clear();
    }

    private void dispatchDismiss(@Callback.DismissEvent int event) {
        SpecialAttentionSnackBarManager.getInstance().dismiss(mManagerCallback, event);
    }

    @NonNull
    public SpecialAttentionSnackBar setCallback(@Nullable Callback callback) {
        mCallback = callback;
        return this;
    }

    public boolean isShown() {
        return SpecialAttentionSnackBarManager.getInstance().isCurrent(mManagerCallback);
    }

    public boolean isShownOrQueued() {
        return SpecialAttentionSnackBarManager.getInstance().isCurrentOrNext(mManagerCallback);
    }

    /**
     * Adds the container only when it exists and has no parent, so a repeated MSG_SHOW never adds
     * it twice, which addView would reject with IllegalStateException.
     */
    final void showView() {
        if (mParent != null && parentLayout != null && parentLayout.getParent() == null) {
            mParent.addView(parentLayout);
        }
    }

    final void hideView(@Callback.DismissEvent int event) {
        onViewHidden(event);
    }

    /**
     * Tells the manager first, then the user callback, then detaches the container and nulls the
     * host fields. After that, setData needs initView again, and dismiss has already cleared the
     * activity reference so that setCurActivity triggers it.
     */
    private void onViewHidden(int event) {
        SpecialAttentionSnackBarManager.getInstance().onDismissed(mManagerCallback);
        if (mCallback != null) {
            mCallback.onDismissed(this, event);
        }

        if (parentLayout != null) {
            ViewParent parent = parentLayout.getParent();
            if (parent != null && parent instanceof ViewGroup) {
                ((ViewGroup) parent).removeView(parentLayout);
                parentLayout = null;
                mContext = null;
                mParent = null;
                mView = null;
            }
        }
    }

    /**
     * True only when the box sits in a CoordinatorLayout under a SwipeDismissBehavior whose drag
     * state is not idle.
     */
    private boolean isBeingDragged() {
        final ViewGroup.LayoutParams lp = mView.getLayoutParams();
        if (lp instanceof CoordinatorLayout.LayoutParams) {
            final CoordinatorLayout.LayoutParams cllp = (CoordinatorLayout.LayoutParams) lp;
            final CoordinatorLayout.Behavior behavior = cllp.getBehavior();
            if (behavior instanceof SwipeDismissBehavior) {
                final int behaviorDragState = ((SwipeDismissBehavior) behavior).getDragState();
                if (behaviorDragState != SwipeDismissBehavior.STATE_IDLE) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The tag is the box's shared data, and the key is rebuilt from it to find the box. Operation
     * types: 3 for close, 0 for ignore, 4 for clear all and 1 for going back to the message. The
     * local removal always happens before the EventBus post.
     */
    @Override
    public void onClick(View v) {
        int vId = v.getId();
        SpecialAttentionAboutParamsInfo sainfo = (SpecialAttentionAboutParamsInfo) v.getTag();
        String targetId = sainfo.getTargetId();
        String senderUserId = sainfo.getUid();
        String key = targetId + "-" + senderUserId;
        if (vId == R.id.iv_remind_close) {
            sainfo.setOperationType(3);
            removeTopView(key);
            EventBus.getDefault().post(sainfo);
        } else if (vId == R.id.tv_ignore) {
            sainfo.setOperationType(0);
            removeTopView(key);
            EventBus.getDefault().post(sainfo);
        } else if (vId == R.id.tv_clear_all_dialog) {
            sainfo.setOperationType(4);
            //清空全部的悬浮窗
            removeAllRemindDialog();
            EventBus.getDefault().post(sainfo);
        } else if (vId == R.id.tv_go_back_original_message) {
            // An empty target id turns the go-back button into a no-op, with no removal and no
            // post.
            if (!TextUtils.isEmpty(targetId)) {
                //回到原始消息，并和界面同一会话的悬浮窗
                sainfo.setOperationType(1);
                hideCurTargetAllFloatBox(targetId);
                EventBus.getDefault().post(sainfo);
            }
        }
    }

    /**
     * 清空全部的悬浮窗
     */
    public void removeAllRemindDialog() {
        // Uses dismiss(false) so no second type-4 event is posted; onClick posts its own.
        if (parentLayout != null) {
            dismiss(false);
        }
    }

    /**
     * 通过点击跳转按钮，来删除与此界面相同会话的悬浮窗
     *
     * @param targetId 会话 id
     */
    public void hideCurTargetAllFloatBox(String targetId) {
        boolean isNeedRefresh = false;
        if (!TextUtils.isEmpty(targetId)) {
            // Walks downward so removing an entry does not shift the ones still to be checked.
            for (int i = viewList.size() - 1; i >= 0; i--) {
                View view = viewList.get(i); // 获取当前视图
                if (view != null) {
                    String key = (String) view.getTag();
                    // The trailing "-" keeps target "12" from matching keys of target "123".
                    if (!TextUtils.isEmpty(key) && key.startsWith(targetId + "-")) {
                        viewList.remove(view);
                        mapSnackBar.remove(key);
                        parentLayout.removeView(view);
                        isNeedRefresh = true;
                    }
                }
            }
            for (View evicted : removeViews) {
                String evictedKey = (String) evicted.getTag();
                if (!TextUtils.isEmpty(evictedKey) && evictedKey.startsWith(targetId + "-")) {
                    removeViews.remove(evicted);
                }
            }
            while (viewList.size() < 3 && !removeViews.isEmpty()) {
                View transitView = removeViews.remove(0);
                String transitKey = (String) transitView.getTag();
                if (!TextUtils.isEmpty(transitKey)) {
                    viewList.add(transitView);
                    mapSnackBar.put(transitKey, transitView);
                    isNeedRefresh = true;
                }
            }
            // Nothing matched means no relayout. If everything was removed and nothing refilled,
            // updateZOrder finds no children and dismisses.
            if (isNeedRefresh) {
                updateZOrder();
            }
        }
    }

    /**
     * 删除单个悬浮窗
     *
     * @param key 会话 id 和 用户 id 拼接的 key
     */
    public void removeTopView(String key) {
        if (!viewList.isEmpty() && !TextUtils.isEmpty(key)) {
            View view = mapSnackBar.get(key);
            if (view != null && viewList.contains(view)) {
                viewList.remove(view);
                parentLayout.removeView(view);
                mapSnackBar.remove(key);
                if (viewList.isEmpty() && parentLayout != null) {
                    dismiss(false);
                    return;
                }
                if (!removeViews.isEmpty()) {
                    String transitKey = null;
                    View transitView = removeViews.remove(0);
                    transitKey = (String) transitView.getTag();
                    if (transitView != null && !TextUtils.isEmpty(transitKey)) {
                        viewList.add(viewList.size(), transitView);
                        mapSnackBar.put(transitKey, transitView);
                    }
                }
                updateZOrder();
            }
        }
    }

    /**
     * Slides the view up by its own height over 250 ms; both listener callbacks are empty.
     */
    private void animateViewOut(final View view) {
        ViewCompat.animate(view)
                .translationY(-view.getHeight())
                .setInterpolator(AnimationUtils.FAST_OUT_SLOW_IN_INTERPOLATOR)
                .setDuration(ANIMATION_DURATION)
                .setListener(
                        new ViewPropertyAnimatorListenerAdapter() {
                            @Override
                            public void onAnimationStart(View view) {
                            }

                            @Override
                            public void onAnimationEnd(View view) {
                            }
                        })
                .start();
    }
}
