/*
 * Shows a public-service article's comments in a RecyclerView, mixing title rows, comment rows and
 * reply rows in one flat list. The caller fills the list with refresh or add and sets the manager
 * flag and the article id. getItemViewType picks a row code from each element's class;
 * onCreateViewHolder and getItemLayoutId turn that code into a holder and a layout; bindData then
 * sends the element to the matching bind method. Actions chosen from a row's pop-up menu or like
 * box are not applied here but posted on the default EventBus as PublicServiceCommentEvent with
 * the comment id. Menu labels are turned into operations through the two static tables, so any
 * label shown in a menu must also be a key there.
 */
package cn.rongcloud.rce.kit.ui.chat.ps;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import cn.rongcloud.common.util.TimeUtil;
import cn.rongcloud.radar.RadarUtils;
import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.ui.chat.ps.viewholder.CommentInfoViewHolder;
import cn.rongcloud.rce.kit.ui.chat.ps.viewholder.CommentTitleViewHolder;
import cn.rongcloud.rce.kit.ui.chat.ps.viewholder.ReplyInfoViewHolder;
import cn.rongcloud.widget.NoDoubleClickListener;
import cn.rongcloud.widget.dialog.ArrayOptionMenu;

import com.xuexiang.xui.adapter.recyclerview.RecyclerViewHolder;

import io.rong.imkit.GlideKitImageEngine;
import io.rong.imkit.feature.emoticon.AndroidTextEmotionController;
import io.rong.imkit.model.RouterEvent;
import io.rong.imkit.model.StaffInfo;
import io.rong.imkit.model.imenum.CommentOperation;
import io.rong.imkit.model.response.PublicServiceCommentListRepo;
import io.rong.imkit.widget.refresh.preload.OptimizeListAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

public class PublicServiceDetailsCommentsListAdapter<T> extends OptimizeListAdapter<T> {

    /**
     * Context used to build each row's pop-up menu.
     */
    private final Context mContext;
    private static final String TAG = PublicServiceDetailsCommentsListAdapter.class.getSimpleName();
    /**
     * Row codes; the same three are passed to the superclass constructor and matched in
     * getItemViewType, onCreateViewHolder and getItemLayoutId.
     */
    private static final int COMMENT_TITLE = 1;
    private static final int COMMENT_INFO = 2;
    private static final int REPLY_INFO = 3;
    /**
     * Decides at bind time whether the more button shows on other people's rows, and is read again
     * when a menu opens to choose its entries.
     */
    private boolean isManager; // 是否是管理员
    /**
     * Static, so every adapter instance shares it; while it is false no "回复" entry appears in
     * comment menus.
     */
    private static boolean openCommentReply; // 是否启用公众号评论中的评论回复功能
    /**
     * Sent with like events to RadarUtils.
     */
    private int articleId; // 当前文章的ID

    /**
     * The one backing list for all three row kinds; its indexes are the adapter positions.
     */
    private List<T> mDataList = new ArrayList<>();

    PublicServiceDetailsCommentsListAdapter<T>.CommentListDiffCallBack mDiffCallback = new CommentListDiffCallBack();


    public PublicServiceDetailsCommentsListAdapter(Context mContext, ViewGroup viewGroup) {
        super(viewGroup, new int[]{COMMENT_TITLE, COMMENT_INFO, REPLY_INFO});
        this.mContext = mContext;
    }

    /**
     * Replaces all content with the elements of dataList and redraws every row; the elements are
     * copied into mDataList, so later changes to the caller's list do not show here.
     */
    public void refresh(List<T> dataList) {
        if (mDataList != null) {
            mDataList.clear();
            mDataList.addAll(dataList);
            this.notifyDataSetChanged();
        }
    }

    /**
     * Appends after the current rows and redraws all of them, e.g. 20 rows plus 10 new ones gives
     * positions 0 to 29.
     */
    public void add(List<T> dataList) {
        if (mDataList != null) {
            int oldDataSize = mDataList.size();
            mDataList.addAll(dataList);
            this.notifyDataSetChanged();
        }
    }

    /**
     * Every comment or reply whose creator equals info's user id takes the new StaffInfo and only
     * that position is redrawn; title rows and other users' rows stay as they are.
     */
    public void refreshSingleStaffInfo(StaffInfo info) {
        for (int i = mDataList.size() - 1; i >= 0; i--) {
            T t = mDataList.get(i);
            if (t instanceof PublicServiceCommentListRepo.CommentInfo) {
                PublicServiceCommentListRepo.CommentInfo commentInfo = (PublicServiceCommentListRepo.CommentInfo) t;
                if (TextUtils.equals(info.getUserId(), commentInfo.getCreator())) {
                    commentInfo.refreshStaffInfo(info);
                    this.notifyItemChanged(i);
                }

            } else if (t instanceof PublicServiceCommentListRepo.CommentInfo.ReplyInfo) {
                PublicServiceCommentListRepo.CommentInfo.ReplyInfo replyInfo = (PublicServiceCommentListRepo.CommentInfo.ReplyInfo) t;
                if (TextUtils.equals(info.getUserId(), replyInfo.getCreator())) {
                    replyInfo.refreshStaffInfo(info);
                    this.notifyItemChanged(i);
                }
            }
        }
    }

    public void setManager(boolean manager) {
        isManager = manager;
    }

    /**
     * 设置当前文章的ID
     */
    public void setArticleId(int articleId) {
        this.articleId = articleId;
    }

    @Override
    public int getItemCount() {
        if (mDataList == null)
            return 0;
        return mDataList.size();
    }

    /**
     * Maps the element's class to a row code; any other class falls back to COMMENT_INFO.
     */
    @Override
    public int getItemViewType(int position) {
        if (mDataList.get(position) instanceof PublicServiceCommentListRepo.CommentTitle) {
            return COMMENT_TITLE;
        } else if (mDataList.get(position) instanceof PublicServiceCommentListRepo.CommentInfo) {
            return COMMENT_INFO;
        } else if (mDataList.get(position) instanceof PublicServiceCommentListRepo.CommentInfo.ReplyInfo) {
            return REPLY_INFO;
        } else {
            return COMMENT_INFO;
        }
    }

    /**
     * Builds the holder class matching viewType, inflating the layout that getItemLayoutId gives
     * for the same code.
     */
    @Override
    public RecyclerViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        if (viewType == COMMENT_TITLE) {
            return new CommentTitleViewHolder(inflateView(parent, getItemLayoutId(viewType)));
        } else if (viewType == COMMENT_INFO) {
            return new CommentInfoViewHolder(inflateView(parent, getItemLayoutId(viewType)));
        } else if (viewType == REPLY_INFO) {
            return new ReplyInfoViewHolder(inflateView(parent, getItemLayoutId(viewType)));
        } else {
            return new CommentInfoViewHolder(inflateView(parent, getItemLayoutId(viewType)));
        }
    }

    @Override
    protected int getItemLayoutId(final int viewType) {
        if (viewType == COMMENT_TITLE) {
            return R.layout.adapter_item_public_service_comment_title;
        } else if (viewType == COMMENT_INFO) {
            return R.layout.adapter_item_public_service_comment_list;
        } else if (viewType == REPLY_INFO) {
            return R.layout.adapter_item_public_service_comment_reply_list;
        } else {
            return R.layout.adapter_item_public_service_comment_list;
        }
    }

    /**
     * A null element leaves the recycled row showing its old content; otherwise the element is
     * cast to the type its holder expects, which relies on getItemViewType having given the
     * matching code for this position.
     */
    @Override
    protected void bindData(final RecyclerViewHolder holder, final int position) {
        Object data = mDataList.get(position);
        if (data == null) {
            return;
        }
        if (holder instanceof CommentTitleViewHolder) {
            CommentTitleViewHolder commentTitleViewHolder = (CommentTitleViewHolder) holder;
            bindCommentTitle(commentTitleViewHolder, (PublicServiceCommentListRepo.CommentTitle) data);
        } else if (holder instanceof CommentInfoViewHolder) {
            CommentInfoViewHolder commentInfoViewHolder = (CommentInfoViewHolder) holder;
            bindCommentInfo(commentInfoViewHolder, (PublicServiceCommentListRepo.CommentInfo) data);
        } else if (holder instanceof ReplyInfoViewHolder) {
            ReplyInfoViewHolder commentInfoViewHolder = (ReplyInfoViewHolder) holder;
            bindReplyInfo(commentInfoViewHolder, (PublicServiceCommentListRepo.CommentInfo.ReplyInfo) data);
        }
    }

    private void bindCommentTitle(final CommentTitleViewHolder holder, PublicServiceCommentListRepo.CommentTitle commentTitle) {
        holder.tvCommentTitle.setText(commentTitle.getContent());
    }

    /**
     * Fills a reply row with author, creation time and content, with emoticons drawn at the text
     * view's size; the more button shows only to managers or to the reply's author.
     */
    private void bindReplyInfo(final ReplyInfoViewHolder holder, PublicServiceCommentListRepo.CommentInfo.ReplyInfo item) {
        final int commentId = item.getId();
        StaffInfo staffInfo = item.getStaffInfo();
        //设置头像
        if (staffInfo != null) {
            GlideKitImageEngine.getInstance().loadCirclePortraitImage(holder.ivPortrait.getContext(), staffInfo.getPortraitUrl(), holder.ivPortrait);
            holder.tvName.setText(staffInfo.getName());
            holder.tvDepartment.setText(staffInfo.getDepartmentName());
        } else {
            // Clearing matters because holders are recycled and would otherwise keep the previous
            // author's name.
            holder.tvName.setText("");
            holder.tvDepartment.setText("");
        }
        String time = TimeUtil.formatTimeSimpleToString(item.getCreateDt(), "yyyy/MM/dd HH:mm:ss");
        holder.tvTime.setText(time);
        String content = item.getContent();
        holder.tvContent.setText(AndroidTextEmotionController.ensure(content, holder.tvContent.getTextSize()));
        final boolean isMe = item.isMe();
        if (!isManager && !isMe) {
            holder.ivMore.setVisibility(View.GONE);
        } else {
            holder.ivMore.setVisibility(View.VISIBLE);
        }
        // 回复的弹框选项只有删除
        holder.ivMore.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                final List<String> textArray = new ArrayList<>();
                ArrayOptionMenu menu = new ArrayOptionMenu(mContext);
                if (isManager) {
                    // 管理员
                    if (isMe) { // 自己
                        textArray.add("删除");
                    } else { // 他人
                        textArray.add("删除");
                    }
                } else {
                    // 非管理员
                    if (isMe) { // 自己
                        textArray.add("删除");
                    }
                }
                menu.setTextArray(textArray);
                menu.setOrientation(RecyclerView.HORIZONTAL);
                menu.show(holder.ivMore);
                menu.setOnItemClickListener(new ArrayOptionMenu.ClickListener() {
                    @Override
                    public void onclick(int position) {
                        // commentId was captured at bind time, so the event names the item that
                        // was shown when the row was bound.
                        EventBus.getDefault().post(new RouterEvent.PublicServiceCommentEvent(replyOperationMap.get(menu.getTextArray().get(position)), "" + commentId));
                        menu.dismiss();
                    }
                });
            }
        });
    }

    /**
     * Fills a comment row: author, time, content, pin label, like box and the more menu.
     */
    private void bindCommentInfo(final CommentInfoViewHolder holder, PublicServiceCommentListRepo.CommentInfo item) {
        final int commentId = item.getId();
        StaffInfo staffInfo = item.getStaffInfo();
        //设置头像
        if (staffInfo != null) {
            GlideKitImageEngine.getInstance().loadCirclePortraitImage(holder.ivPortrait.getContext(), staffInfo.getPortraitUrl(), holder.ivPortrait);
            holder.tvName.setText(staffInfo.getName());
            holder.tvDepartment.setText(staffInfo.getDepartmentName());
        } else {
            holder.tvName.setText("");
            holder.tvDepartment.setText("");
        }
        String time = TimeUtil.formatTimeSimpleToString(item.getCreateDt(), "yyyy/MM/dd HH:mm:ss");
        holder.tvTime.setText(time);
        String content = item.getContent();
        holder.tvContent.setText(AndroidTextEmotionController.ensure(content, holder.tvContent.getTextSize()));
        final boolean isTop = item.isTopStatus();
        final boolean isMe = item.isMe();
        // The pin label appears only on other people's pinned comments.
        if (!isMe) {
            holder.tvTopStatus.setVisibility(isTop ? View.VISIBLE : View.GONE);
        } else {
            holder.tvTopStatus.setVisibility(View.GONE);
        }
        boolean like = item.isLikeFlag();
        // The old listener is removed before setChecked because a recycled holder may still carry
        // the previous row's listener, which would change the shown count while the state is being
        // restored.
        holder.cbLike.setOnCheckedChangeListener(null);
        holder.cbLike.setChecked(like);
        // 自己的评论则隐藏点赞按钮
        if (!isMe) {
            int likeNum = item.getLikeNum();
            // A count of 0 shows as empty text, e.g. 0 gives "" and 5 gives "5".
            holder.cbLike.setText(likeNum != 0 ? "" + likeNum : "");
            holder.cbLike.setOnClickListener(new NoDoubleClickListener() {
                @Override
                public void onNoDoubleClick(View v) {
                    // A CheckBox flips its checked state before the click callback runs, so this
                    // reads the new state: checked posts LIKE and records the analytics event with
                    // article and comment id, unchecked posts UN_LIKE.
                    if (holder.cbLike.isChecked()) {
                        EventBus.getDefault().post(new RouterEvent.PublicServiceCommentEvent(CommentOperation.LIKE, "" + commentId));
                        RadarUtils.getInstance().onPublicServiceEvent("click_ps_write_article_comment", "" + articleId, "" + commentId);
                    } else {
                        EventBus.getDefault().post(new RouterEvent.PublicServiceCommentEvent(CommentOperation.UN_LIKE, "" + commentId));
                    }
                }
            });
            /**
             * 监听CheckBox的状态，点赞数+1或-1
             */
            holder.cbLike.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // The count is read back from the label, with empty text taken as 0: "4"
                    // becomes "5" when checked, and "1" becomes "" rather than "0" when unchecked.
                    // Only the shown number changes; the item's likeNum is left as it was.
                    String likeNumStr = holder.cbLike.getText().toString();
                    likeNumStr = TextUtils.isEmpty(likeNumStr) ? "0" : likeNumStr;
                    int num = Integer.valueOf(likeNumStr);
                    if (isChecked) { // 选中
                        holder.cbLike.setText("" + (num + 1));
                    } else { // 未选中
                        if (num > 1) {
                            holder.cbLike.setText("" + (num - 1));
                        } else {
                            holder.cbLike.setText("");
                        }
                    }
                }
            });
            holder.cbLike.setVisibility(View.VISIBLE);
        } else {
            holder.cbLike.setVisibility(View.GONE);
        }
        // Same rule as for replies: hidden for non-managers on other people's comments.
        if (!isManager && !isMe) {
            holder.ivMore.setVisibility(View.GONE);
        } else {
            holder.ivMore.setVisibility(View.VISIBLE);
        }
        /**
         * 管理员在自己的评论弹框选项：删除、回复
         * 管理在他人的评论弹框选项：置顶/取消置顶、删除、回复
         * 非管理员在自己的评论弹框选项：删除、回复
         * 非管理员在他人的评论弹框选项：回复
         * 回复选项仅在启用评论回复时出现
         */
        holder.ivMore.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                // Labels are added in the order listed above, and the tapped position indexes back
                // into this same list.
                final List<String> textArray = new ArrayList<>();
                ArrayOptionMenu menu = new ArrayOptionMenu(mContext);
                if (isManager) {
                    // 管理员
                    if (isMe) { // 自己
                        textArray.add("删除");
                        if (openCommentReply) {
                            textArray.add("回复");
                        }
                    } else { // 他人
                        if (isTop) {
                            textArray.add("取消置顶");
                        } else {
                            textArray.add("置顶");
                        }
                        textArray.add("删除");
                        if (openCommentReply) {
                            textArray.add("回复");
                        }
                    }
                } else {
                    // 非管理员
                    if (isMe) { // 自己
                        textArray.add("删除");
                        if (openCommentReply) {
                            textArray.add("回复");
                        }
                    } else { // 他人
                        if (openCommentReply) {
                            textArray.add("回复");
                        }
                    }
                }
                menu.setTextArray(textArray);
                menu.setOrientation(RecyclerView.HORIZONTAL);
                menu.show(holder.ivMore);
                menu.setOnItemClickListener(new ArrayOptionMenu.ClickListener() {
                    @Override
                    public void onclick(int position) {
                        // 选择的操作
                        CommentOperation operation = operationMap.get(menu.getTextArray().get(position));
                        // The chosen label goes through operationMap; for REPLY the event also
                        // carries the author name from tvName, which is empty when the comment had
                        // no StaffInfo.
                        if (operation == CommentOperation.REPLY) { // 回复操作
                            EventBus.getDefault().post(new RouterEvent.PublicServiceCommentEvent(operation, "" + commentId, holder.tvName.getText().toString()));
                        } else {
                            EventBus.getDefault().post(new RouterEvent.PublicServiceCommentEvent(operation, "" + commentId));
                        }
                        menu.dismiss();
                    }
                });
            }
        });
    }

    /**
     * Labels used in comment menus, mapped to the operation sent in events; a label that is not a
     * key here yields a null operation.
     */
    private static Map<String, CommentOperation> operationMap;

    static {
        operationMap = new HashMap<>();
        operationMap.put("置顶", CommentOperation.TOP);
        operationMap.put("取消置顶", CommentOperation.UN_TOP);
        operationMap.put("点赞", CommentOperation.LIKE);
        operationMap.put("取消点赞", CommentOperation.UN_LIKE);
        operationMap.put("删除", CommentOperation.DELETE);
        operationMap.put("回复", CommentOperation.REPLY);
    }

    /**
     * The same lookup for reply menus, without the pin entries.
     */
    private static Map<String, CommentOperation> replyOperationMap;

    static {
        replyOperationMap = new HashMap<>();
        replyOperationMap.put("点赞", CommentOperation.LIKE);
        replyOperationMap.put("取消点赞", CommentOperation.UN_LIKE);
        replyOperationMap.put("删除", CommentOperation.DELETE);
        replyOperationMap.put("回复", CommentOperation.REPLY);
    }


    /**
     * Both checks return false, so any two items compare as different.
     */
    private class CommentListDiffCallBack extends DiffUtil.ItemCallback<T> {

        @Override
        public boolean areItemsTheSame(@NonNull T oldItem, @NonNull T newItem) {
            return false;
        }

        @Override
        public boolean areContentsTheSame(@NonNull T oldItem, @NonNull T newItem) {
            return false;
        }
    }

    /**
     * 返回itemId
     *
     * @param position 位置
     * @return (long)position
     */
    @Override
    public long getItemId(final int position) {
        // The id is the position itself, so an item's id changes when rows are inserted before it.
        return (long) position;
    }
}
