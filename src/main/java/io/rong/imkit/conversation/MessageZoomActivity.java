/*
 * Shows one chat message's text full-screen in a link-aware text view and closes on a tap.
 * createApp reads a Message from the intent and chooses a renderer by content type: plain text, a
 * group notice with a string-resource prefix, the quoted content of a reference message, or delta
 * content parsed into spans. It then installs a link handler that opens tapped URLs in the web
 * route. Delta images open a single-image preview, and isClicked blocks repeat launches until the
 * activity resumes.
 */
package io.rong.imkit.conversation;

import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;

import cn.rongcloud.BaseNoActionbarActivity;
import cn.rongcloud.common.CommonConstant;
import cn.rongcloud.common.util.log.SLog;
import cn.rongcloud.web.SingleImagePreviewByUrlActivity;
import cn.rongcloud.widget.NoDoubleClickListener;

import io.rong.imkit.R;
import io.rong.imkit.delta.Delta;
import io.rong.imkit.delta.DeltaParser;
import io.rong.imkit.message.DeltaContentMessage;
import io.rong.imkit.message.GroupNoticeMessage;
import io.rong.imkit.message.MarkDownContentMessage;
import io.rong.imkit.message.OGUrlParserContentMessage;
import io.rong.imkit.message.ReferenceMessage;
import io.rong.imkit.message.T5tReferenceTextMessage;
import io.rong.imkit.utils.RouteUtils;
import io.rong.imkit.widget.AutoLinkTextView;
import io.rong.imkit.widget.ILinkClickListener;
import io.rong.imkit.widget.LinkTextViewMovementMethod;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;
import io.rong.message.TextMessage;

public class MessageZoomActivity extends BaseNoActionbarActivity {
    private AutoLinkTextView zoomTxt;
    private Message message;
    /**
     * Set after one image preview is launched and cleared in onResume, so repeated taps while the
     * preview opens do not start extra activities.
     */
    private boolean isClicked = false;

    @Override
    protected void createApp(Bundle savedInstanceState) {
        setContentView(R.layout.rc_activity_zoom);
        // initView must run first because it assigns zoomTxt, which every branch below writes to.
        initView();
        // If the extra is absent the text stays empty, but tap-to-close and link handling below
        // are still installed.
        message = getIntent().getParcelableExtra(CommonConstant.ConversationConst.MESSAGE);
        if (message != null) {
            if (message.getContent() instanceof TextMessage) {
                zoomTxt.setText(new SpannableString(((TextMessage) message.getContent()).getContent()));
            } else if (message.getContent() instanceof GroupNoticeMessage) {
                // The resource string is concatenated with the notice body, so the + turns the
                // SpannableString into a plain String and the result carries no spans.
                zoomTxt.setText(getResources().getString(R.string.rc_group_notice_all) + new SpannableString(((GroupNoticeMessage) message.getContent()).getContent()));
            } else if (message.getContent() instanceof ReferenceMessage) {
                // Only the quoted content is displayed; a referenced type not matched below leaves
                // the view empty.
                MessageContent refer = ((ReferenceMessage) message.getContent()).getReferenceContent();
                if (refer instanceof TextMessage) {
                    zoomTxt.setText(new SpannableString(((TextMessage) refer).getContent()));
                } else if (refer instanceof T5tReferenceTextMessage) {
                    zoomTxt.setText(new SpannableString(((T5tReferenceTextMessage) refer).getText()));
                } else if (refer instanceof OGUrlParserContentMessage) {
                    zoomTxt.setText(new SpannableString(((OGUrlParserContentMessage) refer).getContent()));
                } else if (refer instanceof DeltaContentMessage) {
                    showDeltaMessage((DeltaContentMessage) refer);
                } else if (refer instanceof MarkDownContentMessage) {
                    showMarkdownMessage((MarkDownContentMessage) refer);
                }
            } else if (message.getContent() instanceof DeltaContentMessage) {
                showDeltaMessage((DeltaContentMessage) message.getContent());
            } else if (message.getContent() instanceof MarkDownContentMessage) {
                showMarkdownMessage((MarkDownContentMessage) message.getContent());
            }
        }
        // A non-empty URL is routed to the web activity and returns true to consume the click; an
        // empty one returns false so the click is not consumed.
        zoomTxt.setMovementMethod(new LinkTextViewMovementMethod(new ILinkClickListener() {
            @Override
            public boolean onLinkClick(String s) {
                if (!TextUtils.isEmpty(s)) {
                    RouteUtils.routeToWebActivity(MessageZoomActivity.this, s);
                    return true;
                }
                return false;
            }
        }));
        zoomTxt.stripUnderlines();
    }

    private void initView() {
        zoomTxt = findViewById(R.id.zoom_txt);
        LinearLayout zoomLayout = findViewById(R.id.zoom_layout);
        // Both the text and the surrounding layout close the screen, and NoDoubleClickListener
        // filters rapid repeat taps.
        zoomTxt.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                finishActivity();
            }
        });
        zoomLayout.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                finishActivity();
            }
        });
    }

    private void finishActivity() {
        finish();
        // Called right after finish so the exit uses the fade animations instead of the default
        // transition.
        overridePendingTransition(R.anim.rc_picture_anim_fade_in, R.anim.rc_picture_anim_fade_out);
    }

    private void showMarkdownMessage(MarkDownContentMessage markDownContentMessage) {
        if (TextUtils.isEmpty(markDownContentMessage.getText())) {

        }
    }

    private void showDeltaMessage(DeltaContentMessage deltaContentMessage) {
        final Delta delta = deltaContentMessage.getDelta();

        // Icon size comes from a dimension resource and the image width cap from the view's
        // default max width; both go to DeltaParser.
        int mForwardIconSizePx = (int) zoomTxt.getContext().getResources().getDimension(R.dimen.qf_dimen_delta_body_detail);
        int mForwardImageMaxWidth = zoomTxt.getDefaultMaxWidth();
        // The first lambda returns -1 for every URL; the second handles image taps and returns 1
        // on every path, including failure.
        DeltaParser deltaParser = new DeltaParser(zoomTxt, mForwardIconSizePx, mForwardImageMaxWidth, url -> -1, url -> {
            try {
                // Once a preview has been started, further taps do nothing until onResume clears
                // the flag.
                if (isClicked) return 1;
                Intent intent = new Intent(zoomTxt.getContext(), SingleImagePreviewByUrlActivity.class);
                // NEW_TASK is set because the activity is started through the view's context
                // rather than directly from this activity.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra(CommonConstant.ConversationConst.URL, url);
                zoomTxt.getContext().startActivity(intent);
                isClicked = true;
            } catch (Exception e) {
                SLog.e("Teams-Log", TAG, "图片预览失败");
            }
            return 1;
        });

        // Receives the outer message field; for a reference message this is the wrapper, not the
        // quoted delta content.
        deltaParser.setLinkMessage(message);
        // A null delta leaves the text unchanged, which is empty unless something else set it.
        if (delta != null) {
            SpannableStringBuilder msgTxt = deltaParser.deltaToSpan(delta);
            zoomTxt.setText(msgTxt);
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Returning from the preview re-enables image taps.
        isClicked = false;
    }
}
