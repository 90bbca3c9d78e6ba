/*
 * Turns related-article entries into data-source items for display. convert walks the input in
 * order and calls convertItem for each entry, keeping only non-null results. convertItem drops
 * null and "knowledge" entries and fills the rest with non-null strings.
 */
package io.rong.imkit.model;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class WorkNoticeMessageDataSourceConverter {

    private static final String ACTION_TYPE_URL = "url";
    private WorkNoticeMessageDataSourceConverter() {
    }

    /**
     * Null or empty input returns an immutable empty list, so callers must not add to it. Any
     * other input returns a new mutable list.
     */
    public static List<WorkNoticeMessageDataSourceInfo> convert(List<WorkNoticeMessageRelatedArticle> dataSourceList) {
        if (dataSourceList == null || dataSourceList.isEmpty()) {
            return Collections.emptyList();
        }

        List<WorkNoticeMessageDataSourceInfo> list = new ArrayList<>(dataSourceList.size());
        for (int i = 0; i < dataSourceList.size(); i++) {
            WorkNoticeMessageDataSourceInfo item = convertItem(dataSourceList.get(i), i);
            if (item != null) {
                list.add(item);
            }
        }
        return list;
    }

    public static WorkNoticeMessageDataSourceInfo convertItem(WorkNoticeMessageRelatedArticle article, int index) {
        if (article == null || TextUtils.equals(article.getType(), "knowledge")) {
            return null;
        }
        WorkNoticeMessageDataSourceInfo info = new WorkNoticeMessageDataSourceInfo();
        // The id comes from the position in the input list, not the output list, so skipped
        // entries leave gaps. For [web, knowledge, web] the ids are "1" and "3".
        info.setId(String.valueOf(index + 1));
        info.setType(TextUtils.isEmpty(article.getType()) ? "" : article.getType());
        info.setAvatar("");
        info.setName(TextUtils.isEmpty(article.getName()) ? "" : article.getName());
        info.setDescription("");
        info.setCategory("");
        info.setSubCategory("");
        WorkNoticeMessageChildDataAction action = new WorkNoticeMessageChildDataAction();
        action.setUrl(TextUtils.isEmpty(article.getUrl()) ? "" : article.getUrl());
        // The action type is "url" only when a non-empty url was set; otherwise both url and type
        // are "".
        action.setType(TextUtils.isEmpty(action.getUrl()) ? "" : ACTION_TYPE_URL);
        info.setAction(action);
        return info;
    }
}
