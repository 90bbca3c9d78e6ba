/*
 * Test screen for SIP calls: onCreate binds the input fields and three SELBEMEXView panels, builds
 * a SIPRTCCall with a listener, fetches the local IP off the main thread and prepares a DTMF tone
 * generator. Button handlers call into SIPRTCCall to dial, send DTMF, share or stop a presentation
 * and disconnect. The listener routes each local or remote stream to a view by media type. Keypad
 * handlers play a local tone and send the matching DTMF symbol. A single-thread executor orders
 * the blocking calls, and a lock guards the tone generator across init, playTone and onDestroy.
 */
package com.selbemex.activities;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.selbemex.R;
import com.selbemex.SELBEMEXView;
import com.selbemex.listeners.SELBEMEXListener;
import com.selbemex.listeners.SELBEMEXListenerImpl;
import com.selbemex.sip.SIPRTCCall;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class TestSIPActivity extends AppCompatActivity {

    EditText etLocalIp;
    EditText etUserName;
    EditText etServer;
    EditText etDomain;
    EditText etDisplayName;
    SELBEMEXView rtcLocal, rtcPresentation, rtcRemote;
    EditText etPassword;

    SIPRTCCall siprtcCall;

    private final String TAG = TestSIPActivity.class.getSimpleName();

    /**
     * One worker thread, so getLocalIP and disconnect run off the main thread in the order they
     * were submitted.
     */
    ExecutorService executor = Executors.newSingleThreadExecutor();

    Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * Runs on the executor; the result is handed back with runOnUiThread because the EditText may
     * be changed only on the main thread.
     */
    private Runnable getLocalIP = new Runnable() {
        @Override
        public void run() {
            String localIp = siprtcCall.getLocalIp();
            runOnUiThread(() -> {
                etLocalIp.setText(localIp);
            });
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test_s_i_p);

        etLocalIp = findViewById(R.id.et_localip);
        etUserName = findViewById(R.id.et_username);
        etServer = findViewById(R.id.et_server);
        etDomain = findViewById(R.id.et_domain);
        etDisplayName = findViewById(R.id.et_displayname);
        etPassword = findViewById(R.id.et_password);

        rtcLocal = findViewById(R.id.rtcview_local);
        rtcPresentation = findViewById(R.id.rtcview_presentation);
        rtcRemote = findViewById(R.id.rtcview_remote);

        // The listener field is set when the activity object is constructed, before onCreate, so
        // it is never null here.
        siprtcCall=new SIPRTCCall(this,listener);

        // Fetching the IP is queued before init, but init runs at once on the main thread while
        // the fetch happens in the background.
        executor.execute(getLocalIP);
        init();

    }

    @Override
    protected void onDestroy() {
        // shutdown lets queued tasks finish but rejects new ones, so disconnect cannot be
        // submitted after this point.
        executor.shutdown();
        // Releasing under the same lock as playTone keeps a tone from starting on a generator that
        // is being released.
        synchronized (mToneGeneratorLock) {
            if (mToneGenerator != null) {
                mToneGenerator.release();
                mToneGenerator = null;
            }
        }
        super.onDestroy();
    }

    public void initSIP(View v) {
        String localip = etLocalIp.getText().toString();
        String username = etUserName.getText().toString();
        String server = etServer.getText().toString();
        String domain = etDomain.getText().toString();
        String displayname = etDisplayName.getText().toString();
        String password = etPassword.getText().toString();

        HashMap config = new HashMap<>();
        config.put("username", username);
        config.put("displayname", displayname);
    }

    public void makeCall(View v) {
        // Runs directly on the calling (main) thread, unlike disconnect, which goes through the
        // executor.
        siprtcCall.makeCall("8006738@172.16.0.221",1024);
    }

    /**
     * Counter for sendDtmf: the first press sends "1", the ninth "9", and the tenth the
     * two-character string "10".
     */
    int i = 1;

    public void sendDtmf(View v) {
        siprtcCall.sendDtmf(i + "", 40, 30);
        i++;
    }

    public void sendPresentationImage(View v){
        Bitmap bitmap= null;
        // try-with-resources closes the asset stream; if opening fails, bitmap stays null and that
        // null is still passed on.
        try (InputStream inputStream= getAssets().open("close_video.png")) {
            bitmap= BitmapFactory.decodeStream(inputStream);
        } catch (IOException e) {
            e.printStackTrace();
        }
        siprtcCall.sendPresentationImage(bitmap);
    }

    public void sendPresentationScreen(View v){
        siprtcCall.sendPresentationSrceen();
    }

    public void stopPresentation(View v){
        siprtcCall.stopPresentation();
    }

    public void disconnect(View v) {
        // Queued on the same executor as the IP lookup, so it waits for any earlier task to
        // finish.
        executor.execute(() -> {
            siprtcCall.disconnect();
        });
    }

    /**
     * Callbacks not overridden here keep SELBEMEXListenerImpl's behaviour; UI updates go through
     * runOnUiThread, which runs at once on the main thread and is queued from any other.
     */
    private SELBEMEXListener listener = new SELBEMEXListenerImpl() {
        @Override
        public void onPresentationShareState(boolean ownPresentation, String uuid) {
            Log.d(TAG, "onPresentaionShareState:" + ownPresentation);
        }

        @Override
        public void onPresentation(boolean hasPresentation, String uuid) {
            Log.d(TAG, "onPresentation: " + hasPresentation);
        }


        @Override
        public void onLocalStream(String uuid, String stream, String mediaType) {
            // A local "video" stream goes to rtcLocal and a local "presentation" stream to
            // rtcPresentation; any other media type is ignored.
            if ("video".equals(mediaType)) {
                runOnUiThread(() -> rtcLocal.setStreamURL(stream));
            } else if ("presentation".equals(mediaType)) {
                runOnUiThread(() -> rtcPresentation.setStreamURL(stream));
            }
        }

        @Override
        public void onRemoteStream(String uuid, String stream, String mediaType) {
            // Remote presentation also targets rtcPresentation, so local and remote presentation
            // share one view and the later call wins.
            if ("presentation".equals(mediaType)) {
                runOnUiThread(() -> rtcPresentation.setStreamURL(stream));
            } else if ("video".equals(mediaType)) {
                runOnUiThread(() -> rtcRemote.setStreamURL(stream));
            }
        }

    };

    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // 拨号盘
    private static boolean mDTMFToneEnabled;
    private ToneGenerator mToneGenerator;
    /**
     * Guards mToneGenerator, which init, playTone and onDestroy all read or change.
     */
    private Object mToneGeneratorLock = new Object();

    private AudioManager audioManager;
    /**
     * Length in milliseconds of each local keypad tone.
     */
    private final static int DTMF_DURATION_MS = 120;

    private void init() {
        try {
            // Reads the system setting for dialing tones; if the setting is missing, 1 is used, so
            // tones are enabled.
            mDTMFToneEnabled = Settings.System.getInt(getContentResolver(),
                    Settings.System.DTMF_TONE_WHEN_DIALING, 1) == 1;

            synchronized (mToneGeneratorLock) {
                if (mDTMFToneEnabled && mToneGenerator == null) {
                    // ToneGenerator volume runs from 0 to 100, so 80 is fairly loud; the generator
                    // is created only once and only when tones are enabled.
                    mToneGenerator = new ToneGenerator(AudioManager.STREAM_DTMF, 80);
                    // Makes the hardware volume keys adjust the DTMF stream while this screen is
                    // in front.
                    setVolumeControlStream(AudioManager.STREAM_DTMF);
                }
            }

            audioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
        } catch (Exception e) {
            // On any failure tones are disabled, which also keeps playTone from reaching
            // audioManager when it was never assigned.
            mDTMFToneEnabled = false;
            mToneGenerator = null;
        }
    }

    private void playTone(int tone) {

        // This early return comes first so that audioManager is read only after init succeeded.
        if (!mDTMFToneEnabled) {
            return;
        }

        // No tone in silent or vibrate mode; the DTMF digit is still sent by the click handler.
        if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT
                || audioManager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE) {
            return;
        }

        synchronized (mToneGeneratorLock) {
            if (mToneGenerator == null) {
                return;
            }
            // The int values follow ToneGenerator's DTMF constants: 0 to 9 are the digits, 10 is
            // star and 11 is pound.
            mToneGenerator.startTone(tone, DTMF_DURATION_MS);
        }
    }

    /**
     * Each keypad handler plays its local tone first and then sends the same symbol through
     * siprtcCall with fixed arguments.
     */
    public void Click1(View view) {
        playTone(1);
        siprtcCall.sendDtmf("1",40,30);
    }

    public void Click2(View view) {
        playTone(2);
        siprtcCall.sendDtmf("2",40,30);
    }

    public void Click3(View view) {
        playTone(3);
        siprtcCall.sendDtmf("3",40,30);
    }

    public void Click4(View view) {
        playTone(4);
        siprtcCall.sendDtmf("4",40,30);
    }

    public void Click5(View view) {
        playTone(5);
        siprtcCall.sendDtmf("5",40,30);
    }

    public void Click6(View view) {
        playTone(6);
        siprtcCall.sendDtmf("6",40,30);
    }

    public void Click7(View view) {
        playTone(7);
        siprtcCall.sendDtmf("7",40,30);
    }

    public void Click8(View view) {
        playTone(8);
        siprtcCall.sendDtmf("8",40,30);
    }

    public void Click9(View view) {
        playTone(9);
        siprtcCall.sendDtmf("9",40,30);
    }

    public void Click0(View view) {
        playTone(0);
        siprtcCall.sendDtmf("0",40,30);
    }

    /**
     * Tone 10 matches the star key, so "*" is sent; ClickP below pairs tone 11 with "#".
     */
    public void ClickS(View view) {
        playTone(10);
        siprtcCall.sendDtmf("*",40,30);
    }

    public void ClickP(View view) {
        playTone(11);
        siprtcCall.sendDtmf("#",40,30);
    }
}
