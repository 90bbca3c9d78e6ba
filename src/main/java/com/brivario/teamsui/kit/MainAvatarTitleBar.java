/*
 * Shows the signed-in user's round avatar next to a title inside this FrameLayout, with an
 * optional red-dot badge on the avatar. Construction inflates the layout and registers the bar
 * with UserDataCacheManager, so onDestory must be called to unregister it. setUserInfo stores the
 * current user id, and onUserUpdate reloads the portrait when an update carries that same id. A
 * tap goes to the listener from setOnNavBarClickListener, and if a badge was ever created, it also
 * saves the red dot as hidden in CacheTask and detaches the badge.
 */
package com.brivario.teamsui.kit;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.ColorRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brivario.teamsui.R;
import com.xuexiang.xui.widget.textview.badge.BadgeView;

import io.rong.imkit.GlideKitImageEngine;
import io.rong.imkit.model.GroupInfo;
import io.rong.imkit.model.GroupMemberInfo;
import io.rong.imkit.model.StaffInfo;
import io.rong.imkit.rcelib.CacheTask;
import io.rong.imkit.userinfo.cache.UserDataCacheManager;
import io.rong.imkit.userinfo.model.GroupUserInfo;
import io.rong.imlib.model.Group;
import io.rong.imlib.model.UserInfo;

/**
 * 功能描述：显示当前用户头像和标题的标题栏，头像上可显示红点
 */
public class MainAvatarTitleBar extends FrameLayout implements UserDataCacheManager.UserDataObserver {


    private static String TAG = "MainAvatarTitleBar";
    private View titleBar;
    private TextView tvTitle;
    //用户身份标识，标示当前登陆的身份
    private String currentUser;

    private ImageView ivAvatar;
    /**
     * Created on the first setBadgeShow and kept from then on, even after removeBadge detaches it.
     * A non-null value therefore means a badge was shown at some point, not that one is visible
     * now.
     */
    private BadgeView badgeView;

    /**
     * Is called with the inner titleBar view as its argument, not with this FrameLayout.
     */
    private View.OnClickListener clickListener;

    public MainAvatarTitleBar(@NonNull Context context) {
        super(context);
        initView();
    }

    public MainAvatarTitleBar(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView();
        // Must run after initView because it edits ivAvatar and tvTitle, which exist only after
        // inflation. The one-argument constructor skips it, so XML sizes apply only to views built
        // from XML.
        applyCompactAttrs(attrs);
    }

    /** 从 XML 读取头像尺寸和标题字号 */
    private void applyCompactAttrs(@Nullable AttributeSet attrs) {
        if (attrs == null) {
            return;
        }
        TypedArray ta = getContext().obtainStyledAttributes(attrs, R.styleable.MainAvatarTitleBar);
        // A default of 0 stands for an attribute that is not set. Only positive values below
        // override the sizes from the layout.
        int avatarSize = ta.getDimensionPixelSize(R.styleable.MainAvatarTitleBar_mat_avatarSize, 0);
        int titleTextSize = ta.getDimensionPixelSize(R.styleable.MainAvatarTitleBar_mat_titleTextSize, 0);
        ta.recycle();
        if (avatarSize > 0) {
            ViewGroup.LayoutParams lp = ivAvatar.getLayoutParams();
            lp.width = avatarSize;
            lp.height = avatarSize;
            ivAvatar.setLayoutParams(lp);
        }
        if (titleTextSize > 0) {
            // Uses pixels because getDimensionPixelSize has already converted the value. For
            // example, 16sp at density 2 becomes 32px, and passing SP here would scale it a second
            // time.
            tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleTextSize);
        }
    }


    private void initView() {
        // Inflated with a null root, so the layout root's own layout attributes are not applied.
        // The explicit MATCH_PARENT/WRAP_CONTENT params added below supply its size.
        titleBar = inflate(getContext(), R.layout.layout_avatar_title_bar, null);
        tvTitle = titleBar.findViewById(R.id.tv_title);
        ivAvatar = titleBar.findViewById(R.id.iv_avatar);
        titleBar.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (clickListener != null) {
                    clickListener.onClick(titleBar);
                }
                if (badgeView != null) {
                    // Saves the hidden state before detaching the badge, so the cached flag agrees
                    // with what the user now sees.
                    CacheTask.getInstance().cacheMeRedDotVisible(false);
                    removeBadge();
                }
            }
        });
        // Registration happens in the constructor, so each instance stays with the manager until
        // onDestory runs.
        initUserInfoChangeListener();

        LayoutParams p = new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT);
        addView(titleBar, p);
    }

    private void initUserInfoChangeListener() {
        UserDataCacheManager.getInstance().addUserDataObserver(this);
    }

    public void onDestory() {
        UserDataCacheManager.getInstance().removeUserDataObserver(this);
    }

    public void setTvTitleText(String titleText) {
        tvTitle.setText(titleText);
    }

    public String getTvTitleText() {
        return tvTitle.getText().toString();
    }

    public void setTvTitleTextSize(float size) {
        tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
    }

    public void setTvTitleTextColor(@ColorRes int color) {
        tvTitle.setTextColor(getResources().getColor(color));
    }

    public void setOnNavBarClickListener(OnClickListener listener) {
        clickListener = listener;
    }


    /**
     * 设置当前用户并加载自己的头像
     *
     * @param fromUserId
     */
    public void setUserInfo(String fromUserId) {
        // A null or empty id leaves both currentUser and the avatar unchanged.
        if (!TextUtils.isEmpty(fromUserId)) {
            currentUser = fromUserId;
            // The portrait comes from the cached own StaffInfo, not from fromUserId. If that cache
            // is null, nothing loads until a matching onUserUpdate arrives.
            StaffInfo userInfo = CacheTask.getInstance().getMyStaffInfo();
            if (userInfo != null) {
                GlideKitImageEngine.getInstance()
                        .loadCirclePortraitImage(
                                ivAvatar.getContext(), userInfo.getPortraitUrl(), ivAvatar);
            }
        }
    }

    public String getCurrentUserId() {
        return currentUser;
    }

    @Override
    public void onUserUpdate(@Nullable UserInfo info) {
        if (info != null && currentUser != null) {
            // Updates for any other user id are ignored, as are all updates while currentUser is
            // still null.
            if (TextUtils.equals(currentUser, info.getUserId())) {
                GlideKitImageEngine.getInstance()
                        .loadCirclePortraitImage(
                                ivAvatar.getContext(), info.getPortraitUri(), ivAvatar);
            }
        }
    }

    public void setBadgeShow() {
        if (ivAvatar == null) {
            return;
        }
        // The first call builds the badge and binds it to the avatar. Later calls reuse it and
        // rebind only when removeBadge has left it without a parent.
        if (badgeView == null) {
            Log.e(TAG, "badgeView == null");
            badgeView = new BadgeView(getContext());
            badgeView.bindTarget(ivAvatar)
                    .setBadgeNumber(-1)
                    .setBadgePadding(3f, true)
                    .setBadgeGravity(Gravity.END | Gravity.TOP )
                    .setGravityOffset(0, 0, true);
        } else {
            Log.e(TAG, "badgeView" );
            if (badgeView.getParent() == null) {
                badgeView.bindTarget(ivAvatar);
            }
            badgeView.setBadgeNumber(-1);
        }
    }

    public void removeBadge(){
        if (badgeView != null && ivAvatar != null) {
            badgeView.setBadgeNumber(-1);
            // Expects the bound badge to sit in the avatar's parent group. The indexOfChild check
            // makes a repeated call a no-op.
            ViewParent parent = ivAvatar.getParent();
            if ((parent instanceof ViewGroup)) {
                ViewGroup viewGroup = (ViewGroup) parent;
                if (viewGroup.indexOfChild(badgeView) >= 0) {
                    viewGroup.removeView(badgeView);
                }
            }
        }
    }

    public ImageView getIvAvatar() {
        return ivAvatar;
    }

    /**
     * The group, staff and member callbacks are empty, so only onUserUpdate changes this bar.
     */
    @Override
    public void onGroupUpdate(@Nullable Group info) {

    }

    @Override
    public void onStaffUpdate(@Nullable StaffInfo info) {

    }

    @Override
    public void onGroupInfoUpdate(@Nullable GroupInfo info) {

    }

    @Override
    public void onGroupMemberInfoUpdate(@Nullable GroupMemberInfo info) {

    }

    @Override
    public void onGroupUserInfoUpdate(@Nullable GroupUserInfo info) {

    }



}
