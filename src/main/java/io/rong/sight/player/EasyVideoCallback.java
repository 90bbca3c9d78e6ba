package io.rong.sight.player;

/**
 * Events of an EasyVideoPlayer.
 */
public interface EasyVideoCallback {
    void onStarted(EasyVideoPlayer player);

    void onPaused(EasyVideoPlayer player);

    void onPreparing(EasyVideoPlayer player);

    void onPrepared(EasyVideoPlayer player);

    /**
     * How much of a streamed source is buffered, in percent.
     */
    void onBuffering(int percent);

    void onError(EasyVideoPlayer player, Exception e);

    void onCompletion(EasyVideoPlayer player);

    /**
     * The sight-list button was tapped.
     */
    void onSightListRequest();

    /**
     * The close button was tapped.
     */
    void onClose();
}
