/*
 * Search category for favorited files. It asks the favorites search only for the file type,
 * inflates the file row layout and binds each result. The row holder decodes the stored content
 * into a FileMessage and puts it on the favorite's message, where the base class's tap and forward
 * handling read it. The row shows the file type icon, formatted size, name with the keyword
 * highlighted, and a deleted label for files older than TimeUtil's limit. The count, paging,
 * attach-tag and search-word methods return fixed zero or null values.
 */
package com.brivario.teams.favorites.module;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import cn.rongcloud.BaseApplication;
import cn.rongcloud.common.application.MultiDexApp;
import cn.rongcloud.common.util.TimeUtil;
import cn.rongcloud.searchx.common.StyledTextView;

import com.brivario.teams.R;
import com.brivario.teams.favorites.FavoritesUtils;
import com.brivario.teams.favorites.UIFavoritesInfo;
import com.brivario.teams.favorites.viewholder.BaseSearchViewHolder;

import io.rong.imkit.rcelib.utils.SearchUtils;
import io.rong.imkit.utils.FileTypeUtils;
import io.rong.imlib.model.Message;
import io.rong.message.FileMessage;

import java.util.List;

public class FileMessageSearchModule extends FavoritesSimpleSearchModule {
    /**
     * Static, so it takes the context through its constructor rather than from the enclosing
     * module.
     */
    static class FileFavoritesSearchViewHolder extends BaseSearchViewHolder {
        private ImageView fileTypeImage;
        private StyledTextView fileName;
        private TextView fileSize;
        private TextView fileStatus;

        public FileFavoritesSearchViewHolder(Context context, View itemView) {
            super(context, itemView);
            fileTypeImage = itemView.findViewById(R.id.rce_favorites_item_file_type);
            fileName = itemView.findViewById(R.id.rce_favorites_item_file_name);
            fileSize = itemView.findViewById(R.id.rce_favorites_item_file_size);
            fileStatus = itemView.findViewById(R.id.rce_favorites_item_file_status);
        }

        @Override
        public void update(UIFavoritesInfo data) {
            super.update(data);
            Message message = renderMessage(data);
            // Decodes the favorite's content string by type into message content. The cast assumes
            // the module only receives file favorites, as getSearchType requests.
            FileMessage fileMessage = (FileMessage) FavoritesUtils.renderByteToMessageContent(getContext(), message, data.getFavoritesInfo().getType(), data.getFavoritesInfo().getFavoritesContentInfo().getContent().getBytes());
            message.setContent(fileMessage);
            // Storing the rebuilt message on data is what lets onItemClick and
            // showSingleForwardDialog cast its content later.
            data.setMessage(message);
            fileTypeImage.setImageResource(FileTypeUtils.fileTypeImageId(MultiDexApp.getContext(), fileMessage.getName()));
            long fileLength = fileMessage.getSize();
            fileSize.setText(FileTypeUtils.formatFileSize(fileLength));
            if (isKeyWordBrightDisplay) {
                // A null range means the keyword is not in the name, so plain text is shown.
                // Otherwise the end index is passed plus one, so a range of 0 to 2 becomes the
                // styled span 0 to 3.
                range = SearchUtils.rangeOfKeyword(fileMessage.getName(), keyword);
                if (range != null) {
                    fileName.setTextAndStyle(fileMessage.getName(), range.getStart(), range.getEnd() + 1);
                } else {
                    fileName.setText(fileMessage.getName());
                }
            } else {
                fileName.setText(fileMessage.getName());
            }
            // Uses only the age test, without the host and local-file checks in onItemClick. A row
            // can therefore say deleted while tapping it still opens a local copy.
            if (TimeUtil.isBeforeTimeDuration(message.getSentTime())) {
                fileStatus.setTextColor(BaseApplication.getContext().getResources().getColor(io.rong.imkit.R.color.qf_color_chat_tab_file_text_delete));
                fileStatus.setText(io.rong.imkit.R.string.qf_txt_file_delete);
                fileStatus.setVisibility(View.VISIBLE);
            } else {
                fileStatus.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public String getHint(Context context) {
        return context.getString(R.string.favorites_search_file_category_hint);
    }

    @Override
    public int getItemViewType(UIFavoritesInfo data, int position) {
        // The layout id doubles as the view type, which the base class inflates directly.
        return R.layout.rce_favorites_item_file;
    }

    @Override
    public String getCategoryName(Context context) {
        return context.getString(R.string.favorites_search_file_category);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(View itemView) {
        return new FileFavoritesSearchViewHolder(context, itemView);
    }

    @Override
    public List<String> getSearchType() {
        // Refills the shared list, so exactly one type is searched.
        typesList.clear();
        typesList.add("RC:FileMsg");
        return typesList;
    }

    @Override
    public int getTotalSearchResultCount(List allSearchResult) {
        return 0;
    }

    @Override
    public int getItemCount(List moduleSearchResult) {
        return 0;
    }

    @Override
    public int getPageOffset() {
        return 0;
    }

    @Override
    public void resetOffset() {

    }

    @Override
    public void changeOffset() {

    }

    @Override
    public long getAttachTag() {
        return 0;
    }

    @Override
    public void setAttachTag(long attachTag) {

    }

    @Override
    public String getSearchWord() {
        return null;
    }
}
