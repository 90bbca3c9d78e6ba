/*
 * Shows a customer header with a round avatar, name, category tag and description, inflated into
 * this FrameLayout from both constructors. setCustomerObject fills every field from a
 * WorkNoticeMessageCustomerInfo, while the single setters and setIvAvatarUrl or setIvAvatarBitmap
 * change one part at a time. A click anywhere on the inflated bar goes to the listener stored by
 * setOnNavBarClickListener, which is looked up at click time.
 */
package com.brivario.teamsui.kit;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.ColorRes;

import com.brivario.teamsui.R;

import io.rong.imkit.GlideKitImageEngine;
import io.rong.imkit.model.StaffInfo;
import io.rong.imkit.model.WorkNoticeMessageCustomerInfo;
import io.rong.imkit.rcelib.CacheTask;
import io.rong.imkit.rcelib.DefaultPortraitGenerate;

/**
 * 客户信息标题栏
 */
public class CustomerAvatarTitleBar extends FrameLayout {
    private static String TAG = "CustomerAvatarTitleBar";
    private ImageView ivAvatar;
    private TextView tvCustomerName,tvCustomerTag,tvCustomerDescription;
    private View titleBar;
    private View.OnClickListener clickListener;
    private String currentUser;

    public CustomerAvatarTitleBar(Context context) {
        super(context);
        initView();
    }

    public CustomerAvatarTitleBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    private void initView() {
        titleBar = inflate(getContext(), R.layout.layout_customer_avatar_title_bar, null);
        tvCustomerName = titleBar.findViewById(R.id.tv_customer_name);
        tvCustomerTag = titleBar.findViewById(R.id.tv_customer_tag);
        tvCustomerDescription = titleBar.findViewById(R.id.tv_customer_description);
        ivAvatar = titleBar.findViewById(R.id.iv_avatar);
        // The handler reads clickListener on each click, so the listener can be set or replaced
        // after construction; it always reports titleBar as the clicked view.
        titleBar.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (clickListener != null) {
                    clickListener.onClick(titleBar);
                }
            }
        });
        LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        addView(titleBar, layoutParams);
    }

    /**
     * 设置客户名称文字
     */
    public void setTvCustomerNameText(String text) {
        if (tvCustomerName != null) {
            tvCustomerName.setText(text);
        }
    }
    public void setTvCustomerTagText(String text) {
        if (tvCustomerTag != null) {
            tvCustomerTag.setText(text);
        }
    }
    public void setTvCustomerDescriptionText(String text) {
        if (tvCustomerDescription != null) {
            tvCustomerDescription.setText(text);
        }
    }
    /**
     * Returns the description's current text as a String, including text written by
     * setCustomerObject.
     */
    public String getTvCustomerDescriptionText() {
        return tvCustomerDescription.getText().toString();
    }
    /**
     * 设置客户描述文字大小
     */
    public void setTvCustomerDescriptionTextSize(float size) {
        tvCustomerDescription.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
    }

    /**
     * 设置客户描述文字颜色
     */
    public void setTvCustomerDescriptionTextColor(@ColorRes int colorId) {
        tvCustomerDescription.setTextColor(getResources().getColor(colorId));
    }


    public void setOnNavBarClickListener(View.OnClickListener navBarClickListener) {
        this.clickListener = navBarClickListener;
    }

    public void setIvAvatarUrl(String iconUrl) {
        // Null or empty URLs are ignored, so the avatar keeps its current image.
        if (ivAvatar != null && !TextUtils.isEmpty(iconUrl)) {
            GlideKitImageEngine.getInstance().loadCirclePortraitImage(ivAvatar.getContext(), iconUrl, ivAvatar);
        }
    }

    public void setIvAvatarBitmap(Bitmap bitmap) {
        if (ivAvatar != null && bitmap != null) {
            ivAvatar.setImageBitmap(bitmap);
        }
    }

    /**
     * The id is only stored for getCurrentUserId. The portrait comes from CacheTask's own staff
     * info, and nothing is loaded when the id is empty or no staff info is cached.
     */
    public void setUserInfo(String userId) {

        if (!TextUtils.isEmpty(userId)) {
            this.currentUser = userId;

            StaffInfo staffInfo = CacheTask.getInstance().getMyStaffInfo();

            if (staffInfo != null) {
                GlideKitImageEngine.getInstance().loadCirclePortraitImage(ivAvatar.getContext(), staffInfo.getPortraitUrl(), ivAvatar);
            }
        }
    }

    public void setCustomerObject(WorkNoticeMessageCustomerInfo customerInfo) {
        if (customerInfo != null) {
            setTvCustomerNameText(customerInfo.getNickName());
            setTvCustomerDescriptionText(customerInfo.getDescription());
            setTvCustomerTagText(customerInfo.getCategory());
            // A non-empty avatar URL is loaded directly. Otherwise a portrait is generated only
            // when nickname, getMdmCode and sex are all non-empty.
            if (!TextUtils.isEmpty(customerInfo.getAvatar())) {
                setIvAvatarUrl(customerInfo.getAvatar());
            } else {
                if (!TextUtils.isEmpty(customerInfo.getNickName()) && !TextUtils.isEmpty(customerInfo.getMdmCode()) && !TextUtils.isEmpty(customerInfo.getSex())) {
                    // The sex string goes through Integer.parseInt, so a non-numeric value throws
                    // NumberFormatException out of this method. When no bitmap results, the
                    // previous image stays.
                    Bitmap bitmap = DefaultPortraitGenerate.generateDefaultAvatarBitmap(customerInfo.getNickName(),customerInfo.getMdmCode(),Integer.parseInt(customerInfo.getSex()),1);
                    if (bitmap != null) {
                        ivAvatar.setImageBitmap(bitmap);
                    }
                }
            }
        }

    }

    public String getCurrentUserId() {
        return currentUser;
    }

    public ImageView getIvAvatar() {
        return ivAvatar;
    }
}
