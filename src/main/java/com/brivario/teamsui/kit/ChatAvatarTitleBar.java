/*
 * Builds the chat screen's header by inflating one layout into this FrameLayout and exposing
 * setters for its title, suffix, subtitle, avatar with pendant, personal status line, deleted mark
 * and right-hand buttons. initView runs from both constructors, so every view reference is set
 * before any public method can be called. Most click listeners are passed straight to the inner
 * views. The status text is the exception: its click goes through onStatusBarClickListener, which
 * is read at click time. updateRightOptions resets all right-hand buttons on each call. The typing
 * methods write into the same title view that setUserInfo and setTvTitleText use, so the last
 * caller wins.
 */
package com.brivario.teamsui.kit;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.ColorRes;
import androidx.constraintlayout.widget.Group;

import cn.rongcloud.common.util.GlideUtil;
import cn.rongcloud.widget.RadiusPendantView;

import com.brivario.teamslib.config.UniformAuth;
import com.brivario.teamsui.R;

import io.rong.imkit.feature.emoticon.AndroidTextEmotionController;
import io.rong.imkit.model.PersonalStatusModel;

import java.util.Arrays;
import java.util.List;

/**
 * 聊天页面标题栏
 */
public class ChatAvatarTitleBar extends FrameLayout {

    /**
     * Right-hand controls that updateRightOptions can switch on; any value not passed in a given
     * call ends up hidden.
     */
    public enum RightOption {
        MORE, RTC, CANCEL, SIGN_UNREAD, MAX_WINDOW
    }

    private static String TAG = "MainAvatarTitleBar";
    private View titleBar;
    private TextView tvTitle;
    private TextView tvTitleSuffix;
    private RadiusPendantView ivAvatar;
    private TextView tvDesc;
    private ImageButton ibtnBack, ibtnMore, ibtnRtc, ibtnSignUnread, ibtnMaxWindowSize;
    private Group groupUserStatus;
    private ImageView ivUserStatus;
    private TextView tvUserStatus;
    private View viewDeleteSign;
    private TextView tvActionbarCancel;
    /**
     * Read only when the status text is clicked, not when updateUserStatus wires the click, so it
     * may be set before or after that call; null makes the click do nothing.
     */
    private View.OnClickListener onStatusBarClickListener;

    public ChatAvatarTitleBar(Context context) {
        super(context);
        initView();
    }

    public ChatAvatarTitleBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    private void initView() {
        // Inflated with no parent, so the layout's own root params are dropped and the
        // MATCH_PARENT width and WRAP_CONTENT height given to addView below decide the bar's size.
        titleBar = inflate(getContext(), R.layout.layout_chat_avatar_title_bar, null);
        tvTitle = titleBar.findViewById(R.id.tv_title);
        tvTitleSuffix = titleBar.findViewById(R.id.tv_title_suffix);
        ivAvatar = titleBar.findViewById(R.id.iv_avatar);
        tvDesc = titleBar.findViewById(R.id.tv_desc);
        ivUserStatus = titleBar.findViewById(R.id.iv_user_status);
        tvUserStatus = titleBar.findViewById(R.id.tv_user_status);
        viewDeleteSign = titleBar.findViewById(R.id.view_delete_sign);
        tvActionbarCancel = titleBar.findViewById(R.id.tv_actionbar_cancel);
        ibtnBack = titleBar.findViewById(R.id.ibtn_back);
        ibtnMore = titleBar.findViewById(R.id.ibtn_more);
        ibtnRtc = titleBar.findViewById(R.id.ibtn_rtc);
        ibtnSignUnread = titleBar.findViewById(R.id.ibtn_sign_unread);
        ibtnMaxWindowSize = titleBar.findViewById(R.id.ibtn_max_window_size);
        groupUserStatus = titleBar.findViewById(R.id.group_user_status);
        LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        addView(titleBar, layoutParams);
    }

    /**
     * 设置标题栏头像点击事件
     */
    public void setAvatarClickListener(View.OnClickListener listener) {
        ivAvatar.setOnClickListener(listener);
    }

    /**
     * 设置标题栏中间点击事件
     */
    public void setTitleClickListener(View.OnClickListener listener) {
        tvTitle.setOnClickListener(listener);
    }

    /**
     * 设置标题栏右侧点击事件
     */
    public void setOptionRtcClickListener(View.OnClickListener listener) {
        ibtnRtc.setOnClickListener(listener);
    }
    public void setOptionMoreClickListener(View.OnClickListener listener) {
        ibtnMore.setOnClickListener(listener);
    }
    public void setOptionSignUnreadClickListener(View.OnClickListener listener) {
        ibtnSignUnread.setOnClickListener(listener);
    }
    public void setOptionMaxWindowSizeClickListener(View.OnClickListener listener) {
        ibtnMaxWindowSize.setOnClickListener(listener);
    }
    /**
     * The Cancel option is a text view rather than an image button, and it is shown only when
     * updateRightOptions includes CANCEL.
     */
    public void setOptionCancelClickListener(View.OnClickListener listener) {
        tvActionbarCancel.setOnClickListener(listener);
    }
    /**
     * 设置标题栏左侧点击事件
     */
    public void setOptionBackClickListener(View.OnClickListener listener) {
        ibtnBack.setOnClickListener(listener);
    }

    /**
     * 设置子title文字
     */
    public void setTvDescText(String descText) {
        // Null or empty text hides the subtitle as GONE, so it takes no space; any non-empty text
        // sets it and shows it again.
        if (!TextUtils.isEmpty(descText)) {
            tvDesc.setText(descText);
            tvDesc.setVisibility(VISIBLE);
        } else {
            tvDesc.setVisibility(GONE);
        }
    }

    /**
     * 设置标题栏中间文字
     */
    public void setTvTitleText(String text) {
        tvTitle.setText(text);
    }

    public void setTvTitleTextSuffix(String text) {
        // Only the text changes here; setUserInfo also writes this suffix, so a later setUserInfo
        // call replaces it.
        tvTitleSuffix.setText(text);
    }
    /**
     * 设置标题栏中间文字
     */
    public void setTvTitleText(int resId) {
        tvTitle.setText(resId);
    }

    /**
     * 设置标题栏中间文字大小
     */
    public void setTvTitleTextSize(float size) {
        // The size is taken in sp, so passing 17 gives the same scaled size as 17sp in a layout
        // file.
        tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
    }

    /**
     * 设置标题栏中间文字颜色
     */
    public void setTvTitleTextColor(@ColorRes int colorId) {
        // Expects a color resource id, which is resolved through this view's resources, not an
        // already resolved ARGB value.
        tvTitle.setTextColor(getResources().getColor(colorId));
    }


    /**
     * 加载用户信息
     */
    public void setUserInfo(String nickName,String corpName, Uri iconUri) {
        // Name and suffix are always replaced, even with null. The portrait is replaced only when
        // iconUri is non-null, so a null uri keeps the portrait shown before.
        tvTitle.setText(nickName);
        tvTitleSuffix.setText(corpName);
        if (iconUri != null && ivAvatar.getContext() != null) {
            Log.e(TAG, "setUserInfo:: "+iconUri );
            ivAvatar.setUserPortraitUri(iconUri);
        }
    }

    /**
     * 加载挂件信息
     */
    public void setUserPendant(String pendantUrl) {
        if (ivAvatar.getContext() != null) {
            // An empty or null URL hides the pendant layer, so no earlier pendant stays on top of
            // the portrait.
            if (!TextUtils.isEmpty(pendantUrl)) {
                ivAvatar.setUserPortraitPendantUrl(pendantUrl);
            } else {
                ivAvatar.setUserPortraitPendantVisible(GONE);
            }
        }
    }

    /**
     * 设置用户状态
     */
    public void updateUserStatus(PersonalStatusModel personalStatusModel) {
        // id 1 is the default status, which shows nothing
        if (personalStatusModel.getId() == 1) {
            groupUserStatus.setVisibility(GONE);
        } else {
            // Inner statuses carry an icon URL loaded directly; other statuses carry an emoji code
            // that is first mapped to a drawable resource.
            if (personalStatusModel.isInnerStatus()) {
                GlideUtil.getInstance().loadImage(getContext(), personalStatusModel.getIconUrl(), ivUserStatus);
            } else {
                AndroidTextEmotionController.EmojiInfo emojiInfo = AndroidTextEmotionController.getEmojiByCode(personalStatusModel.getIconText());
                // Stays 0 when getEmojiByCode finds no match, and that 0 is still handed to the
                // image loader.
                int emojiResId = 0;
                if (emojiInfo != null) {
                    emojiResId = emojiInfo.resId;
                }
                GlideUtil.getInstance().loadImage(getContext(), emojiResId, ivUserStatus);
            }
            String userStatusTitle = personalStatusModel.getTitle();
            // Even after an icon was loaded, an empty title hides the whole status group.
            if (TextUtils.isEmpty(userStatusTitle)) {
                groupUserStatus.setVisibility(GONE);
            } else {
                groupUserStatus.setVisibility(VISIBLE);
                tvUserStatus.setText(userStatusTitle);
            }
        }
        // Runs on every call, including the id-1 case, and replaces the previous click handler
        // with one that forwards to onStatusBarClickListener.
        tvUserStatus.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onStatusBarClickListener != null) {
                    onStatusBarClickListener.onClick(v);
                }
            }
        });
    }

    /**
     * 设置删除状态显示
     */
    public void updateDeleteUserStatus(boolean isDeleted) {
        if (isDeleted) {
            viewDeleteSign.setVisibility(VISIBLE);
        } else {
            viewDeleteSign.setVisibility(GONE);
        }
    }

    public void updateUserInputTyping(int inputTypingResId) {
        // Typing text overwrites the title itself, so the caller must restore the name through
        // setTvTitleText or setUserInfo when typing ends.
        tvTitle.setText(inputTypingResId);
    }

    public void updateUserInputTyping(String inputTypingValue) {
        tvTitle.setText(inputTypingValue);
    }

    /**
     * 更新用户状态信息
     */
    public void updateUserLoginStatus(String userStatusDesc) {
        // Login-status text shares the subtitle view with setTvDescText, so the two overwrite each
        // other, and empty text hides the subtitle.
        setTvDescText(userStatusDesc);
    }

    /**
     * 配置右侧按钮显示隐藏
     */
    public void updateRightOptions(RightOption... options) {
        // All five controls are hidden first, which makes each call a full replacement: an empty
        // call hides everything, and repeated values have no extra effect.
        ibtnRtc.setVisibility(GONE);
        ibtnMore.setVisibility(GONE);
        tvActionbarCancel.setVisibility(GONE);
        ibtnSignUnread.setVisibility(GONE);
        ibtnMaxWindowSize.setVisibility(GONE);
        if (options.length > 0) {
            List<RightOption> rightOptions = Arrays.asList(options);
            if (rightOptions.contains(RightOption.MORE)) {
                ibtnMore.setVisibility(VISIBLE);
            }
            // RTC needs both the option and the "calendar:meeting" permission; for example,
            // updateRightOptions(MORE, RTC) without that permission shows only the More button.
            if (UniformAuth.getInstance().hasPermission("calendar:meeting") && rightOptions.contains(RightOption.RTC)) {
                ibtnRtc.setVisibility(VISIBLE);
            }
            if (rightOptions.contains(RightOption.CANCEL)) {
                tvActionbarCancel.setVisibility(VISIBLE);
            }
            if (rightOptions.contains(RightOption.SIGN_UNREAD)) {
                ibtnSignUnread.setVisibility(VISIBLE);
            }
            if (rightOptions.contains(RightOption.MAX_WINDOW)) {
                ibtnMaxWindowSize.setVisibility(VISIBLE);
            }
        }
    }

    public TextView getTvUserStatus() {
        return tvUserStatus;
    }

    public void setOnStatusBarClickListener(OnClickListener onStatusBarClickListener) {
        this.onStatusBarClickListener = onStatusBarClickListener;
    }

    public ImageButton getIbtnBack() {
        return ibtnBack;
    }

    public ImageButton getIbtnSignUnread() {
        return ibtnSignUnread;
    }

    public ImageButton getIbtnMaxWindowSize() {
        return ibtnMaxWindowSize;
    }

    /**
     * These helpers toggle and read the selected state of any view, such as the buttons returned
     * by the getters above; a null view is ignored on write and reads as false.
     */
    public void setSelected(View view, boolean selected) {
        if (view != null) {
            view.setSelected(selected);
        }
    }
    public boolean isSelected(View view) {
        if (view != null) {
            return view.isSelected();
        }
        return false;
    }
}
