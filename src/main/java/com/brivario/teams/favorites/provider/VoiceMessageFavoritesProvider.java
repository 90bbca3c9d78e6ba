/*
 * Shows a favorited voice message with its duration, and plays it through the SDK's shared
 * AudioPlayManager when tapped. A tap toggles playback: tapping the playing clip stops it, while a
 * different clip is stopped and this one started. VoiceMessagePlayListener handles start, stop and
 * completion by updating the item's listening flag, marking the message as listened, and switching
 * the speaker icon between an animation and a still image through setAnimation. The imageView
 * field is shared state, overwritten by each bindView, so icon changes go to the item bound most
 * recently.
 */
package com.brivario.teams.favorites.provider;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.brivario.teams.R;
import com.brivario.teams.favorites.UIFavoritesInfo;

import io.rong.imkit.manager.AudioPlayManager;
import io.rong.imkit.manager.IAudioPlayListener;
import io.rong.imkit.model.RouterEvent;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Message;
import io.rong.message.VoiceMessage;

import org.greenrobot.eventbus.EventBus;

public class VoiceMessageFavoritesProvider extends SimpleFavoritesDetailProvider {

    /**
     * Icon of the item bound last. setAnimation draws on it, so bindView must run before any play
     * callback.
     */
    private ImageView imageView;
    private Context context;

    public VoiceMessageFavoritesProvider(Context context) {
        this.context = context;
    }

    @Override
    public View newView(Context context, ViewGroup group) {
        return LayoutInflater.from(context).inflate(R.layout.rce_favorites_detail_voice_message, null);
    }

    @Override
    public void bindView(View itemView, UIFavoritesInfo uiFavoritesInfo) {
        TextView tv = itemView.findViewById(R.id.favorites_item_voice_duration);
        // Fills the message's duration into the favorites_voice_time format string.
        tv.setText(String.format(context.getResources().getString(R.string.favorites_voice_time), ((VoiceMessage) uiFavoritesInfo.getMessage().getContent()).getDuration()));
        imageView = itemView.findViewById(R.id.favorites_item_voice_icon);
        // Sets a listener on the shared manager at bind time, replacing whatever listener it held
        // before.
        AudioPlayManager.getInstance().setPlayListener(new VoiceMessagePlayListener(itemView.getContext(), uiFavoritesInfo, false));
    }

    @Override
    public void onItemClick(View itemView, UIFavoritesInfo uiFavoritesInfo) {
        VoiceMessage voiceMessage = (VoiceMessage) uiFavoritesInfo.getMessage().getContent();
        if (voiceMessage == null) {
            return;
        }
        // Tapping the clip that is playing only stops it. Any other playing clip is stopped first,
        // and then this one starts.
        if (AudioPlayManager.getInstance().isPlaying()) {
            if (AudioPlayManager.getInstance().getPlayingUri().equals(voiceMessage.getUri())) {
                AudioPlayManager.getInstance().stopPlay();
                return;
            }
            AudioPlayManager.getInstance().stopPlay();
        }
        // Outside normal audio mode, playback is refused with a toast only while VoIP holds the
        // audio; other modes still play.
        if (!AudioPlayManager.getInstance().isInNormalMode(itemView.getContext())) {
            if (!AudioPlayManager.getInstance().isInVOIPMode(itemView.getContext())) {
                AudioPlayManager.getInstance().startPlay(itemView.getContext(), voiceMessage.getUri(), new VoiceMessagePlayListener(itemView.getContext(), uiFavoritesInfo, false));
            } else {
                Toast.makeText(itemView.getContext(), itemView.getContext().getString(io.rong.imkit.R.string.rc_voip_occupying), Toast.LENGTH_SHORT).show();
            }
        } else {
            AudioPlayManager.getInstance().startPlay(itemView.getContext(), voiceMessage.getUri(), new VoiceMessagePlayListener(itemView.getContext(), uiFavoritesInfo, false));
        }
    }

    /**
     * Receives playback callbacks for one favorite. Its context is used for resources in
     * setAnimation and onComplete.
     */
    private class VoiceMessagePlayListener implements IAudioPlayListener {

        private Context context;
        private UIFavoritesInfo uiFavoritesInfo;
        private boolean listened;

        public VoiceMessagePlayListener(Context context, UIFavoritesInfo uiFavoritesInfo, boolean listened) {
            this.context = context;
            this.uiFavoritesInfo = uiFavoritesInfo;
            this.listened = listened;
        }

        @Override
        public void onStart(Uri uri) {
            uiFavoritesInfo.continuePlayAudio = false;
            uiFavoritesInfo.setListening(true);
            // Marks the message as listened in memory and saves the status through RongIMClient
            // with no callback. It then posts AudioListenedEvent so other parts of the app can
            // update.
            uiFavoritesInfo.getMessage().getReceivedStatus().setListened();
            RongIMClient.getInstance().setMessageReceivedStatus(uiFavoritesInfo.getMessage().getMessageId(), uiFavoritesInfo.getMessage().getReceivedStatus(), null);
            setAnimation(context, true);
            EventBus.getDefault().post(new RouterEvent.AudioListenedEvent(uiFavoritesInfo.getMessage()));
        }

        @Override
        public void onStop(Uri uri) {
            // Resets the flag and icon only when the content is a voice message.
            if (uiFavoritesInfo.getMessage().getContent() instanceof VoiceMessage) {
                uiFavoritesInfo.setListening(false);
                setAnimation(context, false);
            }
        }

        @Override
        public void onComplete(Uri uri) {
            RouterEvent.PlayAudioEvent event = RouterEvent.PlayAudioEvent.obtain();
            event.messageId = uiFavoritesInfo.getMessage().getMessageId();
            // Continuous playback is asked for only when this item was listening and the message
            // was received. The flag then comes from the SDK's rc_play_audio_continuous boolean,
            // and a missing resource is only logged.
            try {
                if (uiFavoritesInfo.isListening() && uiFavoritesInfo.getMessage().getMessageDirection().equals(Message.MessageDirection.RECEIVE))
                    event.continuously = context.getResources().getBoolean(io.rong.imkit.R.bool.rc_play_audio_continuous);
            } catch (Resources.NotFoundException e) {
                e.printStackTrace();
            }
            // The event is posted only when continuous play was turned on above.
            if (event.continuously) {
                EventBus.getDefault().post(event);
            }
            uiFavoritesInfo.setListening(false);
            setAnimation(context, false);
        }
    }


    private void setAnimation(Context context, boolean isPlay) {
        // The animation is loaded from resources on each call. Playing shows and starts it;
        // stopping puts back the still favorites_voice image.
        AnimationDrawable animationDrawable = (AnimationDrawable) context.getResources().getDrawable(R.drawable.rce_an_voice_favorites);
        if (isPlay) {
            imageView.setImageDrawable(animationDrawable);
            if (animationDrawable != null) {
                animationDrawable.start();
            }
        } else {
            imageView.setImageDrawable(context.getResources().getDrawable(R.mipmap.favorites_voice));
            if (animationDrawable != null) {
                animationDrawable.stop();
            }
        }
    }

    @Override
    public void stopAudioPlay(UIFavoritesInfo uiFavoritesInfo) {
        if (AudioPlayManager.getInstance().isPlaying()) {
            VoiceMessage voiceMessage = (VoiceMessage) uiFavoritesInfo.getMessage().getContent();
            // Stops only when the playing URI is this message's, so a clip from another item keeps
            // playing.
            if (AudioPlayManager.getInstance().getPlayingUri().equals(voiceMessage.getUri())) {
                AudioPlayManager.getInstance().stopPlay();
            }
        }
    }

    @Override
    public void onItemLongClick(View itemView, UIFavoritesInfo uiFavoritesInfo) {

    }
}
