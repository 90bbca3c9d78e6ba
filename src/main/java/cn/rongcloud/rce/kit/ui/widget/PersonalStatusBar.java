/*
 * Shows the user's current personal status as an icon and a title, and is updated through
 * onPersonalStatusChanged. A tap goes to the caller's listener if one is set; otherwise it opens
 * PersonalStatusSelectActivity with the last model. Both cases log a radar click event. The
 * remaining setters let the host restyle the title, background and arrow. personalStatusId and
 * personalStatusTitle are stored values read and written only through their accessors. They are
 * separate from what the bar displays.
 */
package cn.rongcloud.rce.kit.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cn.rongcloud.common.util.GlideUtil;
import cn.rongcloud.common.util.log.SLog;
import cn.rongcloud.radar.RadarUtils;
import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.ui.me.status.PersonalStatusSelectActivity;
import cn.rongcloud.widget.NoDoubleClickListener;

import io.rong.imkit.feature.emoticon.AndroidTextEmotionController;
import io.rong.imkit.model.PersonalStatusModel;
import io.rong.imkit.rcelib.CacheTask;

/**
 * 个人状态栏
 */
public class PersonalStatusBar extends FrameLayout {

    private static String TAG = PersonalStatusBar.class.getSimpleName();
    private View personalStatusBar;
    private ImageView ivStatusIcon;
    private TextView tvStatusTitle;
    private View ivStatusArrow;
    /**
     * These defaults change only through their setters. onPersonalStatusChanged does not update
     * them.
     */
    private String personalStatusId = "00000000";
    private String personalStatusTitle = "无状态";
    /**
     * Stays null until the first onPersonalStatusChanged, so a tap before then passes null to the
     * select activity.
     */
    private PersonalStatusModel selectedModel;
    /**
     * When set, this replaces the default navigation to the select activity.
     */
    private View.OnClickListener clickListener;
    private LinearLayout llyStatusbar;

    public PersonalStatusBar(@NonNull Context context) {
        super(context);
        initView();
    }

    public PersonalStatusBar(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    private void initView() {
        personalStatusBar = inflate(getContext(), R.layout.layout_main_personal_status, null);
        llyStatusbar = personalStatusBar.findViewById(R.id.lly_statusbar);
        ivStatusIcon = personalStatusBar.findViewById(R.id.iv_status_icon);
        tvStatusTitle = personalStatusBar.findViewById(R.id.tv_status_title);
        ivStatusArrow = personalStatusBar.findViewById(R.id.iv_status_arrow);

        personalStatusBar.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                // The account is read before dispatch, so the radar event below is logged on both
                // branches.
                String account = CacheTask.getInstance().getMyUserAccount();

                if (clickListener != null) {
                    // The listener receives the inflated inner view, not this FrameLayout.
                    clickListener.onClick(personalStatusBar);
                } else {
                    PersonalStatusSelectActivity.startActivity(getContext(), selectedModel);
                }

                RadarUtils.getInstance().onEventVersion2("click_mine_item", account, "personalStatus");
            }
        });

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        addView(personalStatusBar, params);
    }

    /**
     * Also makes the whole bar visible. A model with id 1 shows the "添加状态" prompt instead of its
     * own title. Inner statuses load their icon from a URL. Other statuses look up the emoji for
     * iconText, and an unknown code falls back to the default drawable.
     */
    public void onPersonalStatusChanged(PersonalStatusModel personalStatusModel) {
        selectedModel = personalStatusModel;
        setVisibility(VISIBLE);
        SLog.i("Teams-Log", TAG, "onPersonalStatusChanged:" + personalStatusModel.getTitle());
        if (personalStatusModel.getId() == 1) {
            setTvStatusTitle("添加状态");
        } else {
            setTvStatusTitle(personalStatusModel.getTitle());
        }

        if (personalStatusModel.isInnerStatus()) {
            setIvStatusIcon(personalStatusModel.getIconUrl());
        } else {
            AndroidTextEmotionController.EmojiInfo emojiInfo = AndroidTextEmotionController.getEmojiByCode(personalStatusModel.getIconText());
            setIvStatusIcon(emojiInfo != null ? emojiInfo.resId : R.drawable.rce_ic_personal_status_default);
        }
    }

    public String getPersonalStatusTitle() {
        return personalStatusTitle;
    }

    public void setPersonalStatusTitle(String personalStatusTitle) {
        this.personalStatusTitle = personalStatusTitle;
    }

    public String getPersonalStatusId() {
        return personalStatusId;
    }

    public void setPersonalStatusId(String personalStatusId) {
        this.personalStatusId = personalStatusId;
    }

    /**
     * Loads a drawable resource into the icon through GlideUtil. The String overload loads from a
     * URI instead.
     */
    public void setIvStatusIcon(int resId) {
        GlideUtil.getInstance().loadImage(getContext(), resId, ivStatusIcon);
    }

    public void setIvStatusIcon(String uri) {
        GlideUtil.getInstance().loadImage(getContext(), uri, ivStatusIcon);
    }

    public void setTvStatusTitle(int resId) {
        tvStatusTitle.setText(resId);
    }

    public void setTvStatusTitle(String statusTitle) {
        tvStatusTitle.setText(statusTitle);
    }

    /**
     * Applies to the inner LinearLayout, not to this FrameLayout.
     */
    public void setBackgroudColor(int resId) {
        llyStatusbar.setBackgroundResource(resId);
    }

    /**
     * The size is read as sp.
     */
    public void setTvStatusTitleTextSize(float size){
        tvStatusTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
    }

    /**
     * Expects a color resource id, which is resolved here to a color value.
     */
    public void setTvStatusTitleTextColor(int id) {
        tvStatusTitle.setTextColor(getResources().getColor(id));
    }

    public void setMaxEms(int maxEms) {
        tvStatusTitle.setMaxEms(maxEms);
    }

    /**
     * Takes a View visibility constant such as VISIBLE or GONE.
     */
    public void setArrowVisible(int visible) {
        ivStatusArrow.setVisibility(visible);
    }

    public void setOnStatusBarClickListener(View.OnClickListener listener) {
        clickListener = listener;
    }
}
