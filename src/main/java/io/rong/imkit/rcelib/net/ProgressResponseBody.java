/*
 * Wraps an OkHttp response body so that a download reports its percentage as it is read. Type and
 * length pass straight through. source() lazily builds, once, a buffered source over a counting
 * source, and each read through it adds to the byte count and calls the callback when the whole
 * percent changes.
 */
package io.rong.imkit.rcelib.net;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.ResponseBody;
import okio.Buffer;
import okio.BufferedSource;
import okio.ForwardingSource;
import okio.Okio;

/**
 * 下载响应体：读取时按已读字节数向 {@link ProgressCallback} 报告进度（0-100）。
 */
public class ProgressResponseBody extends ResponseBody {
    private final ResponseBody responseBody;
    private final ProgressCallback progressCallback;
    /**
     * Created on the first call to source() and returned on every later call, so one byte count is
     * kept across all reads of the stream.
     */
    private BufferedSource bufferedSource;

    public ProgressResponseBody(ResponseBody responseBody, ProgressCallback progressCallback) {
        this.responseBody = responseBody;
        this.progressCallback = progressCallback;
    }

    @Override
    public MediaType contentType() {
        return responseBody.contentType();
    }

    @Override
    public long contentLength() {
        return responseBody.contentLength();
    }

    @Override
    public BufferedSource source() {
        if (bufferedSource == null) {
            // Read once, when the source is built. A length of 0 or less, such as an unknown one,
            // turns reporting off.
            final long total = contentLength();
            bufferedSource = Okio.buffer(new ForwardingSource(responseBody.source()) {
                long read = 0;
                int lastProgress = -1;

                @Override
                public long read(Buffer sink, long byteCount) throws IOException {
                    long n = super.read(sink, byteCount);
                    // At the end of the stream super.read returns -1, which must not lower the
                    // count, so it adds 0 instead.
                    read += n != -1 ? n : 0;
                    if (total > 0) {
                        // For example, 512 of 2,048 bytes gives 51200 / 2048 = 25. Because
                        // lastProgress starts at -1, the first read always reports.
                        int progress = (int) (read * 100 / total);
                        if (progress != lastProgress) {
                            lastProgress = progress;
                            progressCallback.onProgress(progress);
                        }
                    }
                    return n;
                }
            });
        }
        return bufferedSource;
    }
}
