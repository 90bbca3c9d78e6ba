/*
 * Package-private holder for one file download's identity, location, size, state and progress.
 */
package io.rong.file.preview;

class FileDownloadInfo {
    String uid;
    String path;
    String fileName;
    String url;
    long size;

    int state     ;
    int progress  ;
}
