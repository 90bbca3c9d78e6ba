/*
 * Searches weekly reports through a Retrofit ISearchService created in the constructor. Each
 * request asks for page 1 with pageSize, and the results, or an empty list on error, go to the
 * SearchManager. Every result uses one layout and one holder type, which shows the title, a
 * highlighted content snippet, and the author with the period. The server marks matches in the
 * snippet with <em> tags. These are renamed to a custom highlight tag and parsed by Html.fromHtml
 * with a tag handler that colors the text between the opening and closing tags. The span start
 * lives in the module field startIndex, which all holders share. A click records two analytics
 * events and then routes to the weekly details screen.
 */
package cn.rongcloud.searchx.modules;

import android.content.Context;
import android.text.Editable;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import cn.rongcloud.BaseApplication;
import cn.rongcloud.common.net.client.ErrorCodeResult;
import cn.rongcloud.common.net.client.ResultCallBack;
import cn.rongcloud.common.net.client.RetrofitClient;
import cn.rongcloud.common.util.KeyBoardUtil;
import cn.rongcloud.contact.R;
import cn.rongcloud.esreport.EsReportUtils;
import cn.rongcloud.radar.RadarUtils;
import cn.rongcloud.searchx.BackStackManager;
import cn.rongcloud.searchx.service.ISearchService;
import cn.rongcloud.searchx.viewHolder.BaseResultItemViewHolder;

import io.rong.common.RLog;
import io.rong.imkit.model.internal.InternaWeekSearchInfo;
import io.rong.imkit.utils.RouteUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xml.sax.XMLReader;

/**
 * 周报搜索
 */
public class WeeklySearchModule extends SimpleSearchModule<InternaWeekSearchInfo> {

    private static final String TAG = "WorkspaceAppSearchModule";

    private final ISearchService iSearchService;

    /**
     * Written by HighLightTagHandler and meaningful only within a single fromHtml call. With
     * nested highlight tags, the latest opening tag overwrites the start.
     */
    private int startIndex;
    private int stopIndex;

    public WeeklySearchModule() {
        // One service instance is created per module and reused for every search.
        iSearchService = RetrofitClient.newInstance().createService(ISearchService.class);
    }

    @Override
    public int getPriority() {
        return SearchModuleConfig.Priority.WEEKLY.value;
    }

    @Override
    public void search(String keyword) {
        searchKeyWord = keyword;   // 请求接口进行数据查询
        Map<String, Object> params = new HashMap<>();
        params.put("keyword", keyword);
        params.put("pageSize", pageSize);
        // pageNum is always 1 and pageOffset is not sent, so changeOffset and resetOffset do not
        // change what this request asks for.
        params.put("pageNum", 1);

        iSearchService.searchWeekly(ISearchService.WEEKLY_SEARCH, params).enqueue(new ResultCallBack<List<InternaWeekSearchInfo>>() {
            @Override
            public void onResponse(List<InternaWeekSearchInfo> weeklySearchInfoList) {
                searchManager.onModuleSearchComplete(WeeklySearchModule.this, keyword,
                        weeklySearchInfoList);
            }

            @Override
            public void onError(ErrorCodeResult errorCode) {
                searchManager.onModuleSearchComplete(WeeklySearchModule.this, keyword,
                        new ArrayList<>());
            }
        });
    }

    @Override
    public String getCategoryName(Context context) {
        return context.getString(R.string.qf_txt_weekly_title);
    }

    @Override
    public String getHint(Context context) {
        return context.getString(R.string.qf_txt_weekly_placeholder);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, InternaWeekSearchInfo resultItem, boolean logMatchRichContentItem) {
        // Any other holder type is only logged; nothing is bound.
        if (holder instanceof WeeklySearchViewHolder) {
            ((WeeklySearchViewHolder) holder).update(resultItem);
        } else {
            RLog.e(TAG, holder.getClass() + "");
        }
    }

    @Override
    public void onItemClick(Context context, BackStackManager backStackManager, InternaWeekSearchInfo resultItem) {
        // Rapid repeated taps are dropped, so neither event is reported twice.
        if (KeyBoardUtil.isFastDoubleClick()) {
            return;
        }

        // The event label joins the nick name and the period name with an underscore.
        RadarUtils.getInstance().onEventVersion2("click_search_result", resultItem.getNickName() + "_" + resultItem.getPeriodName(), "weekly");
        long weeklyId = resultItem.getWeeklyId();
        EsReportUtils.getInstance().reportSearchResultClick("weekly", String.valueOf(weeklyId), searchKeyWord);
        RouteUtils.routeToWeeklyDetailsActivity(context, weeklyId);
    }

    @Override
    public int getItemViewType(InternaWeekSearchInfo weeklySearchInfo, int position) {
        // The same layout is returned for every item and position, so this module shows no footer
        // row.
        return R.layout.rce_searchx_weekly_result_item;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(View view, int viewType, List list) {
        // The view type is ignored, because getItemViewType only ever returns one layout.
        return new WeeklySearchViewHolder(view, false);
    }

    @Override
    public int getTotalSearchResultCount(List list) {
        // Counts the list passed in, unlike modules that keep totalSearchResultCount. A null list
        // would throw here.
        return list.size();
    }

    @Override
    public String getSearchWord() {
        return searchKeyWord;
    }

    @Override
    public int getItemCount(List list) {
        if (list == null) {
            return 0;
        }
        return list.size();
    }

    @Override
    public void changeOffset() {
        pageOffset += pageSize;
    }

    @Override
    public void resetOffset() {
        pageOffset = 0;
    }

    @Override
    public int getPageOffset() {
        return pageOffset;
    }

    private class WeeklySearchViewHolder extends BaseResultItemViewHolder<InternaWeekSearchInfo> {

        private TextView tvUserName;

        public WeeklySearchViewHolder(View itemView, boolean largerLeftAvatar) {
            super(itemView, largerLeftAvatar);
            tvUserName = itemView.findViewById(R.id.rce_username);
        }

        @Override
        public void update(InternaWeekSearchInfo resultItem) {
            super.update(resultItem);

            // A null item keeps whatever the base update left in the views.
            if (resultItem == null) return;
            String title = resultItem.getTitle();
            this.title.setText(title);
            String highLightContent = resultItem.getHighLightContent();
            if (!TextUtils.isEmpty(highLightContent)) {
                // 内容中包含<em> </em>标签
                if (highLightContent.contains("<em>") && highLightContent.contains("</em>")) {
                    // For example, "a <em>b</em>" becomes "##a <highlight>b</highlight>". The
                    // two-character prefix is removed again after parsing.
                    String content = "##" + highLightContent.replace("<em>", "<highlight>").replace("</em>", "</highlight>");
                    try {
                        // If the parse or the cast throws, the catch below shows the prepared
                        // string as plain text, including the "##" prefix and the highlight tags.
                        SpannableStringBuilder spannableStringBuilder =
                                (SpannableStringBuilder) Html.fromHtml(content, null, new HighLightTagHandler());
                        // 去除前两个字符
                        if (spannableStringBuilder.length() > 2) {
                            spannableStringBuilder.delete(0,2);
                        }
                        detail.setText(spannableStringBuilder);
                    } catch (Exception e) {
                        detail.setText(content);
                    }
                } else {
                    // The tags are parsed only when both an opening and a closing em tag are
                    // present. Otherwise the snippet is shown as raw text.
                    detail.setText(highLightContent);
                }
                detail.setVisibility(View.VISIBLE);
            } else {
                detail.setText("");
                detail.setVisibility(View.GONE);
            }


            String nickName = resultItem.getNickName();
            String periodName = resultItem.getPeriodName();
            // Joined with a full-width comma. A null nick name or period name appears as the text
            // "null".
            tvUserName.setText(nickName + "，" + periodName);
        }


        private class HighLightTagHandler implements Html.TagHandler {
            @Override
            public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {
                // Html.fromHtml passes tags it does not handle itself to this handler. Every tag
                // except highlight is ignored here.
                if (TextUtils.isEmpty(tag)) {
                    return;
                }
                if (tag.equalsIgnoreCase("highlight")) {
                    if (opening) {
                        startHighlight(tag, output, xmlReader);
                    } else {
                        endHighlight(tag, output, xmlReader);
                    }
                }
            }

            private void startHighlight(String tag, Editable output, XMLReader xmlReader) {
                // The text length at the opening tag is where the colored span starts.
                startIndex = output.length();
            }

            private void endHighlight(String tag, Editable output, XMLReader xmlReader) {
                stopIndex = output.length();
                // For "##a <highlight>b</highlight>", the opening tag is reached at length 4 and
                // the closing tag at length 5, so the span covers [4,5). Deleting the two prefix
                // characters afterwards shifts it to [2,3), which covers "b".
                output.setSpan(new ForegroundColorSpan(BaseApplication.getContext().getResources().getColor(R.color.qf_color_search_highlight)), startIndex, stopIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

        }
    }
}
