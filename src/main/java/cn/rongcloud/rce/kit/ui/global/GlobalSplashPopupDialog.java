/*
 * Dialog that shows one daily task's image centered over a half-dimmed background. Callers must
 * call setContentInfo before show(), because onCreate reads it to load the image and to read the
 * jump link. The close button dismisses the dialog and records an analytics event. Tapping the
 * image routes to the jump link, if there is one, and then cancels the dialog. A failed image load
 * cancels the dialog at once.
 */
package cn.rongcloud.rce.kit.ui.global;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import cn.rongcloud.radar.RadarUtils;
import cn.rongcloud.rce.kit.R;
import cn.rongcloud.widget.NoDoubleClickListener;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import io.rong.imkit.model.DailyTaskDetailsContentInfo;
import io.rong.imkit.utils.RouteUtils;

public class GlobalSplashPopupDialog extends Dialog {
    private ImageView ivSplash;
    private String imageUrl;
    private long taskDetailsId;
    private DailyTaskDetailsContentInfo contentInfo;

    public GlobalSplashPopupDialog(Context context) {
        super(context, cn.rongcloud.common.R.style.rce_translucent_window);
        Window window = getWindow();
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        // Plain assignment replaces every existing window flag with FLAG_DIM_BEHIND alone, and
        // dimAmount 0.5 darkens what lies behind to half.
        layoutParams.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        layoutParams.dimAmount = 0.5f;
        layoutParams.gravity = Gravity.CENTER;
        window.setAttributes(layoutParams);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_global_splash_popup);
        // initView looks up views, so it must run after setContentView.
        initView();
    }

    private void initView() {
        View ivClose = findViewById(R.id.iv_close);
        ivClose.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                RadarUtils.getInstance()
                          .onEvent("click_popWindow_close");
                dismiss();
            }
        });
        ivSplash = findViewById(R.id.iv_splash);
        // onCreate runs on the first show(), so contentInfo must already be set; a null value
        // makes this call throw.
        imageUrl = contentInfo.getMobileFileAddress();
        Glide.with(getContext())
             .load(imageUrl)
             .addListener(new RequestListener<Drawable>() {
                 // A failed load cancels the whole dialog, and returning true tells Glide the
                 // failure is handled, so it sets no error drawable on the target.
                 @Override
                 public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                     cancel();
                     return true;
                 }

                 @Override
                 public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                     // Returning false lets Glide put the drawable into ivSplash as usual.
                     return false;
                 }
             }).into(ivSplash);
        ivSplash.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                String jumpLinkJson = contentInfo.getJumpLink();
                // With a null or empty jump link nothing is routed and no event is logged, but the
                // dialog is still cancelled.
                if (!TextUtils.isEmpty(jumpLinkJson)) {
                    RouteUtils.routeToActionView(getContext(), jumpLinkJson, "");
                    RadarUtils.getInstance()
                              .onEvent("click_popWindow_open_detail");
                }
                cancel();
            }
        });
    }

    public DailyTaskDetailsContentInfo getContentInfo() {
        return contentInfo;
    }

    public void setContentInfo(DailyTaskDetailsContentInfo contentInfo) {
        this.contentInfo = contentInfo;
    }

    public long getTaskDetailsId() {
        return taskDetailsId;
    }

    public void setTaskDetailsId(long taskDetailsId) {
        this.taskDetailsId = taskDetailsId;
    }

    private GlobalListener globalListener;

    public GlobalListener getGlobalListener() {
        return globalListener;
    }

    public void setGlobalListener(GlobalListener globalListener) {
        this.globalListener = globalListener;
    }

    /**
     * Callback type that receives the content of a tapped popup; it is kept in globalListener
     * through its setter.
     */
    public interface GlobalListener {
        void onClickMaterial(DailyTaskDetailsContentInfo contentInfo);
    }
}
