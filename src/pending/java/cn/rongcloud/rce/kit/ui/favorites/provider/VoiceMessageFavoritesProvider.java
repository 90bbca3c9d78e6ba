/*
 * Shows a favorited voice message with its duration and plays it through the shared
 * AudioPlayManager. Tapping the message that is playing stops it. Tapping another message stops
 * the current audio and starts this one, unless VoIP mode holds the audio. A private listener
 * updates the item's listening flags, marks the message as listened, switches the speaker
 * animation, and may post a continuous-play event when playback completes.
 */
package cn.rongcloud.rce.kit.ui.favorites.provider;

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

import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.ui.favorites.UIFavoritesInfo;

import io.rong.eventbus.EventBus;
import io.rong.imkit.manager.AudioPlayManager;
import io.rong.imkit.manager.IAudioPlayListener;
import io.rong.imkit.model.Event;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Message;
import io.rong.message.VoiceMessage;

public class VoiceMessageFavoritesProvider
    extends SimpleFavoritesDetailProvider {

  /**
   * Holds the icon from the most recent bindView. setAnimation always works on this view, so the
   * animation follows whichever item was bound last.
   */
  private ImageView imageView;
  private Context context;
  public VoiceMessageFavoritesProvider(Context context){
    this.context = context;
  }

  @Override
  public View newView(Context context, ViewGroup container) {
    View view = LayoutInflater.from(context).inflate(R.layout.rc_favorites_detail_voice_message, null);

    return view;
  }

  @Override
  public void onItemLongClick(View v, UIFavoritesInfo data) {

  }

  @Override
  public void bindView(View v,UIFavoritesInfo data) {
    TextView textView = (TextView) v.findViewById(R.id.favorites_item_voice_duration);
    VoiceMessage voiceMessage = (VoiceMessage) data.getMessage().getContent();
    // The duration from the message fills a format string from resources. The constructor's
    // context is used here, not the view's.
    textView.setText(String.format(context.getResources().getString(R.string.rce_favorites_voice_time),
      voiceMessage.getDuration()));
    imageView = (ImageView) v.findViewById(R.id.favorites_item_voice_icon);

    // Each bind registers a new listener for this item with the audio manager.
    AudioPlayManager.getInstance().setPlayListener(new VoiceMessagePlayListener(v.getContext(), data, false));
  }

  /**
   *
   * item 单击点击事件
   *
   * @param v    根据 bindView(View v) 改变后view
   * @param data 被操作的 data.getMessage() 为开发者传入的最原始的消息体
   */
  @Override
  public void onItemClick(View v, UIFavoritesInfo data) {
    VoiceMessage voiceMessage = (VoiceMessage) data.getMessage().getContent();
    if (voiceMessage == null)
      return;
    if (AudioPlayManager.getInstance().isPlaying()) {
      // If the playing URI is this message's, the tap is a toggle that just stops playback.
      if (AudioPlayManager.getInstance().getPlayingUri().equals(voiceMessage.getUri())){
        AudioPlayManager.getInstance().stopPlay();
        return;
      } else {
        AudioPlayManager.getInstance().stopPlay();
      }
    }
    // Playback is refused with a toast only when the device is both out of normal mode and in VoIP
    // mode.
    if (!AudioPlayManager.getInstance().isInNormalMode(v.getContext())
      && AudioPlayManager.getInstance().isInVOIPMode(v.getContext())) {
      Toast.makeText(v.getContext(), v.getContext().getString(io.rong.imkit.R.string.rc_voip_occupying), Toast.LENGTH_SHORT).show();
      return;
    }
    AudioPlayManager.getInstance().startPlay(v.getContext(), voiceMessage.getUri(),
      new VoiceMessagePlayListener(v.getContext(), data, false));
  }

  private void setAnimation(Context context, boolean start) {
    // A new drawable is loaded on every call. Stopping works by putting the static icon back in
    // its place.
    AnimationDrawable drawable = (AnimationDrawable) context.getResources().getDrawable(R.drawable.rce_an_voice_favorites);

    if (start) {
      imageView.setImageDrawable(drawable);
      if (drawable != null)
        drawable.start();
    } else {
      imageView.setImageDrawable(context.getResources().getDrawable(R.drawable.rce_ic_favorites_voice));
      if (drawable != null) {
          drawable.stop();
      }
    }
  }


  @Override
  public void stopAudioPlay(UIFavoritesInfo data) {

    // Stops playback only if the URI now playing belongs to this message, and leaves any other
    // audio running.
    if (AudioPlayManager.getInstance().isPlaying()) {
      VoiceMessage voiceMessage = (VoiceMessage) data.getMessage().getContent();
      if (AudioPlayManager.getInstance().getPlayingUri().equals(voiceMessage.getUri())){
        AudioPlayManager.getInstance().stopPlay();
      }
    }
  }

  private class VoiceMessagePlayListener implements IAudioPlayListener {

    private Context context;

    private boolean listened;

    private UIFavoritesInfo uiFavoritesInfo;


    public VoiceMessagePlayListener(Context context, UIFavoritesInfo uiFavoritesInfo, boolean listened) {
      this.context = context;
      this.uiFavoritesInfo = uiFavoritesInfo;
      this.listened = listened;
    }

    @Override
    public void onStart(Uri uri) {
      // Clears continuePlayAudio and sets listening. It then marks the message as listened and
      // saves that status by message id with no callback, and posts an AudioListenedEvent.
      uiFavoritesInfo.continuePlayAudio = false;
      uiFavoritesInfo.setListening(true);
      uiFavoritesInfo.getMessage().getReceivedStatus().setListened();
      RongIMClient.getInstance().setMessageReceivedStatus(uiFavoritesInfo.getMessage().getMessageId(), uiFavoritesInfo.getMessage().getReceivedStatus(), null);
      setAnimation(context, true);

      EventBus.getDefault().post(new Event.AudioListenedEvent(uiFavoritesInfo.getMessage()));
    }

    @Override
    public void onStop(Uri uri) {
      if (uiFavoritesInfo.getMessage().getContent() instanceof VoiceMessage) {
        uiFavoritesInfo.setListening(false);
        setAnimation(context, false);
      }
    }

    @Override
    public void onComplete(Uri uri) {

      // request continuous playback of the next received voice message when enabled
      Event.PlayAudioEvent event = Event.PlayAudioEvent.obtain();
      event.messageId = uiFavoritesInfo.getMessage().getMessageId();
      if (uiFavoritesInfo.isListening() && uiFavoritesInfo.getMessage().getMessageDirection().equals(Message.MessageDirection.RECEIVE)) {
        try {
          event.continuously = context.getResources().getBoolean(io.rong.imkit.R.bool.rc_play_audio_continuous);
        } catch (Resources.NotFoundException e) {
          e.printStackTrace();
        }

      }
      if (event.continuously) {
        EventBus.getDefault().post(event);
      }

      // Listening is cleared only after the check above, because that check reads isListening.
      uiFavoritesInfo.setListening(false);
      setAnimation(context, false);
    }

  }
}
