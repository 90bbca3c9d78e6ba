/*
 * A RecyclerView adapter for friend requests: each row shows the requester's name, a round
 * portrait and a state label that works as an accept button while the request is pending. init has
 * to be called before anything else, since it creates the backing list and inflater. addDatas
 * replaces the whole list. Tapping a row opens UserDetailActivity. Tapping accept calls FriendTask
 * through doAccept, and on success or timeout greys out that row's label in place.
 * onFriendRequestAccepted applies an accept that happened elsewhere to the matching row.
 */
package cn.rongcloud.contact;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import cn.rongcloud.common.CommonConstant;
import cn.rongcloud.common.util.log.SLog;
import cn.rongcloud.util.Utils;
import cn.rongcloud.widget.NoDoubleClickListener;

import io.rong.imkit.GlideKitImageEngine;
import io.rong.imkit.RceErrorCode;
import io.rong.imkit.model.FriendRequestInfo;
import io.rong.imkit.model.imenum.FriendStatus;
import io.rong.imkit.rcelib.BooleanResultCallback;
import io.rong.imkit.rcelib.FriendTask;
import io.rong.imkit.rcelib.SimpleResultCallback;

import java.util.ArrayList;
import java.util.List;

public class NewFriendsListAdapter extends RecyclerView.Adapter {
    private static final String TAG = "NewFriendsListAdapter";
    private Context context;
    /**
     * Created in init and only ever cleared and refilled, so the reference never changes after
     * init.
     */
    private List<FriendRequestInfo> datas;
    private LayoutInflater inflater;

    public NewFriendsListAdapter() {

    }

    /**
     * Stores the context, which is later used for strings, toasts and starting activities, and
     * creates the empty list. Calling this again discards any rows already loaded.
     */
    public void init(Context context) {
        this.context = context;
        datas = new ArrayList<>();
        inflater = LayoutInflater.from(context);
    }

    /**
     * Replaces the rows rather than appending, despite the name, and redraws the whole list. The
     * caller's list is copied in, so later changes to it do not show here until the next call.
     */
    public void addDatas(List<FriendRequestInfo> friendRequestInfos) {
        datas.clear();
        datas.addAll(friendRequestInfos);
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflated without a parent, so the root's layout params from the item layout are not
        // applied.
        View view = inflater.inflate(R.layout.rce_item_new_friends_list, null);
        return new ItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        ItemViewHolder itemViewHolder = (ItemViewHolder) holder;
        itemViewHolder.bind(datas.get(position));
    }

    @Override
    public int getItemCount() {
        return datas.size();
    }

    /**
     * Holds the views of one row. Holders are recycled between rows, so bind must set every
     * property that some branch changes.
     */
    class ItemViewHolder extends RecyclerView.ViewHolder {
        protected View mainView;
        private TextView tvName;
        private TextView tvDetail;
        private TextView tvShipState;
        private ImageView imgHead;

        public ItemViewHolder(View itemView) {
            super(itemView);
            mainView = itemView;
            tvName = itemView.findViewById(R.id.rce_title);
            imgHead = itemView.findViewById(R.id.rce_portrait);
            tvDetail = itemView.findViewById(R.id.rce_detail);
            // The detail line is never used in this list, so it is hidden once when the holder is
            // created.
            tvDetail.setVisibility(View.GONE);
            tvShipState = itemView.findViewById(R.id.ship_state);
        }

        public void bind(FriendRequestInfo friendRequestInfo) {
            tvName.setText(friendRequestInfo.getName());
            final String portraitUri = friendRequestInfo.getPortraitUrl();
            GlideKitImageEngine.getInstance().loadCirclePortraitImage(imgHead.getContext(), portraitUri, imgHead);
            // A fresh listener on each bind, so a recycled holder opens the user who is bound to
            // it now. FROM_FRIEND marks that the detail screen was opened from this list.
            mainView.setOnClickListener(new NoDoubleClickListener() {
                @Override
                public void onNoDoubleClick(View v) {
                    Intent intent;
                    intent = new Intent(context, UserDetailActivity.class);
                    intent.putExtra(CommonConstant.ContactConst.USER_ID, friendRequestInfo.getUid());
                    intent.putExtra(CommonConstant.ContactConst.FROM_FRIEND, true);
                    context.startActivity(intent);
                }
            });
            // Three cases: a pending request becomes a green, clickable accept button; a timed-out
            // request shows the timeout text in grey; any other state shows the accepted text in
            // grey. Each branch resets clickability, background and colour, so a recycled row does
            // not keep the look of its previous row.
            if (friendRequestInfo.getState() == FriendStatus.INVITED) {
                tvShipState.setText(context.getResources().getString(R.string.rce_request_friend_accept));
                tvShipState.setClickable(true);
                tvShipState.setBackgroundResource(R.drawable.rce_shape_bg_accept);
                tvShipState.setTextColor(itemView.getResources().getColor(R.color.color_white));
                tvShipState.setOnClickListener(new NoDoubleClickListener() {
                    @Override
                    public void onNoDoubleClick(View v) {
                        // With no network available the request is never sent; the user only sees
                        // a toast and the button stays active.
                        if (!Utils.isNetWorkAvailable(context)) {
                            Toast.makeText(context, R.string.rce_tips_net_work_error, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        doAccept(friendRequestInfo.getRequestId(), new SimpleResultCallback<Boolean>() {
                            @Override
                            public void onSuccessOnUiThread(Boolean result) {
                                // On success only this row's view changes; the FriendRequestInfo
                                // state in datas is not updated here.
                                if (result) {
                                    tvShipState.setText(context.getResources().getString(R.string.rce_request_friend_accepted));
                                    updateFriendRequestButtonEnabled(tvShipState, itemView);
                                }
                            }

                            @Override
                            public void onFailOnUiThread(RceErrorCode e) {
                                super.onFailOnUiThread(e);
                                // A timeout greys out the button with the timeout text. Any other
                                // failure leaves the button active so the user can try again.
                                if (e.equals(RceErrorCode.FRIEND_REQUEST_TIMEOUT)) {
                                    tvShipState.setText(context.getResources().getString(R.string.rce_friend_request_time_out));
                                    updateFriendRequestButtonEnabled(tvShipState, itemView);
                                }
                            }
                        });
                    }
                });
            } else if (friendRequestInfo.getState().equals(FriendStatus.TIME_OUT)) {
                tvShipState.setText(context.getResources().getString(R.string.rce_friend_request_time_out));
                updateFriendRequestButtonEnabled(tvShipState, itemView);
            } else {
                tvShipState.setText(context.getResources().getString(R.string.rce_request_friend_accepted));
                tvShipState.setClickable(false);
                tvShipState.setTextColor(itemView.getResources().getColor(R.color.color_read_receipt_grid_grey));
                tvShipState.setBackgroundResource(0);
            }
        }
    }

    /**
     * Accepts a request and shows a toast for the outcome: the accepted text on success, and on
     * failure a timeout message or a generic failure message. It then passes the outcome to the
     * caller's callback, if one was given, as success true or as the error code.
     */
    private void doAccept(String requestId, final SimpleResultCallback<Boolean> callback) {
        FriendTask.getInstance().acceptRequest(requestId, new BooleanResultCallback() {
            @Override
            public void onTrueOnUiThread() {
                Toast.makeText(context, context.getString(R.string.rce_request_friend_accepted), Toast.LENGTH_SHORT).show();
                if (callback != null) {
                    callback.onSuccessOnUiThread(true);
                }
            }

            @Override
            public void onFalseOnUiThread(RceErrorCode code) {
                SLog.d("Teams-Log", TAG, "Accept request failed " + code);
                if (code.equals(RceErrorCode.FRIEND_REQUEST_TIMEOUT)) {
                    Toast.makeText(context, context.getString(R.string.rce_friends_request_timeout), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(context, context.getString(R.string.rce_operation_failed), Toast.LENGTH_SHORT).show();
                }
                if (callback != null) {
                    callback.onFailOnUiThread(code);
                }
            }
        });

    }

    /**
     * Marks the first row whose uid matches as ACCEPT and redraws. Rows after the first match are
     * left unchanged, and an unknown user id changes nothing.
     */
    public void onFriendRequestAccepted(String userId) {
        for (FriendRequestInfo request : datas) {
            if (userId.equals(request.getUid())) {
                request.setState(FriendStatus.ACCEPT);
                notifyDataSetChanged();
                break;
            }
        }
    }

    /**
     * Turns the state label into plain grey text with no background that no longer reacts to taps.
     * The timeout and after-accept cases share it.
     */
    private void updateFriendRequestButtonEnabled(TextView tvState, View mainView) {
        tvState.setClickable(false);
        tvState.setBackgroundResource(0);
        tvState.setTextColor(mainView.getResources().getColor(R.color.color_read_receipt_grid_grey));
    }
}
