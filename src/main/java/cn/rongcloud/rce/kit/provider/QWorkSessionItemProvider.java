/*
 * Renders a shared work-session card in the message list and opens its remote URL on click.
 * Binding fills the label, count, title and summary first. Only then can the card width be
 * computed, because applyCardWidth measures the text already set. The width depends on the
 * measured width of the surrounding content view, so when that width is still zero, the sizing is
 * retried once in a posted runnable after layout. The computed text width also bounds the file
 * tags, and up to three non-empty file names share that width equally.
 */
package cn.rongcloud.rce.kit.provider;

import android.content.Context;
import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.rongcloud.rce.kit.R;
import cn.rongcloud.web.CommonDealUrlUtil;

import com.xuexiang.xui.adapter.recyclerview.RecyclerViewHolder;

import io.rong.imkit.conversation.messgelist.provider.BaseMessageItemProvider;
import io.rong.imkit.message.QWorkSessionMessage;
import io.rong.imkit.model.UiMessage;
import io.rong.imkit.utils.RouteUtils;
import io.rong.imkit.widget.adapter.IViewProviderListener;
import io.rong.imlib.model.MessageContent;

import java.util.ArrayList;
import java.util.List;

public class QWorkSessionItemProvider extends BaseMessageItemProvider<QWorkSessionMessage> {
    /**
     * Minimum card width in dp before padding is added; it is converted to pixels with the device
     * density in dp().
     */
    private static final int CONTENT_MIN_DP = 250;
    /**
     * Matches the three tag views listed in bindFileTags, so raising it without adding views would
     * not show more tags.
     */
    private static final int FILE_TAG_LIMIT = 3;

    public QWorkSessionItemProvider() {
        // The card draws its own background, so the standard bubble is turned off.
        mConfig.showContentBubble = false;
    }

    @Override
    public int getItemLayoutId(int viewType) {
        return R.layout.rc_item_qwork_session_message;
    }

    @Override
    protected void bindMessageContentViewHolder(RecyclerViewHolder messageViewHolder, RecyclerViewHolder contentViewHolder, QWorkSessionMessage content, UiMessage uiMessage, int position, List<UiMessage> list, IViewProviderListener<UiMessage> iViewProviderListener) {
        TextView shareLabel = (TextView) messageViewHolder.findViewById(R.id.qwork_share_label);
        TextView countText = (TextView) messageViewHolder.findViewById(R.id.qwork_count);
        TextView titleText = (TextView) messageViewHolder.findViewById(R.id.qwork_title);
        TextView summaryText = (TextView) messageViewHolder.findViewById(R.id.qwork_summary);
        LinearLayout fileRow = (LinearLayout) messageViewHolder.findViewById(R.id.qwork_file_row);
        View card = messageViewHolder.findViewById(R.id.qwork_card);
        View messageContentView = contentViewHolder != null
                ? contentViewHolder.findViewById(io.rong.imkit.R.id.ll_content)
                : null;
        Context context = messageViewHolder.getContext();

        shareLabel.setText(context.getString(io.rong.imkit.R.string.rc_qwork_share));
        countText.setText(content.countText(context));
        titleText.setText(content.getTitle());
        summaryText.setText(content.getSummary());
        // Hiding an empty summary also makes textWidth return 0 for it, so it cannot widen the
        // card.
        summaryText.setVisibility(TextUtils.isEmpty(content.getSummary()) ? View.GONE : View.VISIBLE);

        // A missing content view holder gives width 0 and no view to post to, so the card keeps
        // its layout width and tags are not bound.
        int contentWidth = messageContentView != null ? messageContentView.getWidth() : 0;
        if (contentWidth > 0) {
            applyCardWidth(context, card, titleText, summaryText, fileRow, content, contentWidth);
        } else if (messageContentView != null) {
            // width not yet measured, retry after layout
            messageContentView.post(() -> {
                // Only one retry is made; if the width is still 0 after layout, the card is left
                // unsized.
                int measuredWidth = messageContentView.getWidth();
                if (measuredWidth > 0) {
                    applyCardWidth(context, card, titleText, summaryText, fileRow, content, measuredWidth);
                }
            });
        }
    }

    private void applyCardWidth(Context context, View card, TextView titleText, TextView summaryText, LinearLayout fileRow,
                                QWorkSessionMessage content, int contentWidth) {
        // Example: content width 900px, padding 40, 250dp is 500px at density 2, title measures
        // 700 and summary 300; max text is 860, expected is max(500, 700) + 40 = 740, capped at
        // 900, so the text limit is 700.
        int cardPadding = card.getPaddingStart() + card.getPaddingEnd();
        int maxTextWidth = Math.max(contentWidth - cardPadding, 0);
        int titleWidth = Math.min(textWidth(titleText), maxTextWidth);
        int summaryWidth = Math.min(textWidth(summaryText), maxTextWidth);
        int expectedWidth = Math.max(dp(context, CONTENT_MIN_DP), Math.max(titleWidth, summaryWidth)) + cardPadding;
        // The minimum width never pushes the card beyond the available content width.
        expectedWidth = Math.min(contentWidth, expectedWidth);
        int textMaxWidth = Math.max(expectedWidth - cardPadding, 0);
        titleText.setMaxWidth(textMaxWidth);
        summaryText.setMaxWidth(textMaxWidth);

        ViewGroup.LayoutParams layoutParams = card.getLayoutParams();
        layoutParams.width = expectedWidth;
        card.setLayoutParams(layoutParams);

        bindFileTags(fileRow, content.getFileNames(), textMaxWidth);
    }

    @Override
    protected boolean onItemClick(RecyclerViewHolder messageViewHolder, QWorkSessionMessage content, UiMessage uiMessage, int position, List<UiMessage> list, IViewProviderListener<UiMessage> iViewProviderListener) {
        openRemoteUrl(messageViewHolder.getContext(), content.getRemoteUrl());
        return true;
    }

    @Override
    protected boolean isMessageViewType(MessageContent messageContent) {
        return messageContent instanceof QWorkSessionMessage;
    }

    @Override
    public Spannable getSummarySpannable(Context context, QWorkSessionMessage data) {
        return data == null ? new SpannableString("") : new SpannableString(data.conversationDigest(context));
    }

    private int textWidth(TextView textView) {
        // Hidden or empty text measures as 0, so it never enlarges the card.
        if (textView.getVisibility() != View.VISIBLE || TextUtils.isEmpty(textView.getText())) {
            return 0;
        }
        // Measures the text as a single unwrapped line with the view's own paint, rounded up to
        // whole pixels.
        return (int) Math.ceil(textView.getPaint().measureText(textView.getText().toString()));
    }

    private int dp(Context context, int dpValue) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpValue, context.getResources().getDisplayMetrics());
    }

    private void bindFileTags(LinearLayout fileRow, List<String> fileNames, int availableWidth) {
        List<String> names = new ArrayList<>();
        // Null or empty names are skipped, and the loop stops after three kept names, so later
        // names are ignored.
        if (fileNames != null) {
            for (String fileName : fileNames) {
                if (!TextUtils.isEmpty(fileName)) {
                    names.add(fileName);
                    if (names.size() == FILE_TAG_LIMIT) {
                        break;
                    }
                }
            }
        }

        int[] tagIds = new int[]{R.id.qwork_file_1, R.id.qwork_file_2, R.id.qwork_file_3};
        // No usable names hides the whole row, and the tag views are not touched.
        if (names.isEmpty()) {
            fileRow.setVisibility(View.GONE);
            return;
        }

        fileRow.setVisibility(View.VISIBLE);
        int spacing = fileRow.getResources().getDimensionPixelSize(R.dimen.qwork_file_tag_spacing);
        // Splits the width evenly after the gaps, for example 700px, spacing 8 and three names
        // give (700 - 16) / 3 = 228px per tag; the floor at 0 covers very narrow cards.
        int tagMaxWidth = Math.max((availableWidth - spacing * (names.size() - 1)) / names.size(), 0);
        for (int i = 0; i < tagIds.length; i++) {
            TextView tagText = fileRow.findViewById(tagIds[i]);
            if (i < names.size()) {
                tagText.setVisibility(View.VISIBLE);
                tagText.setText(names.get(i));
                tagText.setMaxWidth(tagMaxWidth);
            } else {
                // Unused tag views are hidden, so a recycled card showing fewer files does not
                // keep the previous message's tags.
                tagText.setVisibility(View.GONE);
            }
        }
    }

    private void openRemoteUrl(Context context, String remoteUrl) {
        // A missing URL or context makes the click a no-op, though onItemClick still reports it
        // handled.
        if (TextUtils.isEmpty(remoteUrl) || context == null) {
            return;
        }

        // URLs that CommonDealUrlUtil treats as scheme URLs are started as activities; all others
        // open in the in-app web page.
        if (CommonDealUrlUtil.isSchemeUrl(Uri.parse(remoteUrl))) {
            CommonDealUrlUtil.startActivity(context, remoteUrl);
        } else {
            RouteUtils.routeToWebActivity(context, remoteUrl);
        }
    }
}
