/*
 * Shows a voice message row and plays it through the shared AudioPlayManager singleton. Play state
 * is never stored in the row: each bind asks the manager, and the icon animates only when the
 * manager's playing URI equals this message's URI. play() starts the audio with a listener that
 * asks the row to be redrawn (REFRESH_ITEM) on start, stop and completion. On start, an unheard
 * received message is marked listened, saved through RongIMClient and announced on EventBus. When
 * a received message completes, a PlayAudioEvent asks for the next one.
 */
package io.rong.imkit.conversation.messgelist.provider;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.xuexiang.xui.adapter.recyclerview.RecyclerViewHolder;

import io.rong.imkit.R;
import io.rong.imkit.manager.AudioPlayManager;
import io.rong.imkit.manager.IAudioPlayListener;
import io.rong.imkit.model.RouterEvent;
import io.rong.imkit.model.UiMessage;
import io.rong.imkit.widget.adapter.IViewProviderListener;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;
import io.rong.message.VoiceMessage;

import org.greenrobot.eventbus.EventBus;

import java.util.List;

/**
 * A voice message: its length, a dot while a received one is unheard, the playing animation, and
 * under it the text it was turned into (when asked for from the message menu). A tap plays it or
 * stops it; when a received one ends, the next unheard one is asked to play (PlayAudioEvent).
 */
public class VoiceMessageItemProvider extends BaseMessageItemProvider<VoiceMessage> {

    public VoiceMessageItemProvider() {
        mConfig.showReadState = true;
    }

    @Override
    public int getItemLayoutId(int viewType) {
        return R.layout.rc_item_voice_message;
    }

    @Override
    protected boolean isMessageViewType(MessageContent messageContent) {
        return messageContent instanceof VoiceMessage;
    }

    @Override
    protected void bindMessageContentViewHolder(RecyclerViewHolder holder, RecyclerViewHolder parentHolder,
                                                VoiceMessage content, UiMessage uiMessage, int position,
                                                List<UiMessage> list, IViewProviderListener<UiMessage> listener) {
        Context context = holder.getContext();
        // The duration gets a trailing double quote, e.g. 12 is shown as 12".
        holder.text(R.id.rc_voice_duration, content.getDuration() + "\"");
        boolean playing = isPlaying(content);
        ImageView icon = holder.findViewById(R.id.rc_voice_icon);
        if (icon != null) {
            if (playing) {
                // A fresh drawable is loaded on each bind, and start() is needed because an
                // AnimationDrawable does not run by itself.
                Drawable drawable = ContextCompat.getDrawable(context, R.drawable.rce_an_voice_favorites);
                icon.setImageDrawable(drawable);
                if (drawable instanceof AnimationDrawable) {
                    ((AnimationDrawable) drawable).start();
                }
            } else {
                // The still icon replaces any animation left on a recycled view.
                icon.setImageResource(R.drawable.rce_ic_favorites_voice);
            }
        }
        Message message = uiMessage.getMessage();
        // Only a received message whose status is present and not yet listened counts as unheard;
        // a sent message never shows the dot.
        boolean unheard = message.getMessageDirection() == Message.MessageDirection.RECEIVE
                && message.getReceivedStatus() != null && !message.getReceivedStatus().isListened();
        holder.visible(R.id.rc_voice_unread, unheard ? View.VISIBLE : View.GONE);
        TextView speechText = holder.findViewById(R.id.rc_voice_text);
        if (speechText != null) {
            if (uiMessage.isExpand()) {
                String text = uiMessage.getSpeechToTextSuccessContent();
                speechText.setVisibility(View.VISIBLE);
                // While the row is expanded and no text has arrived yet, a converting notice shows
                // in its place.
                speechText.setText(TextUtils.isEmpty(text) ? context.getString(R.string.rc_voice_to_text_converting) : text);
            } else {
                speechText.setVisibility(View.GONE);
            }
        }
    }

    private static boolean isPlaying(VoiceMessage content) {
        Uri playing = AudioPlayManager.getInstance().getPlayingUri();
        // This message counts as playing only when the manager is playing and its URI equals this
        // message's URI; a null playing URI gives false.
        return AudioPlayManager.getInstance().isPlaying() && playing != null && playing.equals(content.getUri());
    }

    @Override
    protected boolean onItemClick(RecyclerViewHolder holder, VoiceMessage content, UiMessage uiMessage,
                                  int position, List<UiMessage> list, IViewProviderListener<UiMessage> listener) {
        // A tap on the playing row stops it. Any other tap goes to play, which first stops
        // whatever else is playing.
        if (isPlaying(content)) {
            AudioPlayManager.getInstance().stopPlay();
            return true;
        }
        play(holder.itemView, uiMessage, listener);
        return true;
    }

    /**
     * Plays the message's audio, marking a received one heard; the row is drawn again as it starts
     * and stops.
     */
    public static void play(final View view, final UiMessage uiMessage, final IViewProviderListener<UiMessage> listener) {
        final Context context = view.getContext();
        // Guards the cast below: for non-voice content, nothing happens.
        if (!(uiMessage.getContent() instanceof VoiceMessage)) {
            return;
        }
        VoiceMessage content = (VoiceMessage) uiMessage.getContent();
        // Stops any current playback first, so only one clip plays at a time.
        if (AudioPlayManager.getInstance().isPlaying()) {
            AudioPlayManager.getInstance().stopPlay();
        }
        // Playback is refused with a toast only when the manager reports VoIP mode and not normal
        // mode.
        if (!AudioPlayManager.getInstance().isInNormalMode(context)
                && AudioPlayManager.getInstance().isInVOIPMode(context)) {
            Toast.makeText(context, R.string.rc_voip_occupying, Toast.LENGTH_SHORT).show();
            return;
        }
        AudioPlayManager.getInstance().startPlay(context, content.getUri(), new IAudioPlayListener() {
            @Override
            public void onStart(Uri uri) {
                Message message = uiMessage.getMessage();
                if (message.getMessageDirection() == Message.MessageDirection.RECEIVE
                        && message.getReceivedStatus() != null && !message.getReceivedStatus().isListened()) {
                    // The flag is set before saving, so the status object passed to
                    // setMessageReceivedStatus already carries it. The null callback ignores the
                    // result.
                    message.getReceivedStatus().setListened();
                    RongIMClient.getInstance().setMessageReceivedStatus(message.getMessageId(),
                            message.getReceivedStatus(), null);
                    // AudioListenedEvent tells other views about the change.
                    EventBus.getDefault().post(new RouterEvent.AudioListenedEvent(message));
                }
                // Redraws the row so the animation starts and the unread dot disappears.
                refresh();
            }

            @Override
            public void onStop(Uri uri) {
                refresh();
            }

            @Override
            public void onComplete(Uri uri) {
                // Only a received message posts the PlayAudioEvent, which carries its id with
                // continuously set to true.
                refresh();
                Message message = uiMessage.getMessage();
                if (message.getMessageDirection() == Message.MessageDirection.RECEIVE) {
                    RouterEvent.PlayAudioEvent event = RouterEvent.PlayAudioEvent.obtain();
                    event.messageId = message.getMessageId();
                    event.continuously = true;
                    EventBus.getDefault().post(event);
                }
            }

            private void refresh() {
                // With a null listener nothing is redrawn, and the row keeps its old look until it
                // is bound again.
                if (listener != null) {
                    listener.onViewClick(MessageClickType.REFRESH_ITEM, view, uiMessage, null);
                }
            }
        });
    }

    @Override
    public Spannable getSummarySpannable(Context context, VoiceMessage content) {
        return new SpannableString(context.getString(R.string.rc_message_content_voice));
    }
}
