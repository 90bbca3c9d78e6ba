/*
 * Shows the text of one chat message in a full-screen view that closes with a fade when tapped.
 * The message comes from the intent extra under MESSAGEZOOM. Text messages, group notices and the
 * text quoted inside a reference message are shown; any other content leaves the text view as the
 * layout set it. Links in the text go first to the app-wide conversation listeners, and if none
 * handles an http link, it opens in the in-app web view and this screen closes.
 */
package cn.rongcloud.rce.kit.ui.chat;

import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.reference.ReferenceMessage;
import cn.rongcloud.rce.kit.ui.BaseNoActionbarActivity;
import io.rong.imkit.message.GroupNoticeMessage;
import io.rong.imkit.RongContext;
import io.rong.imkit.RongIM;
import io.rong.imkit.widget.ILinkClickListener;
import io.rong.imkit.widget.LinkTextViewMovementMethod;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;
import io.rong.message.TextMessage;

/**
 * @Description :扩大文本消息Message
 */
public class MessageZoomActivity extends BaseNoActionbarActivity {

    /**
     * Intent extra key under which callers put the Message to display as a Parcelable.
     */
    public static final String MESSAGEZOOM = "MessageAmplification";
    /**
     * Set in initView, so it is non-null before onCreate reads the message or installs the link
     * handler.
     */
    private TextView zoomTxt;
    private Message message;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.rce_activity_zoom);
        initView();

        // Kept in a field because the link handler passes it to the conversation click listener.
        message = getIntent().getParcelableExtra(MESSAGEZOOM);

        if (message != null) {
            if (message.getContent() instanceof TextMessage) {
                zoomTxt.setText(new SpannableString(((TextMessage) message.getContent()).getContent()));
            } else if(message.getContent() instanceof GroupNoticeMessage) {
                // The concatenation produces a plain String, so the text shown is the localized
                // group-notice label followed by the notice content.
                zoomTxt.setText(getResources().getString(R.string.rce_group_notice_all) +
                            new SpannableString(((GroupNoticeMessage) message.getContent()).getContent()));
            } else if (message.getContent() instanceof ReferenceMessage) {
                // For a reference message only the quoted content is shown, and only when that
                // quoted content is itself a TextMessage.
                MessageContent referencedContent = ((ReferenceMessage) message.getContent()).getReferenceContent();
                if (referencedContent instanceof TextMessage) {
                    zoomTxt.setText(new SpannableString(((TextMessage) referencedContent).getContent()));
                }
            }
        }

        ILinkClickListener linkClickListener = new ILinkClickListener() {
            @Override
            public boolean onLinkClick(String link) {
                boolean result = false;
                // The behavior listener takes priority: when both listeners are set, only the
                // behavior listener is asked, and the click listener is never called.
                RongIM.ConversationBehaviorListener listener = RongContext.getInstance().getConversationBehaviorListener();
                RongIM.ConversationClickListener clickListener = RongContext.getInstance().getConversationClickListener();
                if (listener != null) {
                    result = listener.onMessageLinkClick(MessageZoomActivity.this, link);
                } else if (clickListener != null) {
                    result = clickListener.onMessageLinkClick(MessageZoomActivity.this, link, message);
                }

                // Since && binds tighter than ||, this reads as (no listener) or (listener
                // returned false). In both cases result is still false, so the built-in fallback
                // runs.
                if (listener == null && clickListener == null || (!result)) {
                    String str = link.toLowerCase();
                    if (str.startsWith("http") || str.startsWith("https")) {
                        Intent intent = new Intent("io.rong.imkit.intent.action.webview");
                        // Restricts the implicit web-view action to activities in this app's own
                        // package.
                        intent.setPackage(getPackageName());
                        intent.putExtra("url", link);
                        MessageZoomActivity.this.startActivity(intent);
                        result = true;

                        // Closes the zoom screen once the web view is launched, so going back
                        // returns to the chat rather than to the zoomed text.
                        finish();
                    }
                }

                return result;
            }
        };

        // The link-aware movement method routes taps on link spans in zoomTxt to the handler
        // above.
        zoomTxt.setMovementMethod(new LinkTextViewMovementMethod(linkClickListener));
    }

    /**
     * Both the text and the surrounding layout dismiss the screen, so a tap anywhere outside a
     * link closes it.
     */
    private void initView() {
        zoomTxt = findViewById(R.id.zoom_txt);
        LinearLayout zoomLayout = (LinearLayout) findViewById(R.id.zoom_layout);
        zoomTxt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishActivity();
            }
        });
        zoomLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishActivity();
            }
        });

    }

    private void finishActivity() {
        finish();
        // Called after finish() so that this screen leaves with the fade animations instead of the
        // default transition.
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }
}
