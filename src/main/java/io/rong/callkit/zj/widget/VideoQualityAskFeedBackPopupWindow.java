/*
 * A full-width popup, 80 dp tall, that asks for video quality feedback with two buttons. Both
 * buttons pass their clicks to the one listener set through setOnItemClickListener, so the caller
 * tells them apart by the clicked view. A touch interceptor consumes touches that fall outside the
 * content's on-screen bounds, so only touches inside the content reach the buttons.
 */
package io.rong.callkit.zj.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;

import cn.rongcloud.ScreenUtil;
import cn.rongcloud.widget.NoDoubleClickListener;

import io.rong.callkit.R;

/**
 * 视频质量反馈询问弹窗。
 */
public class VideoQualityAskFeedBackPopupWindow extends PopupWindow{

    private final String TAG = "VideoQualityAskFeedBackFloatBoxView";

    private Button btnSure,btnFalse;
    private Context mContext;
    /**
     * Shared by both buttons; while it is null, clicks on either button are ignored.
     */
    private View.OnClickListener onItemClickListener;

    public VideoQualityAskFeedBackPopupWindow(final Context context) {
        super(context);
        mContext = context;
        LayoutInflater layoutinflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = layoutinflater.inflate(R.layout.rc_voip_video_quality_feedback_float_box, null);

        this.setContentView(view);
        this.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        // The height is a fixed 80 dp, converted to pixels for the current screen density.
        this.setHeight(ScreenUtil.dip2px(mContext,80));
        btnSure = view.findViewById(R.id.btn_true);
        btnFalse = view.findViewById(R.id.btn_false);
        // Both buttons use the same forwarding body, so the listener receives the clicked button
        // and can check its id (btn_true or btn_false).
        btnFalse.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                if (onItemClickListener != null) {
                    onItemClickListener.onClick(v);
                }
            }
        });
        btnSure.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                if (onItemClickListener != null) {
                    onItemClickListener.onClick(v);
                }
            }
        });
        // A background drawable is set so the popup has a window background; the colour itself is
        // transparent.
        this.setBackgroundDrawable(context.getResources().getDrawable(R.color.color_transparent));
        this.setOutsideTouchable(false);
        this.setFocusable(true);
        this.setTouchable(true);
        // Runs before the popup handles a touch, and returning true consumes the event.
        this.setTouchInterceptor(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int x = (int) event.getRawX();
                int y = (int) event.getRawY();
                //计算内容视图在屏幕上的区域
                final int[] location = new int[2];
                getContentView().getLocationOnScreen(location);
                int width = getContentView().getWidth();
                int height = getContentView().getHeight();
                int rx = location[0];
                int ry = location[1];

                //如果触摸位置在控件内，则不消耗此次事件
                return x < rx || x > rx + width ||
                        y < ry || y > ry + height;
            }

        });
    }

    public void setOnItemClickListener(View.OnClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }
}
