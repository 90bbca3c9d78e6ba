/*
 * Extends the multi-article public service row so that every article in it can be opened or
 * long-pressed. The base class binds the view first; this subclass then wires the inner ListView,
 * reading article p + 1 for list row p, while a click or long click on the whole item acts on the
 * first article. Each article is converted to a PublicArticleItem and handed to
 * PublicServiceItemActionUtil, which opens the detail view or shows the long-press dialog.
 */
package cn.rongcloud.rce.kit.provider;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.xuexiang.xui.adapter.recyclerview.RecyclerViewHolder;

import io.rong.imkit.R;
import io.rong.imkit.feature.publicservice.provider.PublicServiceMultiRichContentMessageProvider;
import io.rong.imkit.model.PublicArticleItem;
import io.rong.imkit.model.UiMessage;
import io.rong.imkit.widget.adapter.IViewProviderListener;
import io.rong.imlib.publicservice.message.PublicServiceMultiRichContentMessage;
import io.rong.message.RichContentItem;

import java.util.ArrayList;
import java.util.List;

public class CustomerPublicServiceMultiRichContentMessageProvider extends PublicServiceMultiRichContentMessageProvider {

    public CustomerPublicServiceMultiRichContentMessageProvider() {
        // Base layout flags: no portrait, row centered horizontally, summary shown without the
        // sender name.
        mConfig.showPortrait = false;
        mConfig.centerInHorizontal = true;
        mConfig.showSummaryWithName = false;
    }

    @Override
    protected void bindMessageContentViewHolder(RecyclerViewHolder baseViewHolder, RecyclerViewHolder adapterViewHolder, PublicServiceMultiRichContentMessage content, UiMessage uiMessage, int i, List<UiMessage> list, IViewProviderListener<UiMessage> iViewProviderListener) {
        // super runs first so the ListView and its content are bound before listeners are attached
        // to it.
        super.bindMessageContentViewHolder(baseViewHolder, adapterViewHolder, content, uiMessage, i, list, iViewProviderListener);
        ArrayList<RichContentItem> msgList = content.getMessages();
        // A missing or empty article list returns before any listener is set on the ListView.
        if (msgList == null || msgList.size() == 0) {
            return;
        }
        ListView lv = baseViewHolder.findViewById(R.id.rc_list);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Row position p reads article p + 1, because article 0 is the one the whole-item
                // click opens; tapping list row 0 therefore opens the second article.
                final PublicArticleItem model = PublicServiceItemActionUtil.getPublicArticleItem((RichContentItem) msgList.get(position + 1));
                PublicServiceItemActionUtil.startPublicServiceMessageItemView(view, uiMessage.getMessage(), model);
            }
        });
        lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                final PublicArticleItem model = PublicServiceItemActionUtil.getPublicArticleItem((RichContentItem) msgList.get(position + 1));
                PublicServiceItemActionUtil.onPublicServiceMessageItemLongClick(view, uiMessage, model);
                // Returning true consumes the long press, so no regular item click follows it.
                return true;
            }
        });
    }

    @Override
    protected boolean onItemClick(RecyclerViewHolder recyclerViewHolder, PublicServiceMultiRichContentMessage content, UiMessage uiMessage, int i, List<UiMessage> list, IViewProviderListener<UiMessage> iViewProviderListener) {
        // An empty list returns false, so the click is left unconsumed.
        if (content.getMessages().size() == 0) {
            return false;
        }
        // A click on the whole item always targets the first article.
        PublicArticleItem model = PublicServiceItemActionUtil.getPublicArticleItem(content.getMessages().get(0));
        // 进入公众号消息详情
        PublicServiceItemActionUtil.startPublicServiceMessageItemView(recyclerViewHolder.itemView, uiMessage.getMessage(), model);
        return true;
    }

    @Override
    protected boolean onItemLongClick(RecyclerViewHolder recyclerViewHolder, PublicServiceMultiRichContentMessage content, UiMessage uiMessage, int i, List<UiMessage> list, IViewProviderListener<UiMessage> iViewProviderListener) {
        if (content.getMessages().size() == 0) {
            return false;
        }
        PublicArticleItem model = PublicServiceItemActionUtil.getPublicArticleItem(content.getMessages().get(0));
        // 公众号消息长按弹框
        PublicServiceItemActionUtil.onPublicServiceMessageItemLongClick(recyclerViewHolder.itemView, uiMessage, model);
        return true;
    }
}
