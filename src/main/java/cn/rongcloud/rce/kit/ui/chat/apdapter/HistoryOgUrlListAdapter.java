/*
 * Lists messages whose content is a link preview, showing each link with an optional title,
 * description and image, plus the sender's cached name and portrait and the send time.
 * addOgUrlData replaces the whole list and refreshes every row. An empty list shows one
 * placeholder row, but only when an empty layout is set. Taps on the link and long presses go to
 * an optional listener, while the copy icon places the link on the clipboard directly.
 */
package cn.rongcloud.rce.kit.ui.chat.apdapter;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import cn.rongcloud.common.util.TimeUtil;
import cn.rongcloud.common.util.ToastUtil;
import cn.rongcloud.rce.kit.R;
import cn.rongcloud.widget.NoDoubleClickListener;

import com.bumptech.glide.Glide;

import io.rong.imkit.message.OGUrlParserContentMessage;
import io.rong.imkit.model.StaffInfo;
import io.rong.imkit.userinfo.cache.UserDataCacheManager;
import io.rong.imkit.widget.adapter.ViewHolder;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;

import java.util.ArrayList;
import java.util.List;

/**
 * 历史消息界面的网页附件适配器
 */
public class HistoryOgUrlListAdapter extends RecyclerView.Adapter<ViewHolder> {

    /**
     * The empty type is picked whenever the list is empty, but getItemCount only creates that row
     * when an empty layout is set.
     */
    private final int NORMAL_ITEM_VIEW_TYPE = 100;
    private final int EMPTY_ITEM_VIEW_TYPE = 200;
    /**
     * Layout id for the placeholder row; 0 means none.
     */
    private int mEmptyViewId;
    // 上下文
    private final Context mContext;
    /**
     * Owned by the adapter: addOgUrlData copies incoming messages into it and does not keep the
     * caller's list.
     */
    private final List<Message> ogUrlList;
    private OnItemClickListener onItemClickListener;

    // 构造供Adapter初始化
    public HistoryOgUrlListAdapter(Context context) {
        this.mContext = context;
        ogUrlList = new ArrayList<>();
    }

    @Override
    public int getItemViewType(int position) {
        if (ogUrlList.isEmpty()) {
            return EMPTY_ITEM_VIEW_TYPE;
        }
        return NORMAL_ITEM_VIEW_TYPE;
    }

    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == EMPTY_ITEM_VIEW_TYPE) {
            return ViewHolder.createViewHolder(parent.getContext(), parent, this.mEmptyViewId);
        } else {
            return ViewHolder.createViewHolder(parent.getContext(), parent, R.layout.adapter_item_history_org_url);
        }
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // The placeholder row has no message to bind.
        if (ogUrlList.isEmpty()) {
            return;
        }
        Message message = ogUrlList.get(position);
        long sentTime = 0;
        if (message != null) {
            sentTime = message.getSentTime();
            MessageContent messageContent = message.getContent();
            // Only link-preview content is bound here; rows with any other content get just the
            // long-click handler below.
            if (messageContent instanceof OGUrlParserContentMessage) {
                OGUrlParserContentMessage ogUrlParserContentMessage = (OGUrlParserContentMessage) messageContent;
                ImageView ivCopy = holder.getView(R.id.iv_copy);
                TextView tvSendUserName = holder.getView(R.id.tv_send_name);
                TextView tvSendTime = holder.getView(R.id.tv_send_time);
                TextView tvOgUrl = holder.getView(R.id.tv_og_url);
                ConstraintLayout containerParser = holder.getView(R.id.container_parser);
                TextView tvHistoryOgTitle = holder.getView(R.id.tv_history_og_title);
                TextView tvHistoryOgContent = holder.getView(R.id.tv_history_og_content);
                ImageView ivHistoryOgImageUrl = holder.getView(R.id.iv_history_og_image_url);
                View splitLine = holder.getView(R.id.view_line);
                // Hides the separator on the last row, so with 4 messages only position 3 drops
                // it.
                splitLine.setVisibility(position == getItemCount() - 1 ? View.GONE : View.VISIBLE);
                String ogUrl = ogUrlParserContentMessage.getOgUrl();
                String ogTitle = ogUrlParserContentMessage.getOgTitle();
                String ogContent = ogUrlParserContentMessage.getOgContent();
                String ogImageUrl = ogUrlParserContentMessage.getOgImageUrl();
                // A non-empty link shows the link, time and sender. The preview block appears only
                // when a description exists; the title is optional, and a default icon replaces a
                // missing image.
                if (!TextUtils.isEmpty(ogUrl)) {
                    if (!TextUtils.isEmpty(ogContent)) {
                        containerParser.setVisibility(View.VISIBLE);
                        tvHistoryOgContent.setText(ogContent);
                        if (!TextUtils.isEmpty(ogTitle)) {
                            tvHistoryOgTitle.setText(ogTitle);
                            tvHistoryOgTitle.setVisibility(View.VISIBLE);
                        } else {
                            tvHistoryOgTitle.setVisibility(View.GONE);
                        }
                        if (TextUtils.isEmpty(ogImageUrl)) {
                            // 加载网页类型的默认图标
                            Glide
                                    .with(holder.getContext())
                                    .load(R.drawable.rce_ic_og_url_default_icon)
                                    .into(ivHistoryOgImageUrl);
                        } else {
                            Glide
                                    .with(holder.getContext())
                                    .load(ogImageUrl)
                                    .into(ivHistoryOgImageUrl);
                        }
                    } else {
                        containerParser.setVisibility(View.GONE);
                    }
                    tvOgUrl.setText(ogUrl);
                    tvSendTime.setText(formatTime(holder.getContext(), sentTime));
                    //头像和用户名称
                    StaffInfo staffInfoOnlyCache = UserDataCacheManager.getInstance().getStaffInfoOnlyCache(message.getSenderUserId(), true);
                    if (staffInfoOnlyCache != null) {
                        String portraitUrl = staffInfoOnlyCache.getPortraitUrl();
                        // Glide shows the default portrait if the cached portrait URL fails to
                        // load.
                        Glide.with(mContext).load(portraitUrl).error(io.rong.imkit.R.drawable.comm_default_portrait).into((ImageView) holder.getView(R.id.rc_image_photo));
                        tvSendUserName.setText(staffInfoOnlyCache.getName());
                    } else {
                        Glide.with(mContext).load(io.rong.imkit.R.drawable.comm_default_portrait).into((ImageView) holder.getView(R.id.rc_image_photo));
                        tvSendUserName.setText("");
                    }


                } else {
                    // An empty link clears every field so a recycled holder shows nothing from its
                    // previous row.
                    tvOgUrl.setText("");
                    containerParser.setVisibility(View.GONE);
                    Glide.with(mContext).load(io.rong.imkit.R.drawable.comm_default_portrait).into((ImageView) holder.getView(R.id.rc_image_photo));
                    tvSendUserName.setText("");
                    tvSendTime.setText("");
                }
                // ogUrl is captured per row; an empty link or a missing listener makes the tap do
                // nothing.
                tvOgUrl.setOnClickListener(new NoDoubleClickListener() {
                    @Override
                    public void onNoDoubleClick(View v) {
                        if (TextUtils.isEmpty(ogUrl)) {
                            return;
                        }
                        if (onItemClickListener != null) {
                            onItemClickListener.onItemClick(ogUrl);
                        }
                    }
                });
                ivCopy.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (TextUtils.isEmpty(ogUrl)) {
                            return;
                        }
                        // Copies the link as plain text labelled UrlText and confirms with a
                        // toast, without calling the listener.
                        ClipboardManager cmb = (ClipboardManager) view.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                        cmb.setPrimaryClip(ClipData.newPlainText("UrlText", ogUrl));
                        ToastUtil.showToast(R.string.rce_copied_to_the_clipboard);
                    }
                });
            }
        }
        //设置item长按事件
        Message finalMessage = message;
        // A null message gets no callback. The handler returns false in every case, so the long
        // press is not consumed even after the listener runs.
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                if (finalMessage == null) {
                    return false;
                }
                if (onItemClickListener != null) {
                    onItemClickListener.onLongClick(finalMessage);
                }
                return false;
            }
        });
    }

    @Override
    public int getItemCount() {
        // An empty list yields one placeholder row when an empty view layout is set, else zero rows.
        if (ogUrlList.isEmpty()) {
            return mEmptyViewId != 0 ? 1 : 0;
        }
        return ogUrlList.size();
    }

    /**
     * 设置空数据时显示视图
     * @param emptyViewId
     */
    public void setEmptyView(int emptyViewId) {
        this.mEmptyViewId = emptyViewId;
    }

    /**
     * Clears the list before copying so the new messages fully replace the old;
     * notifyDataSetChanged then rebinds every row, including the placeholder.
     */
    public void addOgUrlData(List<Message> messageList) {
        ogUrlList.clear();
        ogUrlList.addAll(messageList);
        notifyDataSetChanged();
    }

    /**
     * 给item中的控件设置点击监听
     */
    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    /**
     * 接口,实现后,在Activity中完成具体实现
     */
    public interface OnItemClickListener {
        // 点击链接点击事件
        void onItemClick(String url);

        //长按事件
        void onLongClick(Message message);
    }

    /**
     * 时间转换
     *
     * @param sentTime
     * @return
     */
    private String formatTime(Context context, long sentTime) {
        // Formats sentTime using the date pattern taken from the rc_date_format string resource.
        return TimeUtil.formatTimeSimpleToStringByDefaultLocal(sentTime, context.getString(R.string.rc_date_format));
    }
}
