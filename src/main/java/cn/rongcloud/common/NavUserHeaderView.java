/*
 * A header row inflated from layout_nav_user_view that shows an avatar with an optional pendant, a
 * title and a description line, a status icon and text, and a time. The left and right bars each
 * take their own click listener. The text setters write straight into the child views, while the
 * image setters load URIs or resource ids through GlideUtil. Both constructors inflate and look up
 * the children once in initView. The setters guard against missing children, so a layout without
 * some ids just makes those setters no-ops.
 */
package cn.rongcloud.common;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import cn.rongcloud.common.util.GlideUtil;

public class NavUserHeaderView extends ConstraintLayout {

    private static final String TAG = "'NavUserHeaderView'";
    private TextView tvStatus;
    private TextView tvUserTitle, tvUserDesc;
    private ImageView ivIconUser, ivIconStatus, ivPendantUser;
    private TextView tvTime;
    private LinearLayout leftBar;
    private LinearLayout rightBar;


    public NavUserHeaderView(@NonNull Context context) {
        super(context);
        initView(null);
    }


    public NavUserHeaderView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView(attrs);
    }

    /**
     * Inflating with this as the root attaches the layout's children directly to this view. The
     * findViewById calls must come after it, or they would all return null.
     */
    private void initView(@Nullable AttributeSet attrs) {
        inflate(getContext(), R.layout.layout_nav_user_view, this);
        ivPendantUser = (ImageView) findViewById(R.id.iv_avatar_pendant);
        ivIconUser = (ImageView) findViewById(R.id.iv_avatar);
        ivIconStatus = (ImageView) findViewById(R.id.iv_status);
        tvTime = (TextView) findViewById(R.id.tv_status_time);
        tvStatus = (TextView) findViewById(R.id.tv_status);
        tvUserTitle = (TextView) findViewById(R.id.tv_user_title);
        tvUserDesc = (TextView) findViewById(R.id.tv_user_desc);
        leftBar = (LinearLayout) findViewById(R.id.ly_left_bar);
        rightBar = (LinearLayout) findViewById(R.id.ly_right_bar);

    }

    /**
     * The listener goes on the left bar container; a null argument removes the previous listener.
     */
    public void setOnUserClickListener(@Nullable OnClickListener onClickListener) {
        leftBar.setOnClickListener(onClickListener);
    }

    /**
     * The right bar gets its own listener, independent of the left one.
     */
    public void setOnStatusClickListener(@Nullable OnClickListener onClickListener) {
        rightBar.setOnClickListener(onClickListener);
    }

    //状态文字

    public void setTvStatus(String s) {
        if (tvStatus != null)
            tvStatus.setText(s);
    }

    //用户名
    public void setTvUserTitle(String s) {
        if (tvUserTitle != null)
            tvUserTitle.setText(s);
    }

    //公司名
    public void setTvUserDesc(String s) {
        if (tvUserDesc != null)
            tvUserDesc.setText(s);
    }

    //用户头像
    public void setIvUserAvatar(String uri) {
        // A null or empty URI leaves the current avatar image as it is.
        if (ivIconUser != null && !TextUtils.isEmpty(uri)) {
            GlideUtil.getInstance().loadImage(getContext(), uri, ivIconUser);
        }
    }

    //头像挂件
    public void setIvUserPendantAvatar(String uri) {
        // An empty URI hides the pendant with GONE. A non-empty one makes it visible before the
        // asynchronous load finishes.
        if (ivPendantUser != null){
            if (!TextUtils.isEmpty(uri)) {
                ivPendantUser.setVisibility(VISIBLE);
                GlideUtil.getInstance().loadImage(getContext(), uri, ivPendantUser);
            }else {
                ivPendantUser.setVisibility(GONE);
            }
        }
    }

    //状态前图
    public void setIvStatusIcon(String uri) {
        // Like the avatar, an empty URI changes nothing. Each accepted call is logged at error
        // level.
        if (ivIconStatus != null && !TextUtils.isEmpty(uri)) {
            Log.e(TAG, "setIvStatusIcon: " + uri);
            GlideUtil.getInstance().loadImage(getContext(), uri, ivIconStatus);
        }
    }

    /**
     * The resource id is passed to GlideUtil without any check; only a missing status view stops
     * the call.
     */
    public void setIvStatusIcon(int resId) {
        if (ivIconStatus == null) return;
        Log.e(TAG, "setIvStatusIcon: " + resId);
        GlideUtil.getInstance().loadImage(getContext(), resId, ivIconStatus);

    }

    //状态图显示
    public void setIvStatusHidden(Boolean hidden) {
        // hidden is a boxed Boolean that gets unboxed in the if below, so callers must not pass
        // null.
        if (ivIconStatus != null) {
            if (hidden)
                ivIconStatus.setVisibility(GONE);
            else
                ivIconStatus.setVisibility(VISIBLE);
        }
    }

    //时间显示
    public void setTvStatusTimeHidden(Boolean hidden) {
        if (tvTime != null) {
            if (hidden)
                tvTime.setVisibility(GONE);
            else
                tvTime.setVisibility(VISIBLE);
        }
    }

    //时间
    public void setTvTime(String time) {
        // Only sets the text; visibility is controlled separately by setTvStatusTimeHidden.
        if (tvTime != null) {
            tvTime.setText(time);
        }
    }
}
