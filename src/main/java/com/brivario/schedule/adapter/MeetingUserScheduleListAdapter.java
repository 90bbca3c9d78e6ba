/*
 * Binds meeting invitees to list rows that show only a circular avatar. The portrait URL comes
 * from the invite itself; when that is empty, it falls back to cached staff info looked up by mdm
 * code. Click callbacks are declared through OnItemClickListener and stored via the setter.
 */
package com.brivario.schedule.adapter;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.brivario.schedule.R;
import com.brivario.schedule.adapter.model.MeetingInviteInfo;
import com.xuexiang.xui.adapter.recyclerview.BaseRecyclerAdapter;
import com.xuexiang.xui.adapter.recyclerview.RecyclerViewHolder;

import io.rong.imkit.GlideKitImageEngine;
import io.rong.imkit.model.StaffInfo;
import io.rong.imkit.userinfo.cache.UserDataCacheManager;

import java.util.Collection;

public class MeetingUserScheduleListAdapter extends BaseRecyclerAdapter<MeetingInviteInfo> {

    private OnItemClickListener onItemClickListener;

    public MeetingUserScheduleListAdapter(Collection<MeetingInviteInfo> data) {
        super(data);
    }

    @Override
    public int getItemViewType(int position) {
        return super.getItemViewType(position);
    }


    @Override
    protected int getItemLayoutId(int viewType) {
        return R.layout.meeting_user_schedule_list_item;
    }

    @Override
    protected void bindData(RecyclerViewHolder holder, int position, MeetingInviteInfo item) {
        ImageView imageView = holder.findViewById(R.id.iv_user_avatar);
        String avatarUrl = item.getPortraitUrl();
        // Falls back to the cached staff record only when the invite carries no portrait URL.
        if (TextUtils.isEmpty(avatarUrl)) {
            StaffInfo staffInfo = UserDataCacheManager.getInstance().getStaffInfo(item.getMdmCode());
            if (staffInfo != null) {
                avatarUrl = staffInfo.getPortraitUrl();
            }
        }
        // avatarUrl can still be null or empty here when neither the invite nor the cache has one,
        // and it is passed to the image engine unchanged.
        GlideKitImageEngine.getInstance().loadCirclePortraitImage(imageView.getContext(), avatarUrl, imageView);
    }


    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    /**
     * One callback for a tap on the row and one for a tap on its icon button.
     */
    public interface OnItemClickListener {
        void onItemClick(View view);

        void onIconButtonClick(View view);
    }
}
