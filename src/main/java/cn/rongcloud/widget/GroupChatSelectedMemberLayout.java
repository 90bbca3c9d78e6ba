/*
 * Shows the currently chosen contacts, groups or members as a single row of circular avatars.
 * addAvatar accepts four model types, reads an id from each, skips ids it already holds, loads a
 * portrait and adds an image view tagged with that id. removeAvatar finds the view again by its
 * tag. recentContactModelList (the ids) and avatarViews (the views) must stay in step with the
 * children. onMeasure sums the child widths plus gaps, and onLayout places the children left to
 * right, centred vertically.
 */
package cn.rongcloud.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import cn.rongcloud.ScreenUtil;
import cn.rongcloud.contact.R;
import cn.rongcloud.select.model.RecentContactModel;

import io.rong.imkit.config.RongConfigCenter;
import io.rong.imkit.model.GroupInfo;
import io.rong.imkit.model.GroupMemberInfo;
import io.rong.imkit.model.SearchGroupInfo;
import io.rong.imkit.model.SearchStaffInfo;
import io.rong.imkit.model.StaffInfo;
import io.rong.imkit.rcelib.FeatureConfigManager;
import io.rong.imkit.userinfo.cache.UserDataCacheManager;
import io.rong.imkit.utils.RongUtils;
import io.rong.imlib.model.Conversation;

import java.util.ArrayList;
import java.util.List;

/**
 * 讨论组或者群聊选人中选人操作界面的自定义容器，主要用于显示当前选择的成员
 */
public class GroupChatSelectedMemberLayout extends ViewGroup {

    /**
     * Upper bound that a larger configured member maximum is clamped to.
     */
    private static final int CONTAINER_CAPACITY = 9999;
    /**
     * Fallback gap passed to getDimension, so it counts as raw pixels, not dp.
     */
    private static final int SPACE_HORIZONTAL = 10;
    /**
     * Avatar views in display order; measurement and layout walk this list, not the ViewGroup's
     * children.
     */
    private List<ImageView> avatarViews;
    /**
     * Ids of the selected entries, used to skip duplicates; returned to callers as the live list.
     */
    private List<String> recentContactModelList;
    /**
     * 当前成员上限
     */
    private int curMemberCount;
    private int horizontalSpace;
    private int imageWidth;
    /**
     * Size given to each avatar's LayoutParams; defaults to 38dp when the attribute is absent.
     */
    private int childImageHeight;
    private int childImageWidth;
    private Context mContext;

    public GroupChatSelectedMemberLayout(Context context) {
        this(context, null);
    }

    public GroupChatSelectedMemberLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GroupChatSelectedMemberLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs, defStyleAttr);
    }

    private void init(Context context, AttributeSet attrs, int defStyleAttr) {
        mContext = context;
        avatarViews = new ArrayList<>();
        recentContactModelList = new ArrayList<>();

        imageWidth = ScreenUtil.dip2px(context, 38);
        TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.rce_contact_select_chat_member_container);
        // attrs may be null when the view is built in code; every lookup then falls back to its
        // default.
        curMemberCount = typedArray.getInteger(R.styleable.rce_contact_select_chat_member_container_member_max, CONTAINER_CAPACITY);
        horizontalSpace = (int) typedArray.getDimension(R.styleable.rce_contact_select_chat_member_container_horizontal_space, SPACE_HORIZONTAL);
        childImageHeight = (int) typedArray.getDimension(R.styleable.rce_contact_select_chat_member_container_child_image_height, imageWidth);
        childImageWidth = (int) typedArray.getDimension(R.styleable.rce_contact_select_chat_member_container_child_image_width, imageWidth);

        if (curMemberCount > CONTAINER_CAPACITY) {
            curMemberCount = CONTAINER_CAPACITY;
        }

        // The TypedArray must be recycled once all values are read.
        typedArray.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = 0;
        int height = 0;
        // measureChild uses each avatar's fixed LayoutParams, so each child normally measures to
        // childImageWidth by childImageHeight.
        for (ImageView imageView : avatarViews) {
            measureChild(imageView, widthMeasureSpec, heightMeasureSpec);
            width += imageView.getMeasuredWidth();
            height = Math.max(height, imageView.getMeasuredHeight());
        }


        final int count = avatarViews.size();
        if (count > 1) {
            // For example, 3 avatars 114px wide with a 10px gap need 342 + 2*10 = 362px before
            // padding; resolveSize then limits this to what the parent allows.
            width += (count - 1) * horizontalSpace;
        }
        // Account for padding too
        width += getPaddingLeft() + getPaddingRight();
        // Check against our minimum width
        width = resolveSize(width, widthMeasureSpec);

        // Account for padding too
        height += getPaddingTop() + getPaddingBottom();
        // Check against our minimum height
        height = resolveSize(height, heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int offset = getPaddingLeft();
        int paddingTop = getPaddingTop();
        int right = getHeight();
        int bottom = getPaddingBottom();
        // Height left for children after vertical padding, used to centre each one.
        int warpHeight = getHeight() - getPaddingTop() - getPaddingBottom();

        for (int i = 0, size = avatarViews.size(); i < size; i++) {
            View view = avatarViews.get(i);
            int measureHeight = view.getMeasuredHeight();
            int measureWidth = view.getMeasuredWidth();
            // For example, 150px of room and a 114px child leave 36px, so the child starts 18px
            // below the top padding; a child taller than the room starts right at the padding.
            int restMarginVertical = Math.max(0, warpHeight - measureHeight);
            int paddingV = restMarginVertical / 2;
            int top = paddingTop + paddingV;
            view.layout(offset, top, offset + measureWidth, top + measureHeight);
            // Each avatar starts after the previous one's width plus the gap, matching the width
            // summed in onMeasure.
            offset += measureWidth + horizontalSpace;//水平方向增加每个的宽度以及两个元素之间的间隔
        }

    }

    /**
     * Accepts RecentContactModel, SearchStaffInfo, SearchGroupInfo or GroupMemberInfo. Any other
     * type, a null model, or an id that is already selected returns without changing anything.
     */
    public void addAvatar(Object contactModel) {
        if (contactModel == null) {
            return;
        }
        RadiusImageView imageView = new RadiusImageView(getContext());
        imageView.setCircle(true);
        String id;
        if (contactModel instanceof RecentContactModel) {
            RecentContactModel recentContactModel = ((RecentContactModel) contactModel);
            id = recentContactModel.getId();
            // The id is checked before anything is added, so selecting the same entry twice shows
            // one avatar.
            if (recentContactModelList.contains(id)) {
                return;
            }
            // The id is recorded before the portrait is loaded, so it counts as selected even if
            // no image can be found.
            recentContactModelList.add(id);
            addRecentContact(imageView, recentContactModel);
        } else if (contactModel instanceof SearchStaffInfo) {
            SearchStaffInfo searchStaffInfo = (SearchStaffInfo) contactModel;
            id = searchStaffInfo.getId();
            if (recentContactModelList.contains(id)) {
                return;
            }
            recentContactModelList.add(id);
            addSearchStaff(imageView, searchStaffInfo);
        } else if (contactModel instanceof SearchGroupInfo) {
            SearchGroupInfo searchGroupInfo = (SearchGroupInfo) contactModel;
            id = searchGroupInfo.getId();
            if (recentContactModelList.contains(id)) {
                return;
            }
            recentContactModelList.add(id);
            addSearchGroup(imageView, searchGroupInfo);
        } else if (contactModel instanceof GroupMemberInfo) {
            GroupMemberInfo groupMemberInfo = (GroupMemberInfo) contactModel;
            id = groupMemberInfo.getMemberId();
            if (recentContactModelList.contains(id)) {
                return;
            }
            recentContactModelList.add(id);
            addGroupMember(imageView, groupMemberInfo);
        } else {
            return;
        }
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // ViewGroup.LayoutParams with the configured child size; onMeasure depends on these fixed
        // dimensions.
        LayoutParams layoutParams = new LayoutParams(childImageWidth, childImageHeight);
        avatarViews.add(imageView);
        this.addView(imageView, layoutParams);
        // Size changes with each avatar, so a new measure and layout pass is requested.
        requestLayout();
    }

    private void addSearchGroup(RadiusImageView imageView, SearchGroupInfo searchGroupInfo) {
        // The tag is the same id that removeAvatar looks for.
        imageView.setTag(searchGroupInfo.getId());
        String portraitUrl = searchGroupInfo.getGroupPortraitUrl();
        // An empty portrait falls back to the cached group info; if the cache has none, no image
        // is loaded.
        if (TextUtils.isEmpty(portraitUrl)) {
            GroupInfo groupInfo = UserDataCacheManager.getInstance().getGroupInfo(searchGroupInfo.getId());
            if (groupInfo != null) {
                RongConfigCenter.featureConfig().getKitImageEngine().loadCirclePortraitImage(imageView.getContext(), groupInfo.getPortraitUrl(), imageView);
            }
        } else {
            RongConfigCenter.featureConfig().getKitImageEngine().loadCirclePortraitImage(imageView.getContext(), portraitUrl, imageView);
        }
    }

    private void addGroupMember(RadiusImageView imageView, GroupMemberInfo groupMemberInfo) {
        imageView.setTag(groupMemberInfo.getMemberId());
        String portraitUrl = groupMemberInfo.getPortraitUrl();
        // The file transfer robot always gets the bundled drawable instead of a portrait URL.
        if (TextUtils.equals(groupMemberInfo.getMemberId(), FeatureConfigManager.getInstance().getFileTransferRobotId())) {
            Uri uri = RongUtils.getUriFromDrawableRes(mContext, R.drawable.qf_ic_file_transfer);
            RongConfigCenter.featureConfig().getKitImageEngine().loadCircleImage(imageView.getContext(), uri, R.drawable.qf_ic_file_transfer, imageView);
        } else if (TextUtils.isEmpty(portraitUrl)) {
            // Falls back to the cached staff portrait when the member has none; with no cache
            // entry the view is left without an image.
            StaffInfo staffInfo = UserDataCacheManager.getInstance().getStaffInfo(groupMemberInfo.getMemberId());
            if (staffInfo != null) {
                portraitUrl = staffInfo.getPortraitUrl();
                RongConfigCenter.featureConfig().getKitImageEngine().loadCirclePortraitImage(imageView.getContext(), portraitUrl, imageView);
            }
        } else {
            RongConfigCenter.featureConfig().getKitImageEngine().loadCirclePortraitImage(imageView.getContext(), portraitUrl, imageView);
        }
    }

    private void addSearchStaff(RadiusImageView imageView, SearchStaffInfo searchStaffInfo) {
        imageView.setTag(searchStaffInfo.getId());
        String portraitUrl = searchStaffInfo.getPortraitUrl();
        if (TextUtils.equals(searchStaffInfo.getId(), FeatureConfigManager.getInstance().getFileTransferRobotId())) {
            Uri uri = RongUtils.getUriFromDrawableRes(mContext, R.drawable.qf_ic_file_transfer);
            RongConfigCenter.featureConfig().getKitImageEngine().loadCircleImage(imageView.getContext(), uri, R.drawable.qf_ic_file_transfer, imageView);
        } else if (TextUtils.isEmpty(portraitUrl)) {
            StaffInfo staffInfo = UserDataCacheManager.getInstance().getStaffInfo(searchStaffInfo.getId());
            if (staffInfo != null) {
                portraitUrl = staffInfo.getPortraitUrl();
                RongConfigCenter.featureConfig().getKitImageEngine().loadCirclePortraitImage(imageView.getContext(), portraitUrl, imageView);
            }
        } else {
            RongConfigCenter.featureConfig().getKitImageEngine().loadCirclePortraitImage(imageView.getContext(), portraitUrl, imageView);
        }
    }

    private void addRecentContact(RadiusImageView imageView, RecentContactModel contactModel) {
        imageView.setTag(contactModel.getId());
        String portraitUrl;
        portraitUrl = contactModel.getPortraitUri();
        // Same robot check as for members, but the model's own default icon is used as the
        // placeholder.
        if (TextUtils.equals(contactModel.getId(), FeatureConfigManager.getInstance().getFileTransferRobotId())) {
            Uri uri = RongUtils.getUriFromDrawableRes(mContext, io.rong.imkit.R.drawable.qf_ic_file_transfer);
            RongConfigCenter.featureConfig().getKitImageEngine().loadCircleImage(imageView.getContext(), uri, contactModel.getDefaultIcon(), imageView);
        } else if (TextUtils.isEmpty(portraitUrl)) {
            // Group conversations look up group info and others look up staff info, both from the
            // local cache.
            if (contactModel.getConversationType() == Conversation.ConversationType.GROUP) {
                GroupInfo groupInfo = UserDataCacheManager.getInstance().getGroupInfo(contactModel.getId());
                if (groupInfo != null) {
                    // Writes the cached values back into the caller's model, so it then carries
                    // the portrait, name, group type and member count.
                    contactModel.setPortraitUri(groupInfo.getPortraitUrl());
                    contactModel.setName(groupInfo.getName());
                    contactModel.setGroupType(groupInfo.getType());
                    contactModel.setGroupMembersCount(groupInfo.getMemberCnt());
                    RongConfigCenter.featureConfig().getKitImageEngine().loadCircleImage(imageView.getContext(), groupInfo.getPortraitUrl(), contactModel.getDefaultIcon(), imageView);
                }
            } else {
                StaffInfo staffInfo = UserDataCacheManager.getInstance().getStaffInfo(contactModel.getId());
                if (staffInfo != null) {
                    // Only the portrait and name are copied back for a person.
                    contactModel.setPortraitUri(staffInfo.getPortraitUrl());
                    contactModel.setName(staffInfo.getName());
                    RongConfigCenter.featureConfig().getKitImageEngine().loadCircleImage(imageView.getContext(), staffInfo.getPortraitUrl(), contactModel.getDefaultIcon(), imageView);
                }
            }
        } else {
            // A model that already has a portrait is loaded as is, with its default icon as
            // placeholder.
            RongConfigCenter.featureConfig().getKitImageEngine().loadCircleImage(imageView.getContext(), portraitUrl, contactModel.getDefaultIcon(), imageView);
        }
    }

    public void removeAvatar(Object contactModel) {
        // Nothing can match when no ids are selected.
        if (contactModel == null || recentContactModelList.size() <= 0) {
            return;
        }
        // Stays empty for unsupported types, which then normally match nothing.
        String id = "";
        if (contactModel instanceof RecentContactModel) {
            RecentContactModel recentContactModel = ((RecentContactModel) contactModel);
            id = recentContactModel.getId();
        } else if (contactModel instanceof SearchStaffInfo) {
            SearchStaffInfo searchStaffInfo = (SearchStaffInfo) contactModel;
            id = searchStaffInfo.getId();
        } else if (contactModel instanceof SearchGroupInfo) {
            SearchGroupInfo searchGroupInfo = (SearchGroupInfo) contactModel;
            id = searchGroupInfo.getId();
        } else if (contactModel instanceof GroupMemberInfo) {
            GroupMemberInfo groupMemberInfo = (GroupMemberInfo) contactModel;
            id = groupMemberInfo.getMemberId();
        }
        if (recentContactModelList.contains(id)) {
            // The id string is removed by value, not by index.
            recentContactModelList.remove(id);
            int count = avatarViews.size();
            for (int i = 0; i < count; i++) {
                ImageView childView = avatarViews.get(i);
                String tag = (String) childView.getTag();
                // The tag holds the id set when the avatar was added; the first match is taken.
                if (!TextUtils.isEmpty(tag) && tag.equals(id)) {
                    // break is needed because the list being walked by index has just shrunk.
                    avatarViews.remove(childView);
                    removeView(childView);
                    break;
                }
            }
            // Re-layout happens only when the id was actually selected.
            requestLayout();
        }
    }

    /**
     * Returns the internal list itself; changing it bypasses the matching avatar views.
     */
    public List<String> getRecentContactModelList() {
        return recentContactModelList;
    }
}
