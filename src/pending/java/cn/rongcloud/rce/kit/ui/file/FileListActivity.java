/*
 * Shows the file messages of one conversation as a list and opens a preview when a row is tapped.
 * onCreate reads the target id and conversation type from the intent and fetches recent file
 * messages. It then collects the distinct sender ids and asks for their staff records. Either
 * callback of that lookup calls setListAdapterData, which drops canceled messages, pairs each
 * message with a sender name and hands the rows to FileListAdapter. The adapter renders each
 * ItemData, using convertFileSize for the detail text and FileFormat when choosing the icon.
 */
package cn.rongcloud.rce.kit.ui.file;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.rongcloud.BaseActivity;
import cn.rongcloud.common.application.MultiDexApp;
import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.ui.util.Const;
import io.rong.imkit.rcelib.GroupTask;
import io.rong.imkit.rcelib.IMTask;
import io.rong.imkit.rcelib.SimpleResultCallback;
import io.rong.imkit.rcelib.UserTask;
import cn.rongcloud.common.util.log.SLog;
import io.rong.imkit.model.StaffInfo;
import io.rong.imkit.RceErrorCode;
import io.rong.imkit.utils.FileTypeUtils;
import io.rong.imkit.utils.TimeUtils;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.message.FileMessage;

import java.util.ArrayList;
import java.util.List;

public class FileListActivity extends BaseActivity {

    /**
     * Count passed to the history query, so at most 100 file messages are requested in one call.
     */
    private static final int DEFAULT_FILE_COUNT = 100;

    private ListView fileListView;
    private LinearLayout linearFileEmptyLayout;


    /**
     * targetId and conversationType are read once in onCreate and used both by the history query
     * and by getView, which needs them for the group display-name lookup.
     */
    private String targetId;
    private Conversation.ConversationType conversationType;

    @Override
    public void onCreateActionBar(BaseActivity.ActionBar actionBar) {
        super.onCreateActionBar(actionBar);
        actionBar.setOptionVisible(View.GONE);
        actionBar.setTitle(getResources().getString(R.string.rce_file));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rce_activity_file_list);

        Intent intent = getIntent();
        targetId = intent.getStringExtra(Const.TARGET_ID);
        // The type arrives as an int extra and is converted back; when the extra is missing, 0 is
        // passed to setValue.
        conversationType = Conversation.ConversationType.setValue(intent.getIntExtra(Const.CONVERSATION_TYPE, 0));
        fileListView = (ListView) findViewById(R.id.fileList);
        linearFileEmptyLayout = (LinearLayout) findViewById(R.id.rce_conversation_file_empty_layout);
        // The adapter is attached empty before the query; rows appear only after a staff lookup
        // callback fills it.
        final FileListActivity.FileListAdapter fileListAdapter = new FileListActivity.FileListAdapter();
        fileListView.setAdapter(fileListAdapter);
        // Asks only for messages of the "RC:FileMsg" type, which is what getView relies on when it
        // casts each message's content to FileMessage.
        IMTask.IMLibApi.
                getHistoryMessages(conversationType, targetId,
                        "RC:FileMsg",
                        -1, DEFAULT_FILE_COUNT, new RongIMClient.ResultCallback<List<Message>>() {
                    @Override
                    public void onSuccess(final List<Message> messages) {
                        // A null or empty result shows the empty layout and skips the staff lookup
                        // entirely.
                        if (messages == null || messages.size() <= 0) {
                            linearFileEmptyLayout.setVisibility(View.VISIBLE);
                            fileListView.setVisibility(View.GONE);
                            return;
                        }
                        // Collects each sender id once; for example, messages from A, B, A yield
                        // [A, B], so the staff lookup asks for two records.
                        ArrayList<String> staffIdList = new ArrayList<>();
                        for (Message message : messages) {
                            if (!staffIdList.contains(message.getSenderUserId())) {
                                staffIdList.add(message.getSenderUserId());
                            }
                        }
                        // Both callbacks run on the UI thread and both fill the list; on failure
                        // the staff list passed is null, so every row falls back to its sender id
                        // as the name.
                        UserTask.getInstance().getStaffInfoList(staffIdList, new SimpleResultCallback<List<StaffInfo>>() {
                            @Override
                            public void onSuccessOnUiThread(List<StaffInfo> staffList) {
                                setListAdapterData(messages, staffList, fileListAdapter);
                            }

                            @Override
                            public void onFailOnUiThread(RceErrorCode rceErrorCode) {
                                super.onFailOnUiThread(rceErrorCode);
                                setListAdapterData(messages, null, fileListAdapter);
                            }
                        });
                    }

                    @Override
                    public void onError(RongIMClient.ErrorCode errorCode) {
                        // Errors are only logged; no rows are added.
                        SLog.e("Teams-Log", TAG, "getFileMessage Error : " + errorCode);
                    }
                });
    }

    /**
     * Builds one ItemData per message whose sent status is not CANCELED. The sender is named from
     * the matching StaffInfo, or from the raw sender id when none matches. Visibility is decided
     * from the filtered count, so a result made only of canceled messages still shows the empty
     * layout.
     */
    private void setListAdapterData(List<Message> messages, List<StaffInfo> nameList, FileListActivity.FileListAdapter fileListAdapter) {
        List<FileListActivity.ItemData> fileData = new ArrayList<>();
        for (Message message : messages) {
            if (message.getSentStatus() != Message.SentStatus.CANCELED) {
                FileListActivity.ItemData itemData = new FileListActivity.ItemData();
                itemData.message = message;
                StaffInfo staffInfo = getStaffInfo(nameList, message.getSenderUserId());
                itemData.senderName = staffInfo != null ? staffInfo.getName() : message.getSenderUserId();
                itemData.senderId = message.getSenderUserId();
                fileData.add(itemData);
            }
        }
        if (fileData.size() == 0) {
            linearFileEmptyLayout.setVisibility(View.VISIBLE);
            fileListView.setVisibility(View.GONE);
        } else {
            linearFileEmptyLayout.setVisibility(View.GONE);
            fileListView.setVisibility(View.VISIBLE);
        }
        // setFileData appends to the adapter's list, and notifyDataSetChanged makes the ListView
        // query getCount and getView again.
        fileListAdapter.setFileData(fileData);
        fileListAdapter.notifyDataSetChanged();
    }

    /**
     * Linear search by user id; returns null for a null list or when no record matches, which
     * setListAdapterData turns into "use the id as the name".
     */
    private StaffInfo getStaffInfo(List<StaffInfo> staffList, String senderUserId) {
        if (staffList == null) {
            return null;
        }
        for (StaffInfo staffInfo : staffList) {
            if (senderUserId.equals(staffInfo.getUserId())) {
                return staffInfo;
            }
        }
        return null;
    }

    private class FileListAdapter extends BaseAdapter {
        List<FileListActivity.ItemData> fileData = new ArrayList<>();

        /**
         * Appends rather than replacing, so rows from earlier calls stay in the list.
         */
        public void setFileData(List<FileListActivity.ItemData> data) {
            fileData.addAll(data);
        }

        @Override
        public int getCount() {
            return fileData.size();
        }

        @Override
        public Object getItem(int position) {
            return fileData.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            FileListActivity.ViewHolder holder;
            // Reuses the recycled row and its ViewHolder when one is given, and inflates and tags
            // a new row only when view is null.
            if (view == null) {
                view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.rce_file_list_item, null);
                holder = new FileListActivity.ViewHolder();
                holder.itemIcon = (ImageView) view.findViewById(R.id.rce_portrait);
                holder.itemTitle = (TextView) view.findViewById(R.id.rce_title);
                holder.itemDetail = (TextView) view.findViewById(R.id.rce_detail);
                holder.rce_divider = view.findViewById(R.id.rce_divider);
                view.setTag(holder);
            } else {
                holder = (FileListActivity.ViewHolder) view.getTag();
            }
            final FileListActivity.ItemData itemData = fileData.get(position);
            final Message message = itemData.message;
            // The cast depends on the query in onCreate having requested only file messages.
            final FileMessage fileMessage = (FileMessage) message.getContent();
            String time = TimeUtils.formatData(message.getSentTime());
            String fileSize = convertFileSize(fileMessage.getSize());
            String senderName = itemData.senderName;
            // In group conversations the cached group display name is looked up, with the staff
            // name or id passed along as the third argument.
            if (conversationType == Conversation.ConversationType.GROUP) {
                senderName = GroupTask.getInstance().getStaffDisplayNameInGroupFromCache(targetId, itemData.senderId, senderName);
            }
            // The detail line is the sender name, the formatted send time and the size, separated
            // by single spaces, e.g. ending in "1.50 KB".
            String detailStr = String.format("%s %s %s", senderName, time, fileSize);
            String fileName = fileMessage.getName();
            String fileType = fileMessage.getType();
            holder.itemTitle.setText(fileName);
            holder.itemDetail.setText(detailStr);
            // Hides the divider under the last row only; because views are recycled, the else
            // branch is needed to show it again on a reused row.
            if (position == getCount() - 1) {
                holder.rce_divider.setVisibility(View.GONE);
            } else {
                holder.rce_divider.setVisibility(View.VISIBLE);
            }
            // An empty type gives the generic file icon, and a type equal to "mp3" ignoring case
            // gives the music icon. Otherwise the icon is derived from the file name by
            // FileTypeUtils when the name is non-empty.
            if (TextUtils.isEmpty(fileType)) {
                holder.itemIcon.setImageResource(R.drawable.rce_ic_file);
            } else if (fileType.toLowerCase().equals(FileFormat.MP3.format)) {
                holder.itemIcon.setImageResource(R.drawable.rce_file_icon_music);
            } else if (!TextUtils.isEmpty(fileName)) {
                holder.itemIcon.setImageResource(FileTypeUtils.fileTypeImageId(MultiDexApp.getContext(), fileMessage.getName()));
            }
            // A new listener is set on each bind, so the click uses this row's message rather than
            // the one the recycled view showed before.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Passes both the Message and its FileMessage content to the preview screen.
                    Intent intent = new Intent(FileListActivity.this, RceFilePreviewActivity.class);
                    intent.putExtra(Const.MESSAGE, message);
                    intent.putExtra(Const.FILE_MESSAGE, fileMessage);
                    startActivity(intent);
                }
            });
            return view;
        }

    }

    /**
     * Holds the row's child views in the view tag so recycled rows skip findViewById.
     */
    private static class ViewHolder {
        ImageView itemIcon;
        TextView itemTitle;
        TextView itemDetail;
        View rce_divider;
    }

    /**
     * One row: the message, the sender name resolved in setListAdapterData, and the raw sender id
     * used for the group name lookup.
     */
    private static class ItemData {
        Message message;
        String senderName;
        String senderId;
    }

    /**
     * Picks the first unit the size stays below, using powers of 1024. For example, 500 gives "500
     * B", 1536 gives 1536/1024 = "1.50 KB", and 3145728 gives "3.00 MB"; 1024^3 bytes and above
     * use the "G" suffix.
     */
    private String convertFileSize(long size) {
        long kb = 1024;
        long mb = kb * 1024;
        long gb = mb * 1024;
        if (size < kb) {
            return String.format("%d B", (int) size);
        } else if (size < mb) {
            return String.format("%.2f KB", (float) size / kb);
        } else if (size < gb) {
            return String.format("%.2f MB", (float) size / mb);
        } else {
            return String.format("%.2f G", (float) size / gb);
        }
    }

    /**
     * Pairs file kinds with extension strings; getView compares the lowercased message type
     * against MP3's format.
     */
    private enum FileFormat {
        WORD(0, "doc"), TXT(1, "txt"), MP3(2, "mp3"),
        EXCEL(3, "xlsx"), PDF(4, "pdf"), OTHER(5, ""),
        PPT(6, "ppt");

        private int value;
        private String format;

        FileFormat(int value, String format) {
            this.value = value;
            this.format = format;
        }
    }
}
