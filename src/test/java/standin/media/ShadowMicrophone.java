/*
 * Stands in for the device's microphone behind MediaRecorder (Robolectric's recorder writes nothing): a recording
 * stopped is an AMR-NB file of silence, one 20 ms frame per 20 ms recorded.
 */
package standin.media;

import android.media.MediaRecorder;
import android.os.SystemClock;

import java.io.FileOutputStream;
import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

@Implements(MediaRecorder.class)
public class ShadowMicrophone extends ShadowMediaRecorder {

    /** An AMR-NB 4.75 kbit/s frame: its header byte and 12 bytes of silence. */
    private static final int FRAME_BYTES = 13;

    private long started;

    @Implementation
    @Override
    protected void start() {
        super.start();
        started = SystemClock.elapsedRealtime();
    }

    @Implementation
    @Override
    protected void stop() {
        super.stop();
        long frames = Math.max(1, (SystemClock.elapsedRealtime() - started) / 20);
        try (FileOutputStream out = new FileOutputStream(getOutputPath())) {
            out.write("#!AMR\n".getBytes("US-ASCII"));
            for (long i = 0; i < frames; i++) {
                out.write(new byte[FRAME_BYTES]);
            }
        } catch (IOException e) {
            throw new IllegalStateException("can't write the recording", e);
        }
    }
}
