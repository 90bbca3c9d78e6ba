/*
 * Search module for cloud documents. search() posts the keyword to ISearchService, then builds
 * each result's URL from the doc server address, a type path and the guid. It saves the results
 * through CloudDocDBImpl when that helper exists and passes the list to searchManager. Rows show
 * the icon, a name and a snippet whose <em> markers become colored spans via HighLightTagHandler,
 * plus an update or creation time. A click goes to an injected listener when one is set; otherwise
 * it is reported and the document's web page opens.
 */
package cn.rongcloud.searchx.modules;

import android.content.Context;
import android.text.Editable;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import cn.rongcloud.BaseApplication;
import cn.rongcloud.common.manager.ServerAddressManager;
import cn.rongcloud.common.net.client.ErrorCodeResult;
import cn.rongcloud.common.net.client.ResultCallBack;
import cn.rongcloud.common.net.client.RetrofitClient;
import cn.rongcloud.common.util.KeyBoardUtil;
import cn.rongcloud.common.util.TimeUtil;
import cn.rongcloud.common.util.log.SLog;
import cn.rongcloud.contact.R;
import cn.rongcloud.esreport.EsReportUtils;
import cn.rongcloud.radar.RadarUtils;
import cn.rongcloud.searchx.BackStackManager;
import cn.rongcloud.searchx.service.ISearchService;
import cn.rongcloud.searchx.viewHolder.BaseResultItemViewHolder;

import io.rong.common.RLog;
import io.rong.imkit.GlideKitImageEngine;
import io.rong.imkit.database.impl.CloudDocDBImpl;
import io.rong.imkit.model.internal.InternaSearchCloudDocInfo;
import io.rong.imkit.utils.OgUrlParserUtils;
import io.rong.imkit.utils.RouteUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xml.sax.XMLReader;

public class CloudDocSearchModule extends SimpleSearchModule<InternaSearchCloudDocInfo> {
    private static final String TAG = "CloudDocSearchModule";
    /**
     * Output length at the latest opening highlight tag. Only HighLightTagHandler writes and reads
     * it, together with stopIndex, so each span starts at the most recent opening tag.
     */
    private int startIndex;
    private int stopIndex;
    /**
     * Only the no-argument constructor creates it, so only those instances save results to the
     * database.
     */
    private CloudDocDBImpl cloudDocDBImpl;
    private ISearchService iSearchService;
    private String[] exceptIds;

    /**
     * Leaves cloudDocDBImpl null, so results from this instance are never saved locally.
     */
    public CloudDocSearchModule(String[] exceptIds) {
        this.exceptIds = exceptIds;
        iSearchService = RetrofitClient.newInstance().createService(ISearchService.class);
    }

    public CloudDocSearchModule() {
        this.cloudDocDBImpl = new CloudDocDBImpl();
        iSearchService = RetrofitClient.newInstance().createService(ISearchService.class);
    }

    @Override
    public int getPriority() {
        return SearchModuleConfig.Priority.CLOUD_DOC.value;
    }

    @Override
    public void search(String keyword) {
        // No empty-keyword check here: any keyword, empty included, is sent.
        searchKeyWord = keyword;
        Map<String, Object> params = new HashMap<>();
        // Sent as a single "keyword" entry in the request map.
        params.put("keyword", keyword);
        iSearchService.searchCloudDoc(ISearchService.CLOUD_DOC_SEARCH, params)
                .enqueue(new ResultCallBack<List<InternaSearchCloudDocInfo>>() {
                    @Override
                    public void onResponse(List<InternaSearchCloudDocInfo> result) {
                        // URLs are filled in before the list reaches the manager, so later clicks
                        // can read getUrl.
                        handleData(result, true);
                        searchManager.onModuleSearchComplete(CloudDocSearchModule.this, keyword, result);

                    }


                    @Override
                    public void onError(ErrorCodeResult errorResult) {
                        // Errors complete with an empty list, so the manager still hears back for
                        // this keyword.
                        searchManager.onModuleSearchComplete(CloudDocSearchModule.this, keyword, new ArrayList<>());
                    }
                });
    }

    /**
     * With save false nothing happens. With true, each item's URL is rewritten in place and the
     * list is then stored if a database helper exists.
     */
    private void handleData(List<InternaSearchCloudDocInfo> result, boolean save) {
        if (save) {
            // build each document's url
            for (InternaSearchCloudDocInfo data : result) {
                String guid = data.getGuid();
                String docType = OgUrlParserUtils.getMiddleByDocType(data.getType(), data.getSpace());
                // The URL is the server address, then the type path, then the guid; for example
                // "S/" + "d/" + "g1" gives "S/d/g1".
                data.setUrl(ServerAddressManager.getInstance().getServerAddress().getDocServer() + docType + guid);
            }
            if (cloudDocDBImpl != null) {
                SLog.d("Teams-Log", TAG, "saveInfoToDB云文档搜索数据保存到数据库", true);
                cloudDocDBImpl.saveInfoToDB(result);
            }
        }


    }

    @NonNull
    @Override
    public String getCategoryName(@NonNull Context context) {
        return context.getString(R.string.qf_txt_cloud_doc_title);
    }

    @Override
    public String getHint(@NonNull Context context) {
        return context.getString(R.string.qf_txt_cloud_doc_placeholder);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, InternaSearchCloudDocInfo item, boolean isPaused) {
        // Holders of any other type are only logged, and no data is bound.
        if (holder instanceof CloudDocSearchViewHolder) {
            ((CloudDocSearchViewHolder) holder).update(item);
        } else {
            RLog.e(TAG, holder.getClass() + "");
        }
    }

    @Override
    public void onItemClick(Context context, BackStackManager backStack, InternaSearchCloudDocInfo searchNetFileInfo) {
        if (KeyBoardUtil.isFastDoubleClick()) {
            return;
        }
        // An injected listener takes over the click completely, with no report or navigation.
        if (onSearchResultItemClickListener != null) {
            onSearchResultItemClickListener.onResultItemClick(searchNetFileInfo);

        } else {
            //搜索结果ES上报
            EsReportUtils.getInstance().reportSearchResultClick("clouddoc", searchNetFileInfo.getGuid(),searchKeyWord);
            // Analytics event carrying the document name and the type "doc".
            RadarUtils.getInstance().onEventVersion2("click_search_result",
                    searchNetFileInfo.getName(),"doc");
            // Opens the URL built in handleData, so it relies on that step having run for this
            // item.
            RouteUtils.routeToCloudDocWebActivity(context, searchNetFileInfo.getUrl(), "", "cloud_doc", true, true);
        }
    }

    @Override
    public int getItemViewType(InternaSearchCloudDocInfo itemData, int position) {
        return R.layout.rce_searchx_cloud_doc_result_item;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(View itemView, int viewType, List<InternaSearchCloudDocInfo> data) {
        // Cloud doc rows are created with inSlideFrame set to true.
        return new CloudDocSearchViewHolder(itemView, true);
    }

    @Override
    public int getTotalSearchResultCount(List<InternaSearchCloudDocInfo> data) {
        // Counts every returned item and expects a non-null list.
        return data.size();
    }

    @Override
    public String getSearchWord() {
        return searchKeyWord;
    }

    @Override
    public int getItemCount(List<InternaSearchCloudDocInfo> moduleData) {
        if (moduleData == null) {
            return 0;
        }
        return moduleData.size();
    }

    @Override
    public void changeOffset() {

    }

    @Override
    public void resetOffset() {
        pageOffset = 0;
    }

    @Override
    public int getPageOffset() {
        return pageOffset;
    }

    private class CloudDocSearchViewHolder extends BaseResultItemViewHolder<InternaSearchCloudDocInfo> {
        protected TextView updateTime;

        public CloudDocSearchViewHolder(@NonNull View itemView, boolean inSlideFrame) {
            super(itemView, inSlideFrame);

            updateTime = itemView.findViewById(R.id.tv_time_update);
        }

        @Override
        public void update(InternaSearchCloudDocInfo data) {
            super.update(data);
            Context context = title.getContext();
            // The document icon URL is loaded into the portrait view.
            GlideKitImageEngine.getInstance().loadImage(context, data.getIcon(), portrait);
//            高亮处理
            String docName = data.getHighLight().getName();
            String detailStr = data.getHighLight().getContent();
            if (!TextUtils.isEmpty(docName)) {
                // Only names containing both markers are parsed as HTML. Others are shown as they
                // are.
                if (docName.contains("<em>") && docName.contains("</em>")) {
                    // Renaming <em> to a custom tag makes Html.fromHtml hand it to
                    // HighLightTagHandler instead of applying its own styling. For example,
                    // "a<em>b</em>" becomes "##a<highlight>b</highlight>", which parses to "##ab"
                    // with "b" colored.
                    String docNameTemp = "##" + docName.replace("<em>", "<highlight>");
                    String highLightTitle = docNameTemp.replace("</em>", "</highlight>");
                    try {
                        // The cast expects fromHtml to return a SpannableStringBuilder. Any
                        // exception falls back to the marked-up string, "##" prefix included.
                        SpannableStringBuilder fromHtml = (SpannableStringBuilder) Html.fromHtml(highLightTitle, null, new HighLightTagHandler());
                        // Removes the two-character "##" prefix. The spans shift left with the
                        // deletion, so "##ab" becomes "ab" with "b" still colored.
                        if (fromHtml.length() > 2) {
                            fromHtml.delete(0, 2);
                        }
                        title.setText(fromHtml);
                    } catch (Exception e) {
                        title.setText(highLightTitle);
                    }
                } else {
                    title.setText(docName);
                }
            } else {
                title.setText(data.getName());
            }
            if (!TextUtils.isEmpty(detailStr)) {
                // The snippet follows the same marker, prefix and fallback steps as the name.
                if (detailStr.contains("<em>") && detailStr.contains("</em>")) {
                    String detailTemp = "##" + detailStr.replace("<em>", "<highlight>");
                    String detailS = detailTemp.replace("</em>", "</highlight>");
                    try {
                        SpannableStringBuilder fromHtml = (SpannableStringBuilder) Html.fromHtml(detailS, null, new HighLightTagHandler());
                        if (fromHtml.length() > 2) {
                            fromHtml.delete(0, 2);
                        }
                        detail.setText(fromHtml);
                    } catch (Exception e) {
                        detail.setText(detailS);
                    }
                } else {
                    detail.setText(detailStr);
                }
            } else {
                // With no snippet, a fixed string resource is shown instead.
                detail.setText(R.string.qf_chat_details_item_file);
            }
            // Formatted as yyyy-MM-dd HH:mm. If that yields an empty string, the creation time is
            // shown instead, without the update suffix.
            String updateTimeS = TimeUtil.formatTimeSimpleToString(data.getUpdateAt(), "yyyy-MM-dd HH:mm");

            if (!TextUtils.isEmpty(updateTimeS)) {
                // The localized update suffix is appended directly after the time.
                String updateTimeStr = updateTimeS + updateTime.getContext().getString(R.string.qf_txt_update);
                updateTime.setText(updateTimeStr);
            } else {
                String createdTime = TimeUtil.formatTimeSimpleToString(data.getCreatedAt(), "yyyy-MM-dd HH:mm");
                updateTime.setText(createdTime);
            }
        }
    }

    /**
     * Acts only on tags named highlight, ignoring case. Other tags passed in are left alone.
     */
    private class HighLightTagHandler implements Html.TagHandler {
        @Override
        public void handleTag(boolean isStart, String tag, Editable output, XMLReader xmlReader) {
            if (!TextUtils.isEmpty(tag) && tag.equalsIgnoreCase("highlight")) {
                if (isStart) {
                    startHighlight(tag, output, xmlReader);
                } else {
                    endHighlight(tag, output, xmlReader);
                }
            }

        }

        private void startHighlight(String tag, Editable output, XMLReader xmlReader) {
            // Records where the highlighted text begins in the output built so far.
            startIndex = output.length();
        }

        private void endHighlight(String tag, Editable output, XMLReader xmlReader) {
            stopIndex = output.length();

            // Colors the text appended since the opening tag. For example, with output "##a"
            // (length 3) at the start and "##ab" (length 4) at the end, the span [3, 4) colors
            // "b".
            ForegroundColorSpan bgSpan = new ForegroundColorSpan(BaseApplication.getContext().getResources().getColor(R.color.qf_color_search_highlight));
            output.setSpan(bgSpan, startIndex, stopIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        }

    }
}
