/*
 * Builds one-time guide overlays that spotlight a given view with a rounded-rectangle focus and a
 * custom bubble layout whose OK button closes it. Each show method reads a stored "already shown"
 * flag from TeamsCacheUtil and checks a UniformAuth permission, then records the flag and builds a
 * GuideCaseView. The single-step methods return the built view without showing it and keep it in
 * the shared stepSend field, which their OK handlers hide. showHomeTwoEntryGuide instead queues
 * two steps and shows them itself, running the caller's callback on every early exit and when the
 * queue completes.
 */
package cn.rongcloud.rce.kit.ui.guide;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import cn.rongcloud.common.cache.TeamsCacheUtil;
import cn.rongcloud.common.util.log.SLog;
import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.ui.plugin.SendRedPacketPlugin;

import com.brivario.teamslib.config.UniformAuth;
import com.xuexiang.xui.widget.guidview.DismissListener;
import com.xuexiang.xui.widget.guidview.FocusShape;
import com.xuexiang.xui.widget.guidview.GuideCaseQueue;
import com.xuexiang.xui.widget.guidview.GuideCaseView;
import com.xuexiang.xui.widget.guidview.OnViewInflateListener;

import io.rong.imkit.conversation.extension.component.plugin.IPluginModule;

import java.util.List;

public class GuideManager {

    private static final String TAG = "GuideManager";

    /**
     * Holder class: the JVM creates sIns lazily and thread-safely when this nested class is first
     * initialized, which happens on the first getInstance call.
     */
    static class INSTANCE {
        static GuideManager sIns = new GuideManager();
    }

    public static GuideManager getInstance() {
        return INSTANCE.sIns;
    }

    /**
     * stepSend is written by showGuideWallet, showGuideSendRedPacket and showGuideAiMinutes, so
     * building another single-step guide replaces the reference that an earlier guide's OK button
     * hides.
     */
    private GuideCaseView stepCreate, stepSend;
    /**
     * Set true when a guide is built and cleared by its OK button or by queue completion; every
     * early-return branch also resets it to false.
     */
    private boolean isGuideShowing;
    private boolean isJump;

    // 钱包
    public GuideCaseView showGuideWallet(Activity activity, View focusView) {
        // A null target leaves nothing to spotlight, so the method returns null and the caller
        // gets no guide.
        if (focusView == null) {
            isGuideShowing=false;
            return null;
        }
        // Stored flag: once true, this guide is never built again while the cache keeps it.
        boolean appWalletGuide = TeamsCacheUtil.getInstance().getAppWalletGuide();
        if (appWalletGuide) {
            isGuideShowing=false;
            return null;
        }
        // Only users holding the "g:qifupay" permission get the guide; others fall through to the
        // null return at the end.
        if (UniformAuth.getInstance().hasPermission("g:qifupay")) {
            isGuideShowing = true;
            // The flag is stored before the view is built or shown, so the guide counts as seen
            // even if the user never presses OK.
            TeamsCacheUtil.getInstance().cacheAppWalletGuide(true);
            // The view is built here but not shown; closeOnTouch(false) means touches outside do
            // not close it, only the OK button in the custom layout does.
            return stepSend = new GuideCaseView.Builder(activity)
                    .focusOn(focusView)
                    .focusShape(FocusShape.ROUNDED_RECTANGLE)
                    .customView(R.layout.layout_guide_wallet, new OnViewInflateListener() {
                        @Override
                        public void onViewInflated(View view) {
                            // The OK button id is taken from the imkit resources, so each guide
                            // layout must contain a view with that id or the cast result is null.
                            TextView tvOk = (TextView) view.findViewById(io.rong.imkit.R.id.popup_dialog_button_ok);
                            tvOk.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // Clears the showing state and hides whichever view stepSend
                                    // holds at click time.
                                    isGuideShowing = false;
                                    stepSend.hide();
                                }
                            });
                        }
                    })
                    .fitWindowsAuto()
                    .closeOnTouch(false)
                    .dismissListener(new DismissListener() {
                        // Dismiss and skip callbacks are empty, so isGuideShowing is reset only by
                        // the OK button handler.
                        @Override
                        public void onDismiss(String tag) {
                        }

                        @Override
                        public void onSkipped(String tag) {
                        }
                    })
                    .build();
        }
        // Reached only when the permission check fails.
        isGuideShowing=false;
        return null;
    }

    // 发红包
    public GuideCaseView showGuideSendRedPacket(Activity activity, View focusView) {
        if (focusView == null) {
            isGuideShowing = false;
            return null;
        }

    // The seen flag is logged to both SLog and logcat so it can be traced why the guide did or did
    // not appear.
    boolean appRedPacketSendGuide = TeamsCacheUtil.getInstance().getAppRedPacketSendGuide();
        SLog.d("Teams-Log","GuideManager","focusView发红包可见,引导是否展示过："+appRedPacketSendGuide,true);
        Log.d("GuideManager", "focusView发红包可见,引导是否展示过：" + appRedPacketSendGuide);
        if (appRedPacketSendGuide) {
            isGuideShowing = false;
            return null;
        }
        // Same "g:qifupay" permission gate as the wallet guide.
        if (UniformAuth.getInstance().hasPermission("g:qifupay")) {
            isGuideShowing = true;
            // Marked as seen before building, as in showGuideWallet.
            TeamsCacheUtil.getInstance().cacheAppRedPacketSendGuide(true);
            return stepSend = new GuideCaseView.Builder(activity)
                    .focusOn(focusView)
                    .focusShape(FocusShape.ROUNDED_RECTANGLE)
                    .customView(R.layout.layout_guide_red_packet_send, new OnViewInflateListener() {
                        @Override
                        public void onViewInflated(View view) {
                            TextView tvOk = (TextView) view.findViewById(io.rong.imkit.R.id.popup_dialog_button_ok);
                            tvOk.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    isGuideShowing = false;
                                    stepSend.hide();
                                }
                            });
                        }
                    })
                    .fitWindowsAuto()
                    .closeOnTouch(false)
                    .dismissListener(new DismissListener() {
                        @Override
                        public void onDismiss(String tag) {
                        }

                        @Override
                        public void onSkipped(String tag) {
                        }
                    })
                    .build();
        }
        // Reached when the view exists and the guide has not been shown yet, but the permission is
        // missing.
        SLog.d("Teams-Log","GuideManager","focusView发红包都可见,但没有权限展示红包引导，什么鬼：",true);
        Log.d("GuideManager", "focusView发红包都可见,但没有权限展示红包引导，什么鬼: ");
        isGuideShowing = false;
        return null;
    }

    /**
     * Returns the zero-based index of the first SendRedPacketPlugin, or -1 if there is none; e.g.
     * [A, SendRedPacketPlugin, B] gives 1, and an empty list gives -1.
     */
    public int getRedPacketPosition(List<IPluginModule> pluginModules) {
        int position = 0;
        for (IPluginModule pluginModule : pluginModules) {
            if (pluginModule instanceof SendRedPacketPlugin) {
                return position;
            }
            position ++;
        }
        return -1;
    }

    /**
     * Walks the list the same way, returning the zero-based index of the first SendRedPacketPlugin
     * or -1 when none is present.
     */
    public int getWalletPosition(List<IPluginModule> pluginModules) {
        int position = 0;
        for (IPluginModule pluginModule : pluginModules) {
            if (pluginModule instanceof SendRedPacketPlugin) {
                return position;
            }
            position ++;
        }
        return -1;
    }
    // AI分析
    public GuideCaseView showGuideAiMinutes(Activity activity, View focusView) {
        if (focusView == null) {
            isGuideShowing=false;
            return null;
        }
        // Uses the same flag that showHomeTwoEntryGuide checks and sets, so showing either guide
        // suppresses the other.
        boolean isFirst = TeamsCacheUtil.getInstance().getAiMinutesGuide();
        if (isFirst) {
            isGuideShowing = false;
            return null;
        }
        // Gated on the "aiminutes" permission, the same check used by showHomeTwoEntryGuide.
        if (UniformAuth.getInstance().hasPermission("aiminutes")) {
            isGuideShowing = true;
            TeamsCacheUtil.getInstance().cacheAiMinutesGuide(true);
            return stepSend = new GuideCaseView.Builder(activity)
                    .focusOn(focusView)
                    .focusShape(FocusShape.ROUNDED_RECTANGLE)
                    .customView(R.layout.layout_guide_ai_minutes, new OnViewInflateListener() {
                        @Override
                        public void onViewInflated(View view) {
                            TextView tvOk = (TextView) view.findViewById(io.rong.imkit.R.id.popup_dialog_button_ok);
                            tvOk.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // Clears the showing state and hides the view currently held
                                    // in stepSend.
                                    isGuideShowing=false;
                                    stepSend.hide();
                                }
                            });
                        }
                    })
                    .fitWindowsAuto()
                    .closeOnTouch(false)
                    .dismissListener(new DismissListener() {
                        @Override
                        public void onDismiss(String tag) {
                        }

                        @Override
                        public void onSkipped(String tag) {
                        }
                    })
                    .build();
        }
        isGuideShowing = false;
        return null;
    }

    /**
     * Holds the running two-step home guide; the completion listener clears it.
     */
    private GuideCaseQueue guideCaseQueue;
    /**
     * 展示首页两个入口引导
     *
     * @param activity
     * @param focusView1 第一个引导item View
     * @param focusView2 第二个引导item View
     * @param nextRunnable  引导结束或者不需要引导时的回调
     */
    public void showHomeTwoEntryGuide(Activity activity,
                                      View focusView1,
                                      View focusView2,
                                      Runnable nextRunnable) {
        // Every early exit still runs nextRunnable, so the caller's follow-up flow continues when
        // no guide is shown.
        if (activity == null || activity.isFinishing()) {
            Log.d(TAG, "引导showHomeTwoEntryGuide11: ");
            if (nextRunnable != null) {
                nextRunnable.run();
            }
            return;
        }
        // 已展示过Ai分析引导，不再展示
        if (TeamsCacheUtil.getInstance().getAiMinutesGuide()) {
            Log.d(TAG, "引导showHomeTwoEntryGuide22: ");
            if (nextRunnable != null) {
                nextRunnable.run();
            }
            return;
        }

        // 控件为空（不可见或者不存在），不展示引导
        if (focusView1 == null
                || focusView2 == null
                || !focusView1.isAttachedToWindow()
                || !focusView2.isAttachedToWindow()
                || focusView1.getVisibility() != View.VISIBLE
                || focusView2.getVisibility() != View.VISIBLE) {
            Log.d(TAG, "引导showHomeTwoEntryGuide33: ");
            if (nextRunnable != null) {
                nextRunnable.run();
            }
            return;
        }
        // 当前用户没有Ai分析权限不展示
        if (!UniformAuth.getInstance().hasPermission("aiminutes")) {
            Log.d(TAG, "引导showHomeTwoEntryGuide44: ");
            if (nextRunnable != null) {
                nextRunnable.run();
            }
            return;
        }

        // 引导已经展示不再展示
        TeamsCacheUtil.getInstance().cacheAiMinutesGuide(true);

        // Set before the steps are built; here only the queue's completion listener clears it.
        isGuideShowing = true;
        // Both steps are built before anything is shown: the first spotlights focusView1 with the
        // AI minutes bubble, the second spotlights focusView2 with the other bubble.
        GuideCaseView guideCaseView1 = buildGuideStep(activity, focusView1, R.layout.layout_guide_ai_minutes);
        GuideCaseView guideCaseView2 = buildGuideStep(activity, focusView2, R.layout.layout_guide_ai_minutes_other);
        guideCaseQueue = new GuideCaseQueue();
        // 引导结束回调
        guideCaseQueue.setCompleteListener(() -> {
            // Runs when the queue completes, resetting both fields before handing control to
            // nextRunnable.
            isGuideShowing = false;
            guideCaseQueue = null;
            Log.d(TAG, "引导showHomeTwoEntryGuide55: ");
            if (nextRunnable != null) {
                nextRunnable.run();
            }
        });
        // Steps are added in order, first then second, and the queue is shown from here rather
        // than by the caller.
        guideCaseQueue.add(guideCaseView1)
                .add(guideCaseView2)
                .show();
    }

    /**
     * 构建引导步骤
     * @param activity
     * @param focusView 引导聚焦View
     * @param customViewId 引导气泡样式
     * @return 引导步骤对象
     */
    private GuideCaseView buildGuideStep(Activity activity, View focusView, int customViewId) {
        // A one-element array lets the OK-button lambda refer to the view still being built, since
        // a lambda may capture only effectively final locals.
        GuideCaseView[] views = new GuideCaseView[1];
        views[0] = new GuideCaseView.Builder(activity)
                .focusOn(focusView)
                .focusShape(FocusShape.ROUNDED_RECTANGLE)
                .customView(customViewId, view -> {
                    TextView tvOk = view.findViewById(io.rong.imkit.R.id.popup_dialog_button_ok);
                    tvOk.setOnClickListener(v -> {
                        // The null check covers a click arriving before build() has returned and
                        // views[0] is assigned.
                        if (views[0] != null) {
                            views[0].hide();
                        }
                    });
                })
                .fitWindowsAuto()
                .closeOnTouch(false)
                .build();
        return views[0];
    }
}
