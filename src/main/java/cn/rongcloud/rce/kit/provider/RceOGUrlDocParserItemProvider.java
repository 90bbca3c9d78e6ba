/*
 * Renders link-preview messages whose url type is "shi_mo_doc" as document cards. Each card has a
 * title, a file-type badge coloured by document type, and a preview image with a fallback
 * drawable. Binding sets the left bubble background on the container, wires a copy button that
 * puts the link on the clipboard, and then fills the card through processText. Tapping the card
 * opens the cloud document web activity with the link, and the conversation summary shows the
 * link's title.
 */
package cn.rongcloud.rce.kit.provider;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.rongcloud.common.net.repo.CreateDocInfo;
import cn.rongcloud.common.util.ToastUtil;
import cn.rongcloud.common.util.log.SLog;
import cn.rongcloud.rce.kit.R;

import com.bumptech.glide.Glide;
import com.xuexiang.xui.adapter.recyclerview.RecyclerViewHolder;

import io.rong.imkit.conversation.messgelist.provider.BaseMessageItemProvider;
import io.rong.imkit.message.OGUrlParserContentMessage;
import io.rong.imkit.model.UiMessage;
import io.rong.imkit.utils.RouteUtils;
import io.rong.imkit.widget.adapter.IViewProviderListener;
import io.rong.imlib.model.MessageContent;

import java.util.List;

public class RceOGUrlDocParserItemProvider extends BaseMessageItemProvider<OGUrlParserContentMessage> {

    private static final String TAG = "RceOGUrlDocParserItemProvider";

    public RceOGUrlDocParserItemProvider() {
        super();
        mConfig.showContentBubble = false;
        mConfig.showReadState = true;
    }

    /**
     * The badge colour comes from comparing the file type with CreateDocInfo.DocType values.
     * NEWDOC and MODOC share the doc colour, and any type that matches no branch gets the others
     * colour.
     */
    private void processText(RecyclerViewHolder holder, OGUrlParserContentMessage msg) {
        TextView ogTitle = (TextView) holder.findViewById(R.id.tv_og_title);
        TextView ogFileType = (TextView) holder.findViewById(R.id.tv_og_file_type);
        ImageView ogImage = (ImageView) holder.findViewById(R.id.iv_history_og_image_url);

        msg.getOgUrl();
        ogTitle.setText(msg.getOgTitle() );

        String fileType = msg.getFileType();
        if (TextUtils.equals(fileType, CreateDocInfo.DocType.NEWDOC.getValue()) || TextUtils.equals(fileType, CreateDocInfo.DocType.MODOC.getValue())) {
            ogFileType.setBackgroundResource(R.color.qf_color_og_doc);
        } else if (TextUtils.equals(fileType, CreateDocInfo.DocType.MOSHEET.getValue())) {
            ogFileType.setBackgroundResource(R.color.qf_color_og_sheet);
        } else if (TextUtils.equals(fileType,CreateDocInfo.DocType.PPT.getValue())) {
            ogFileType.setBackgroundResource(R.color.qf_color_og_ppt);
        }  else if (TextUtils.equals(fileType,CreateDocInfo.DocType.MINDMAP.getValue())) {
            ogFileType.setBackgroundResource(R.color.qf_color_og_mindmaps);
        }  else {
            //其他类型统一使用该背景色
            ogFileType.setBackgroundResource(R.color.qf_color_og_others);
        }
        // If the image fails to load, Glide shows the create-doc drawable instead.
        Glide.with(holder.getContext()).load(msg.getOgImageUrl()).error(R.drawable.qf_ic_create_doc).into(ogImage);
    }

    @Override
    public int getItemLayoutId(int i) {
        return R.layout.rce_item_ogurl_doc_parser_message_no_other;
    }

    @Override
    protected void bindMessageContentViewHolder(RecyclerViewHolder holder, RecyclerViewHolder rootHolder, OGUrlParserContentMessage content, UiMessage message, int position, List<UiMessage> uiMessages, IViewProviderListener<UiMessage> listener) {
        View containerView = holder.getView(R.id.container_no_other);
        ImageView copyView = (ImageView) holder.findViewById(R.id.iv_copy);
        // The bubble is set here by hand because showContentBubble is off.
        containerView.setBackground(holder.getContext().getResources().getDrawable(R.drawable.comm_ic_bubble_left));
        // setPadding comes after setBackground because setting a drawable background can apply
        // that drawable's padding to the view.
        containerView.setPadding(0, 0, 0, 0);
        Log.d(TAG, "1122bindMessageContentViewHolder: RceOGUrlDocParserItemProvider");
        // The listener reads the link from content at tap time, so it copies the link of the
        // message that was last bound to this view.
        copyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String ogUrl = content.getOgUrl();
                ClipboardManager clipboardManager = (ClipboardManager) v.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                // The clip is plain text labelled "UrlText" and holds only the link.
                ClipData clipData = ClipData.newPlainText("UrlText", ogUrl);
                clipboardManager.setPrimaryClip(clipData);
                ToastUtil.showToast(R.string.rce_copied_to_the_clipboard);
            }
        });
        processText(holder, content);
    }

    @Override
    protected boolean onItemClick(RecyclerViewHolder holder, OGUrlParserContentMessage data, UiMessage message, int position, List<UiMessage> uiMessages, IViewProviderListener<UiMessage> listener) {
        // Hands the link to the private overload, which opens it, and then returns false.
        onItemClick(holder.getContext(), data.getOgUrl());
        return false;
    }

    /**
     * 点击调转链接
     */
    private void onItemClick(Context context, String urlLink) {
        Log.d(TAG, "1122bindMessageContentViewHolder: RceOGUrlDocParserItemProvider点击");
        gotoWebView(context, urlLink);
    }


    @Override
    public boolean isItemViewType(UiMessage data) {
        MessageContent content = data.getMessage().getContent();
        return (content instanceof OGUrlParserContentMessage) && TextUtils.equals(((OGUrlParserContentMessage) content).getUrlType(), "shi_mo_doc");
    }

    @Override
    protected boolean isMessageViewType(MessageContent msg) {
        return (msg instanceof OGUrlParserContentMessage) && TextUtils.equals(((OGUrlParserContentMessage) msg).getUrlType(), "shi_mo_doc");
    }

    @Override
    public Spannable getSummarySpannable(Context context, OGUrlParserContentMessage msg) {
        // Inserts the og title into the rc_message_content_url_text format string.
        String content = context.getResources().getString(R.string.rc_message_content_url_text, msg.getOgTitle());
        return new SpannableString(content);
    }

    /**
     * 调转至云文档
     */
    private void gotoWebView(Context context, String content) {
        SLog.d("Teams-Log", "RceOGUrlDocParserItemProvider", " 打开云文档：" + content);
        // Passes the link with an empty second argument, the "cloud_doc" type and two true flags.
        RouteUtils.routeToCloudDocWebActivity(context, content, "", "cloud_doc", true, true);
    }

}
