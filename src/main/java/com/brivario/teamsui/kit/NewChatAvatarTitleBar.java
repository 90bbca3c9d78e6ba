/*
 * Chat-screen title bar that inflates one layout and exposes its title, suffix, status icon and
 * text, deleted-user marker and four icon buttons (back, RTC, more, cancel). Callers attach a
 * listener to each button separately. updateRightOptions decides which right-side buttons are
 * visible and adjusts the title container's margins, shows the RTC button only when UniformAuth
 * grants "calendar:meeting", and defers a centering calculation to after layout. updateUserStatus
 * picks the status icon from either a URL or an emoji code and shows the status title text.
 */
package com.brivario.teamsui.kit;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.ColorRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import cn.rongcloud.ScreenUtil;
import cn.rongcloud.common.IconBackgroundView;
import cn.rongcloud.common.util.GlideUtil;

import com.brivario.teamslib.config.UniformAuth;
import com.brivario.teamsui.R;

import io.rong.imkit.feature.emoticon.AndroidTextEmotionController;
import io.rong.imkit.model.PersonalStatusModel;

import java.util.Arrays;
import java.util.List;

public class NewChatAvatarTitleBar extends FrameLayout {

    private static String TAG = "NewChatAvatarTitleBar";
    private View titleBar;
    private TextView tvTitle;
    private TextView tvDesc;
    private TextView tvTitleSuffix;

    private ImageView ivUserStatus;
    private TextView tvUserStatus;

    private View viewDeleteSign;

    private IconBackgroundView ibtnRtc;
    private IconBackgroundView ibtnMore;
    private IconBackgroundView ibtActionbarCancel;
    private LinearLayout llBtnMoreRtc;
    private LinearLayout llTitleContainer;
    private IconBackgroundView ibtnBack;
    /**
     * Read when a click happens, so it can be set before or after updateUserStatus attaches the
     * click handler.
     */
    private OnClickListener onStatusBarClickListener;

    public NewChatAvatarTitleBar(@NonNull Context context) {
        super(context);
        initView();
    }

    public NewChatAvatarTitleBar(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    private void initView() {
        // Inflated with a null root, so the explicit MATCH_PARENT/WRAP_CONTENT params added below
        // give the bar its size.
        titleBar = inflate(getContext(), R.layout.layout_new_chat_avatar_title_bar, null);
        llTitleContainer = titleBar.findViewById(R.id.ll_title_container);
        tvTitle = titleBar.findViewById(R.id.tv_title);
        tvTitleSuffix = titleBar.findViewById(R.id.tv_title_suffix);
        tvDesc = titleBar.findViewById(R.id.tv_desc);

        ivUserStatus = titleBar.findViewById(R.id.iv_user_status);
        tvUserStatus = titleBar.findViewById(R.id.tv_user_status);

        viewDeleteSign = titleBar.findViewById(R.id.view_delete_sign);

        llBtnMoreRtc = titleBar.findViewById(R.id.ll_btn_more_rtc);
        ibtActionbarCancel = titleBar.findViewById(R.id.ibtn_actionbar_cancel);
        ibtnBack = titleBar.findViewById(R.id.ibtn_back);
        ibtnMore = titleBar.findViewById(R.id.ibtn_more);
        ibtnRtc = titleBar.findViewById(R.id.ibtn_rtc);

        LayoutParams p = new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT);
        addView(titleBar, p);
    }

    public void setTitleClickListener(OnClickListener listener){
        tvTitle.setOnClickListener(listener);
    }

    public void setOptionRtcClickListener(OnClickListener listener){
        ibtnRtc.setOnClickListener(listener);
    }

    public void setOptionMoreClickListener(OnClickListener listener){
        ibtnMore.setOnClickListener(listener);
    }

    public void setOptionCancelClickListener(OnClickListener listener){
        ibtActionbarCancel.setOnClickListener(listener);
    }

    public void setOptionBackClickListener(OnClickListener listener){
        ibtnBack.setOnClickListener(listener);
    }

    public void setTvDescText(String descText) {
        // 描述文本不显示，始终隐藏
        tvDesc.setVisibility(View.GONE);
    }



    public void setTvTitleText(String titleText) {
        tvTitle.setText(titleText);
    }

    public void setTvTitleTextSuffix(String titleText) {
        Log.d(TAG, "setUserInfo2222:  suffix:" + titleText);
        tvTitleSuffix.setText(titleText);
    }

    public void setTvTitleText(int titleText) {
        tvTitle.setText(titleText);
    }

    public void setTvTitleTextSize(float size) {
        tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
    }

    public void setTvTitleTextColor(@ColorRes int color) {
        tvTitle.setTextColor(getResources().getColor(color));
    }

    /**
     * Sets the title and the suffix together, replacing both texts even when one is empty.
     */
    public void setUserInfo(String title, String titleSuffix, Uri uri) {
        Log.d(TAG, "setUserInfo: name:"+title+"  suffix:"+titleSuffix);
        tvTitle.setText(title);
        tvTitleSuffix.setText(titleSuffix);
    }

    public void setTitleBackgroundEmpty() {
        if (null != llTitleContainer) {
            llTitleContainer.setBackground(null);
        }
    }

    public void setTitleBackground(Drawable background) {
        if (null != llTitleContainer) {
            llTitleContainer.setBackground(background);
        }
    }

    public void setTitleBackgroundElevation(float elevation) {
        if (null != llTitleContainer) {
            llTitleContainer.setElevation(elevation);
        }
    }

    public void updateUserStatus(PersonalStatusModel statusModel) {
        // For a model whose id is 1, only the status text is hidden. The icon keeps whatever
        // visibility an earlier call gave it.
        if (statusModel.getId() != 1) {
            // When true, the icon is loaded from getIconUrl. When false, getIconText is looked up
            // as an emoji code and its drawable resource is loaded.
            boolean show = statusModel.isInnerStatus();

            // Hidden first, so the icon reappears only when an icon source actually resolves.
            ivUserStatus.setVisibility(View.GONE);
            if(show) {
                if(!TextUtils.isEmpty(statusModel.getIconUrl())) {
                    ivUserStatus.setVisibility(View.VISIBLE);
                    GlideUtil.getInstance().loadImage(getContext(), statusModel.getIconUrl(), ivUserStatus);
                }
            } else {
                AndroidTextEmotionController.EmojiInfo emojiInfo = AndroidTextEmotionController.getEmojiByCode(statusModel.getIconText());
                // An unknown emoji code gives 0, which leaves the icon hidden.
                int resId = emojiInfo != null ? emojiInfo.resId : 0;
                if(resId > 0) {
                    ivUserStatus.setVisibility(View.VISIBLE);
                    GlideUtil.getInstance().loadImage(getContext(), resId, ivUserStatus);
                }
            }

            String content = statusModel.getTitle();
            if(TextUtils.isEmpty(content)) {
                tvUserStatus.setVisibility(View.GONE);
            } else {
                tvUserStatus.setVisibility(View.VISIBLE);
                tvUserStatus.setText(content);
            }
        } else {
            tvUserStatus.setVisibility(View.GONE);
        }
        // Replaced on every call. It forwards to whatever onStatusBarClickListener holds at the
        // moment of the click.
        tvUserStatus.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(onStatusBarClickListener != null)  onStatusBarClickListener.onClick(v);
            }
        });
    }

    public void updateDeleteUserStatus(boolean deleted) {
        if (deleted) {
            viewDeleteSign.setVisibility(View.VISIBLE);
        } else {
            viewDeleteSign.setVisibility(View.GONE);
        }
    }

    public void updateUserInputTyping(int strId) {
        tvTitle.setText(strId);
    }

    public void updateUserInputTyping(String str) {
        tvTitle.setText(str);
    }

    /**
     * Goes through setTvDescText, so the desc line stays hidden whatever str holds.
     */
    public void updateUserLoginStatus(String str) {
        setTvDescText(str);
    }

    public void updateRightOptions(RightOption... options) {
        // Every call starts with all buttons hidden, so the arguments must list the full set to
        // show. Margins set below are never reset by a later call, so they carry over from earlier
        // calls.
        ibtnRtc.setVisibility(View.GONE);
        ibtnMore.setVisibility(View.GONE);
        ibtActionbarCancel.setVisibility(View.GONE);
        llBtnMoreRtc.setVisibility(View.GONE);
        if (options.length > 0) {
            llBtnMoreRtc.setVisibility(View.VISIBLE);
            List<RightOption> optionList = Arrays.asList(options);
            if (optionList.contains(RightOption.MORE)) {
                ibtnMore.setVisibility(View.VISIBLE);
            }
            // RTC needs both the argument and the permission. Without the permission it stays
            // hidden even when requested.
            if (UniformAuth.getInstance().hasPermission("calendar:meeting") && optionList.contains(RightOption.RTC)) {
                ibtnRtc.setVisibility(View.VISIBLE);
            }
            if (optionList.contains(RightOption.CANCEL)) {
                ibtActionbarCancel.setVisibility(View.VISIBLE);
            }
            // The count includes options that have no button here. For example, (MORE,
            // SIGN_UNREAD) has length 2, so it gets the white background and a scheduled
            // centering, but the centering changes nothing because RTC is hidden.
            if (options.length > 1) {
                llBtnMoreRtc.setBackgroundResource(R.drawable.bg_shape_white_58);
                applyTitleCenterMargin();
            } else {
                if (ibtActionbarCancel.getVisibility() == View.VISIBLE) {
                    // The cast requires llTitleContainer to be a direct child of a
                    // ConstraintLayout. Any other parent type throws ClassCastException.
                    ViewGroup.MarginLayoutParams p = (ConstraintLayout.LayoutParams) llTitleContainer.getLayoutParams();
                    p.leftMargin = ScreenUtil.dip2px(getContext(), 18.0f);
                    llTitleContainer.setLayoutParams(p);
                }
                llBtnMoreRtc.setBackground(null);
            }
        } else {
            // With no options, 48dp of right margin keeps the title clear of the right edge area.
            ViewGroup.MarginLayoutParams p = (ConstraintLayout.LayoutParams) llTitleContainer.getLayoutParams();
            p.rightMargin = ScreenUtil.dip2px(getContext(), 48.0f);
            llTitleContainer.setLayoutParams(p);
        }
    }

    // 标题居中，需计算左右距离
    private void applyTitleCenterMargin() {
        // Posted so that view positions and widths are measured before they are read. Read
        // synchronously, they could be 0 on the first pass.
        llTitleContainer.post(() -> {
            if (ibtnMore.getVisibility() == View.VISIBLE && ibtnRtc.getVisibility() == View.VISIBLE) {
                int defaultMargin = ScreenUtil.dip2px(getContext(), 12.0f);
                int backRight = ibtnBack.getRight();
                // Width taken up by the right button group, measured from its left edge to the
                // bar's right edge. For example, a 1080px bar with the group's left edge at 880
                // gives 200. With the back button's right edge at 120 and 12dp at density 3 equal
                // to 36px, the start margin becomes (200-120)/2+36 = 76px.
                int rightLeft = titleBar.getWidth() - llBtnMoreRtc.getLeft();

                ViewGroup.MarginLayoutParams p = (ConstraintLayout.LayoutParams) llTitleContainer.getLayoutParams();
                p.setMarginStart((rightLeft-backRight)/2 + defaultMargin);
                p.setMarginEnd(defaultMargin);
                llTitleContainer.setLayoutParams(p);
            }
        });
    }

    private void resetTitleMargin() {
        int defaultMargin = ScreenUtil.dip2px(getContext(), 12.0f);
        ViewGroup.MarginLayoutParams p = (ConstraintLayout.LayoutParams) llTitleContainer.getLayoutParams();
        p.setMarginStart(defaultMargin);
        p.setMarginEnd(defaultMargin);
        llTitleContainer.setLayoutParams(p);
    }

    public TextView getTvUserStatus() {
        return tvUserStatus;
    }

    public void setOnStatusBarClickListener(OnClickListener listener) {
        onStatusBarClickListener = listener;
    }

    public IconBackgroundView getIbtnBack() {
        return ibtnBack;
    }

    /**
     * Unlike View.setSelected(boolean), this overload acts on the view passed in. A null view is
     * ignored.
     */
    public void setSelected(View view, boolean selected) {
        if (view != null) {
            view.setSelected(selected);
        }
    }

    /**
     * Returns false for a null view instead of throwing.
     */
    public boolean isSelected(View view) {
        if (view != null) {
            return view.isSelected();
        }
        return false;
    }

    /**
     * Only MORE, RTC and CANCEL map to buttons in updateRightOptions. SIGN_UNREAD and MAX_WINDOW
     * only add to the option count that chooses between the background and margin branches.
     */
    public enum RightOption {
        MORE,   //更多选项
        RTC,    //会议功能
        CANCEL, //取消
        SIGN_UNREAD,
        MAX_WINDOW
    }

}
