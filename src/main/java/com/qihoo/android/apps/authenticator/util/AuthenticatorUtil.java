package com.qihoo.android.apps.authenticator.util;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.util.Locale;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Time-based one-time codes (TOTP, RFC 6238: HMAC-SHA1, 30-second steps, 6 digits) from the shared
 * secret the server hands out as the VPN token, Base32-encoded as authenticator secrets are. Once
 * started it reports the code and the part of the window left to the listener every second on the
 * main thread, until stopped.
 */
public class AuthenticatorUtil {

    private static final String TAG = "AuthenticatorUtil";
    private static final long TIME_STEP_SECONDS = 30;
    private static final int CODE_DIGITS = 6;
    private static final long TICK_MILLIS = 1000;

    private static class Holder {
        private static final AuthenticatorUtil INSTANCE = new AuthenticatorUtil();
    }

    public static AuthenticatorUtil getInstance() {
        return Holder.INSTANCE;
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private OnNumberLinserner listener;
    private byte[] secret;
    private String currentCode;
    private long currentStep = -1;
    private boolean running;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (!running) {
                return;
            }
            emit();
            long now = System.currentTimeMillis();
            handler.postDelayed(this, TICK_MILLIS - now % TICK_MILLIS);
        }
    };

    private AuthenticatorUtil() {
    }

    /**
     * Kept for the screens that set the codes up when created: the codes need nothing but the
     * secret given to startWithToken.
     */
    public void init(Context context, Bundle savedInstanceState) {
    }

    public void setOnNumberLinserner(OnNumberLinserner listener) {
        this.listener = listener;
    }

    /**
     * Starts (or restarts) the codes for this secret. An empty or non-Base32 secret stops them.
     */
    public void startWithToken(String token) {
        byte[] key = decodeBase32(token);
        if (key == null || key.length == 0) {
            Log.e(TAG, "startWithToken: the token is not a Base32 secret");
            stop();
            secret = null;
            return;
        }
        secret = key;
        currentStep = -1;
        refreshUserList(false);
        running = true;
        handler.removeCallbacks(tick);
        handler.post(tick);
    }

    /**
     * Computes the code of the current window again (callers ask for it when a window begins).
     */
    public void refreshUserList(boolean isAccountModified) {
        if (secret == null) {
            return;
        }
        long step = System.currentTimeMillis() / 1000 / TIME_STEP_SECONDS;
        if (step != currentStep || isAccountModified || currentCode == null) {
            currentCode = generateCode(secret, step);
            currentStep = step;
        }
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }

    private void emit() {
        if (secret == null) {
            return;
        }
        long nowSeconds = System.currentTimeMillis() / 1000;
        if (nowSeconds / TIME_STEP_SECONDS != currentStep) {
            refreshUserList(false);
        }
        long remaining = TIME_STEP_SECONDS - nowSeconds % TIME_STEP_SECONDS;
        double progress = remaining / (double) TIME_STEP_SECONDS;
        if (listener != null) {
            listener.finish(currentCode, progress);
        }
    }

    /** The TOTP code of the given 30-second step. */
    static String generateCode(byte[] key, long step) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(key, "HmacSHA1"));
            byte[] hash = mac.doFinal(ByteBuffer.allocate(8).putLong(step).array());
            int offset = hash[hash.length - 1] & 0x0f;
            int binary = ((hash[offset] & 0x7f) << 24)
                    | ((hash[offset + 1] & 0xff) << 16)
                    | ((hash[offset + 2] & 0xff) << 8)
                    | (hash[offset + 3] & 0xff);
            int code = binary % 1_000_000;
            return String.format(Locale.US, "%0" + CODE_DIGITS + "d", code);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** RFC 4648 Base32, case-insensitive, spaces, dashes and '=' padding ignored; null when invalid. */
    static byte[] decodeBase32(String text) {
        if (TextUtils.isEmpty(text)) {
            return null;
        }
        String clean = text.trim().replace(" ", "").replace("-", "").replace("=", "").toUpperCase(Locale.US);
        ByteBuffer out = ByteBuffer.allocate(clean.length() * 5 / 8 + 1);
        int buffer = 0;
        int bits = 0;
        for (int i = 0; i < clean.length(); i++) {
            char c = clean.charAt(i);
            int value;
            if (c >= 'A' && c <= 'Z') {
                value = c - 'A';
            } else if (c >= '2' && c <= '7') {
                value = c - '2' + 26;
            } else {
                return null;
            }
            buffer = (buffer << 5) | value;
            bits += 5;
            if (bits >= 8) {
                out.put((byte) (buffer >> (bits - 8)));
                bits -= 8;
            }
        }
        byte[] result = new byte[out.position()];
        out.flip();
        out.get(result);
        return result;
    }
}
