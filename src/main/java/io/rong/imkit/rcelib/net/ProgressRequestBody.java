/*
 * Wraps an OkHttp request body so that an upload reports its percentage as bytes go out. Type and
 * length come straight from the wrapped body. writeTo slips a counting sink between the wrapped
 * body and OkHttp's sink, and that sink calls the callback whenever the whole percent changes.
 */
package io.rong.imkit.rcelib.net;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;
import okio.Sink;

/**
 * 上传请求体：写出时按已写字节数向 {@link ProgressCallback} 报告进度（0-100）。
 */
public class ProgressRequestBody extends RequestBody {
    private final RequestBody requestBody;
    private final ProgressCallback progressCallback;

    public ProgressRequestBody(RequestBody requestBody, ProgressCallback progressCallback) {
        this.requestBody = requestBody;
        this.progressCallback = progressCallback;
    }

    @Override
    public MediaType contentType() {
        return requestBody.contentType();
    }

    @Override
    public long contentLength() throws IOException {
        return requestBody.contentLength();
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        // The length is read once per write. When it is 0 or less, as for an unknown length, no
        // progress is reported at all.
        final long total = contentLength();
        Sink counting = new ForwardingSink(sink) {
            long written = 0;
            int lastProgress = -1;

            @Override
            public void write(Buffer source, long byteCount) throws IOException {
                super.write(source, byteCount);
                written += byteCount;
                if (total > 0) {
                    // The multiplication happens in long arithmetic before the division, so whole
                    // percents stay exact: 3,000 of 12,000 bytes gives 300000 / 12000 = 25.
                    int progress = (int) (written * 100 / total);
                    // lastProgress starts at -1, so the first write always reports, even at 0.
                    // Later writes within the same percent stay silent.
                    if (progress != lastProgress) {
                        lastProgress = progress;
                        progressCallback.onProgress(progress);
                    }
                }
            }
        };
        BufferedSink bufferedSink = Okio.buffer(counting);
        requestBody.writeTo(bufferedSink);
        // The flush pushes the bytes still held in the buffer through the counting sink, so the
        // last percent gets reported.
        bufferedSink.flush();
    }
}
