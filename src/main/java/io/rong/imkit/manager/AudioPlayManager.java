package io.rong.imkit.manager;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;

/**
 * Plays one voice recording at a time through the speaker: starting another stops the one playing.
 * The listener hears of the start, of a stop and of the end.
 */
public class AudioPlayManager {

    private static final AudioPlayManager INSTANCE = new AudioPlayManager();

    private MediaPlayer mediaPlayer;
    private Uri playingUri;
    private IAudioPlayListener playListener;
    private AudioManager audioManager;

    private AudioPlayManager() {
    }

    public static AudioPlayManager getInstance() {
        return INSTANCE;
    }

    /** The listener of what plays next (and of the recording playing now). */
    public void setPlayListener(IAudioPlayListener listener) {
        this.playListener = listener;
    }

    public boolean isPlaying() {
        return mediaPlayer != null && playingUri != null;
    }

    /** The recording playing, or null. */
    public Uri getPlayingUri() {
        return playingUri;
    }

    /** Whether the phone is in its normal audio mode (no call going on). */
    public boolean isInNormalMode(Context context) {
        AudioManager manager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        return manager == null || manager.getMode() == AudioManager.MODE_NORMAL;
    }

    /** Whether a voice or video call holds the audio. */
    public boolean isInVOIPMode(Context context) {
        AudioManager manager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        return manager != null && manager.getMode() == AudioManager.MODE_IN_COMMUNICATION;
    }

    /** Plays the recording, stopping the one playing first. */
    public void startPlay(Context context, final Uri uri, IAudioPlayListener listener) {
        if (context == null || uri == null) {
            return;
        }
        stopPlay();
        playListener = listener;
        audioManager = (AudioManager) context.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        MediaPlayer player = new MediaPlayer();
        mediaPlayer = player;
        playingUri = uri;
        player.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .build());
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                IAudioPlayListener current = playListener;
                release();
                if (current != null) {
                    current.onComplete(uri);
                }
            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                stopPlay();
                return true;
            }
        });
        try {
            player.setDataSource(context.getApplicationContext(), uri);
            player.prepare();
            if (audioManager != null) {
                audioManager.requestAudioFocus(null, AudioManager.STREAM_MUSIC,
                        AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
            }
            player.start();
            if (playListener != null) {
                playListener.onStart(uri);
            }
        } catch (Exception e) {
            stopPlay();
        }
    }

    /** Stops the recording playing, if any, and tells the listener. */
    public void stopPlay() {
        Uri stopped = playingUri;
        IAudioPlayListener current = playListener;
        if (mediaPlayer == null) {
            return;
        }
        try {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
        } catch (IllegalStateException e) {
            // Not started yet: nothing to stop.
        }
        release();
        if (current != null && stopped != null) {
            current.onStop(stopped);
        }
    }

    private void release() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        playingUri = null;
        if (audioManager != null) {
            audioManager.abandonAudioFocus(null);
        }
    }
}
