/*
 * Row for the friends entry: a tap is forwarded to the registered listener, and each bind
 * refreshes the unread friend-request badge from FriendTask.
 */
package cn.rongcloud.contactx.portal.viewHolder;

import android.view.View;
import android.widget.TextView;

import cn.rongcloud.contact.R;
import cn.rongcloud.contactx.portal.OnMyFriendItemClickListener;

import io.rong.imkit.rcelib.FriendTask;

/**
 * 我的好友
 */
public class MyFriendItemViewHolder extends ContactBaseItemViewHolder<Object> {
    private OnMyFriendItemClickListener onMyFriendItemClickListener;
    private TextView remindText;

    public MyFriendItemViewHolder(View itemView) {
        super(itemView);
        remindText = itemView.findViewById(R.id.tv_friend_request_remind);
    }

    public void setOnMyFriendItemClickListener(OnMyFriendItemClickListener onMyFriendItemClickListener) {
        this.onMyFriendItemClickListener = onMyFriendItemClickListener;
    }

    @Override
    public void onNoDoubleClick(View view) {
        if (onMyFriendItemClickListener != null){
            onMyFriendItemClickListener.onMyFriendItemClick();
        }
    }

    @Override
    public void update(Object o, String s) {
        // The bound model and category are ignored, and the badge comes only from the current
        // unread count; for example, 5 shows the badge reading 5, while 0 or less hides it.
        int count = FriendTask.getInstance().getFriendRequestUnreadCount();
        if (count > 0){
            remindText.setVisibility(View.VISIBLE);
            remindText.setText(String.valueOf(count));
        }else {
            remindText.setVisibility(View.GONE);
        }
    }
}
