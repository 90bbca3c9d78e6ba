package cn.rongcloud.rce.kit.update;

/**
 * How the download of a new version goes; called on the main thread.
 */
public interface UpdateProgressListener {
    /**
     * The download begins.
     */
    void start();

    /**
     * progress percent of the package is downloaded.
     */
    void update(int progress);

    /**
     * The package is downloaded and the installer was asked to install it.
     */
    void success();

    /**
     * The download failed.
     */
    void error();
}
