/*
 * Shows a favorited file: a type icon picked from the file name, the name, the formatted size and
 * an optional "deleted" status. The stored content is parsed into a FileMessage, which also
 * becomes the row's message.
 */
package com.brivario.teams.favorites.viewholder;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.rongcloud.BaseApplication;
import cn.rongcloud.common.application.MultiDexApp;
import cn.rongcloud.common.util.TimeUtil;
import cn.rongcloud.searchx.common.StyledTextView;

import com.brivario.teams.R;
import com.brivario.teams.favorites.FavoritesUtils;
import com.brivario.teams.favorites.UIFavoritesInfo;

import io.rong.imkit.utils.FileTypeUtils;
import io.rong.imlib.model.Message;
import io.rong.message.FileMessage;

/**
 * 文件消息
 * 布局：基础信息+文件信息布局
 */
public class FileFavoritesViewHolder extends BaseFeedViewHolder {
    private ImageView fileTypeImage;
    private StyledTextView fileName;
    private TextView fileSize;
    private TextView fileStatus;
    public FileFavoritesViewHolder(Context context, View inflate) {
        super(context, inflate);
        fileTypeImage = inflate.findViewById(R.id.rce_favorites_item_file_type);
        fileName = inflate.findViewById(R.id.rce_favorites_item_file_name);
        fileSize = inflate.findViewById(R.id.rce_favorites_item_file_size);
        fileStatus = inflate.findViewById(R.id.rce_favorites_item_file_status);
    }

    @Override
    public void update(UIFavoritesInfo uiFavoritesInfo) {
        super.update(uiFavoritesInfo);

        Message message = renderMessage(uiFavoritesInfo);
        // The cast assumes this holder is only used for file favorites.
        FileMessage fileMessage = (FileMessage) FavoritesUtils.renderByteToMessageContent(getContext(), message, uiFavoritesInfo.getFavoritesInfo().getType(), uiFavoritesInfo.getFavoritesInfo().getFavoritesContentInfo().getContent().getBytes());

        message.setContent(fileMessage);

        uiFavoritesInfo.setMessage(message);

        // The icon is chosen from the file name alone, using the application context.
        fileTypeImage.setImageResource(FileTypeUtils.fileTypeImageId(MultiDexApp.getContext(), fileMessage.getName()));
        fileName.setText(fileMessage.getName());

        long fileSize = fileMessage.getSize();
        // The raw byte count becomes a readable size string through FileTypeUtils.
        this.fileSize.setText(FileTypeUtils.formatFileSize(fileSize));

        // 文件是否已删除
        if (TimeUtil.isBeforeTimeDuration(message.getSentTime())) {
            // The sent time here is the favorite's create date from renderMessage. Whether the
            // file shows as deleted depends on when it was favorited, as judged by
            // TimeUtil.isBeforeTimeDuration.
            fileStatus.setTextColor(BaseApplication.getContext().getResources().getColor(io.rong.imkit.R.color.qf_color_chat_tab_file_text_delete));
            fileStatus.setText(io.rong.imkit.R.string.qf_txt_file_delete);
            fileStatus.setVisibility(View.VISIBLE);
        } else {
            // Explicitly hidden so a reused row doesn't keep another file's deleted status.
            fileStatus.setVisibility(View.GONE);
        }
    }
}
