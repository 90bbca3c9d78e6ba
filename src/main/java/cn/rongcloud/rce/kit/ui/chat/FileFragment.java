/*
 * Shows the file messages of one conversation as a list. The fragment reads the target id and
 * conversation type from the hosting activity's intent, hands them to a fragment-scoped
 * ChatViewModel, and observes its file-list LiveData, where each non-empty emission replaces the
 * adapter's contents and redraws every row. Nothing in this class starts the loading; a host calls
 * getFileList once the view has been set up. Each row shows icon, name, size, sender and date. It
 * picks a downloaded, not-downloaded or deleted state from whether the local file exists and how
 * old the send date is. Returning from the preview screen redraws the rows so that this state is
 * worked out again.
 */
package cn.rongcloud.rce.kit.ui.chat;

import cn.rongcloud.common.IntentRequestCode;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;

import cn.rongcloud.BaseFragment;
import cn.rongcloud.common.CommonConstant;
import cn.rongcloud.common.util.TimeUtil;
import cn.rongcloud.common.util.ToastUtil;
import cn.rongcloud.rce.kit.ui.chat.model.FileItemData;
import cn.rongcloud.rce.kit.ui.chat.viewmodel.ChatViewModel;

import io.rong.common.FileUtils;
import io.rong.imkit.R;
import io.rong.imkit.event.uievent.LoadingEvent;
import io.rong.imkit.event.uievent.PageEvent;
import io.rong.imkit.event.uievent.ToastEvent;
import io.rong.imkit.utils.FileTypeUtils;
import io.rong.imkit.utils.RouteUtils;
import io.rong.imkit.widget.FixedLinearLayoutManager;
import io.rong.imkit.widget.adapter.ViewHolder;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.message.FileMessage;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * 会话消息：文件
 */
public class FileFragment extends BaseFragment {
    /**
     * Read from the activity intent in onViewCreated, only while still null, and used again by row
     * clicks to open the conversation.
     */
    private String mTargetId;
    /** 聊天类型 单聊、群聊等 */
    private Conversation.ConversationType mConversationType;


    private RecyclerView rvFileList;
    private FileAdapter fileAdapter;


    /**
     * Scoped to this fragment by ViewModelProvider(this); it is null until onViewCreated runs, and
     * getFileList checks for that.
     */
    private ChatViewModel chatViewModel;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle bundle) {
        return inflater.inflate(R.layout.rc_fra_chat_tab_file, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle bundle) {
        super.onViewCreated(view, bundle);
        // Extras come from the hosting activity's intent, not from fragment arguments, so any host
        // activity must carry the TARGET_ID and CONVERSATION_TYPE extras.
        Intent intent = getActivity().getIntent();
        if (mTargetId == null) {
            mTargetId = intent.getStringExtra(CommonConstant.ConversationConst.TARGET_ID);
        }
        if (mConversationType == null) {
            String conversationType = intent.getStringExtra(CommonConstant.ConversationConst.CONVERSATION_TYPE);
            if (conversationType != null) {
                // The extra is upper-cased with Locale.US before the enum lookup, so lowercase
                // names resolve the same way on every device locale; a string matching no constant
                // makes valueOf throw IllegalArgumentException.
                mConversationType = Conversation.ConversationType.valueOf(conversationType.toUpperCase(Locale.US));
            }
        }
        // Observers are registered before fileAdapter exists; this holds because LiveData delivers
        // only once the view lifecycle is started, which happens after onViewCreated has returned
        // and the adapter has been assigned.
        bindViewModel();

        rvFileList = view.findViewById(cn.rongcloud.rce.kit.R.id.rv_file_list);
        FixedLinearLayoutManager linearLayoutManager = new FixedLinearLayoutManager(getActivity());
        rvFileList.setLayoutManager(linearLayoutManager);

        fileAdapter = new FileAdapter();
        // With this layout set and no data, the adapter reports a single row of the empty view
        // type.
        fileAdapter.setEmptyView(cn.rongcloud.rce.kit.R.layout.view_chat_tab_file_empty);
        // Starts from an empty list so the empty layout shows until the view model emits files.
        fileAdapter.addFileItemDatas(new ArrayList<>());
        rvFileList.setAdapter(fileAdapter);
    }

    public void bindViewModel() {
        chatViewModel = new ViewModelProvider(this).get(ChatViewModel.class);
        chatViewModel.setConversationType(mConversationType);
        chatViewModel.setTargetId(mTargetId);
        // Non-empty emissions replace the whole list, because addFileItemDatas clears first, and
        // then redraw every row; null or empty emissions are ignored, so the rows already shown
        // stay.
        chatViewModel.getFileListRefreshEventLiveData().observe(getViewLifecycleOwner(), new Observer<List<FileItemData>>() {
            @Override
            public void onChanged(List<FileItemData> fileItemDatas) {
                if (fileItemDatas != null && !fileItemDatas.isEmpty()) {
                    fileAdapter.addFileItemDatas(fileItemDatas);
                    fileAdapter.notifyDataSetChanged();
                }
            }
        });
        // Toast events show their message; any other event type, loading events included, produces
        // no visible change here.
        chatViewModel.getPageEventLiveData().observe(getViewLifecycleOwner(), new Observer<PageEvent>() {
            @Override
            public void onChanged(PageEvent event) {
                if (event instanceof ToastEvent) {
                    ToastUtil.showToast(((ToastEvent) event).getMessage());
                } else if (event instanceof LoadingEvent) {
                    LoadingEvent loadingEvent = (LoadingEvent) event;
                }
            }
        });
    }

    /**
     * Entry point for hosts to start loading; before the fragment is added and onViewCreated has
     * created the view model, the call is simply dropped rather than failing.
     */
    public void getFileList() {
        if (isAdded() && chatViewModel != null) {
            chatViewModel.getFileList();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Returning from the preview started by a row click redraws all rows. A file downloaded
        // there then loses its not-downloaded label and opens the preview directly.
        if (requestCode == IntentRequestCode.REQUEST_CODE_PREVIEW_FILE) {
            fileAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Holds one row per FileItemData, or a single empty-layout row when the list is empty and an
     * empty layout id has been set.
     */
    class FileAdapter extends RecyclerView.Adapter<ViewHolder> {
        private final int NORMAL_ITEM_VIEW_TYPE = 100;
        private final int EMPTY_ITEM_VIEW_TYPE = -200;
        private final int ITEM_VIEW_TYPE_FOOTER = -300;
        private final List<FileItemData> mFileItemDataList;

        /** 空布局id */
        private int mEmptyViewId;

        public FileAdapter() {
            mFileItemDataList = new ArrayList<>();
        }

        @Override
        public int getItemViewType(int position) {
            int type;
            // Every position gets the same type, decided by whether the list is empty and not by
            // the position itself.
            if (isEmpty()) {
                type = EMPTY_ITEM_VIEW_TYPE;
            } else {
                type = NORMAL_ITEM_VIEW_TYPE;
            }
            return type;
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            ViewHolder viewHolder;
            if (viewType == EMPTY_ITEM_VIEW_TYPE) {
                viewHolder = ViewHolder.createViewHolder(parent.getContext(), parent, mEmptyViewId);
            } else if (viewType == ITEM_VIEW_TYPE_FOOTER) {
                viewHolder = ViewHolder.createViewHolder(parent.getContext(), parent, cn.rongcloud.rce.kit.R.layout.item_chat_tab_file_footer);
            } else {
                viewHolder = ViewHolder.createViewHolder(parent.getContext(), parent, cn.rongcloud.rce.kit.R.layout.item_chat_tab_file);
            }
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            // The empty-layout row has nothing to bind.
            if (isEmpty()) {
                return;
            }
            if (getItemViewType(position) == NORMAL_ITEM_VIEW_TYPE) {
                FileItemData fileItemData = mFileItemDataList.get(position);
                final Message message = fileItemData.message;
                // Each bound row is expected to hold a FileMessage; any other content would fail
                // this cast.
                FileMessage fileMessage = (FileMessage) message.getContent();

                ImageView ivIcon = holder.getView(cn.rongcloud.rce.kit.R.id.iv_icon);
                TextView tvTitle = holder.getView(cn.rongcloud.rce.kit.R.id.tv_title);
                TextView tvContent = holder.getView(cn.rongcloud.rce.kit.R.id.tv_content);
                TextView tvStatus = holder.getView(cn.rongcloud.rce.kit.R.id.tv_status);
                ImageView ivDeleteTips = holder.getView(cn.rongcloud.rce.kit.R.id.iv_delete_tips);

                ImageButton ibtnMore = holder.getView(cn.rongcloud.rce.kit.R.id.ibtn_more);
                // The sent time is stored as a boxed Long in the tag and unboxed in the click
                // handler, which uses it to find the message.
                ibtnMore.setTag(message.getSentTime());
                ibtnMore.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        long sendTime = (long) ibtnMore.getTag();
                        // Inside a ConversationTotalFragment the parent locates the message by its
                        // sent time. Hosted in FileListActivity, a conversation screen opens at
                        // that time. In any other host the click does nothing.
                        if (getParentFragment() instanceof ConversationTotalFragment) {
                            ConversationTotalFragment fragment = (ConversationTotalFragment) getParentFragment();
                            fragment.locateMessageByIndexTime(sendTime);
                        } else {
                            if (getActivity() instanceof FileListActivity) {
                                RouteUtils.routeToConversationActivity(getActivity(), mConversationType, mTargetId, sendTime, null);
                            }
                        }
                    }
                });

                ivIcon.setImageResource(fileItemData.fileIconResId);
                tvTitle.setText(fileItemData.fileName);
                // Example layout of the text: formatted size, then sender name, then send date,
                // separated by single spaces.
                tvContent.setText(
                        String.format("%s %s %s"
                                , FileTypeUtils.formatFileSize(fileMessage.getSize())
                                , fileItemData.senderName
                                , fileItemData.sendTime));
                Uri uri = fileMessage.getLocalPath();

                // An existing local file counts as downloaded: the status text and delete tip are
                // hidden, and a click opens the preview.
                if (uri != null && FileUtils.isFileExistsWithUri(holder.getContext(), uri)) {
                    ivDeleteTips.setVisibility(View.GONE);
                    tvStatus.setVisibility(View.GONE);

                    holder.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            FileMessage currentFileMessage = (FileMessage) message.getContent();
                            RouteUtils.routeToFilePreviewActivityForResult(FileFragment.this, message, currentFileMessage, currentFileMessage.progress, IntentRequestCode.REQUEST_CODE_PREVIEW_FILE);
                        }
                    });
                } else {
                    // Without a local copy, the send date string is parsed with the pattern
                    // yyyy/MM/dd and passed to TimeUtil.isBeforeTimeDuration. A false result keeps
                    // the file downloadable; a true result shows it as deleted.
                    boolean isExpiredTime = TimeUtil.isBeforeTimeDuration(TimeUtil.getTimeStringToMillis(fileItemData.sendTime, "yyyy/MM/dd"));
                    if (!isExpiredTime) {
                        // The click still opens the preview, passing the message's current
                        // progress, and the result comes back to onActivityResult under
                        // REQUEST_CODE_PREVIEW_FILE.
                        holder.itemView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                FileMessage currentFileMessage = (FileMessage) message.getContent();
                                RouteUtils.routeToFilePreviewActivityForResult(FileFragment.this, message, currentFileMessage, currentFileMessage.progress, IntentRequestCode.REQUEST_CODE_PREVIEW_FILE);
                            }
                        });

                        tvStatus.setTextColor(getResources().getColor(cn.rongcloud.rce.kit.R.color.qf_color_chat_tab_file_text_download_un));
                        tvStatus.setText(cn.rongcloud.rce.kit.R.string.qf_txt_file_download_un);
                        tvStatus.setVisibility(View.VISIBLE);
                        ivDeleteTips.setVisibility(View.GONE);
                    } else {
                        // The listener is cleared explicitly because a recycled holder may still
                        // carry one from an earlier row.
                        holder.itemView.setOnClickListener(null);

                        ivDeleteTips.setVisibility(View.VISIBLE);

                        tvStatus.setTextColor(getResources().getColor(cn.rongcloud.rce.kit.R.color.qf_color_chat_tab_file_text_delete));
                        tvStatus.setText(cn.rongcloud.rce.kit.R.string.qf_txt_file_delete);
                        tvStatus.setVisibility(View.VISIBLE);
                    }
                }
            }
        }

        @Override
        public int getItemCount() {
            int count;
            if (isEmpty()) {
                // Example: an empty list with the empty layout set gives 1 row; an empty list with
                // no layout id gives 0; three files give 3.
                count = 1;
            } else {
                count = mFileItemDataList.size();
            }
            return count;
        }

        /**
         * 设置空布局.
         */
        public void setEmptyView(int layoutId) {
            mEmptyViewId = layoutId;
        }

        /**
         * 是否有空布局
         */
        protected boolean isEmpty() {
            // True only when an empty layout id is set and there is no data; with id 0, an empty
            // list simply shows nothing.
            return mEmptyViewId != 0 && getRealItemCount() == 0;
        }

        /**
         * 内容总数
         */
        private int getRealItemCount() {
            return mFileItemDataList.size();
        }

        public void addFileItemDatas(List<FileItemData>  datas){
            // Replaces the contents rather than appending, and does not notify; callers call
            // notifyDataSetChanged themselves.
            mFileItemDataList.clear();
            mFileItemDataList.addAll(datas);
        }


        public void addFooter() {
            if (mFileItemDataList != null && mFileItemDataList.size() > 0){
                // Appends a blank FileItemData only when the list already holds at least one item.
                mFileItemDataList.add(new FileItemData());
            }
        }

        /**
         * 判断该位置是否是Footer
         */
        private boolean isFooter(int position) {
            // True only for the last index of the list.
            return position == mFileItemDataList.size() - 1;
        }
    }
}
