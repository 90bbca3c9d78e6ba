// Stand-in for the 360 authenticator library's com.qihoo.android.apps.authenticator.util.AuthenticatorUtil (not in
// the tree): a time-based one-time code (TOTP: HMAC-SHA1, 30-second steps, 6 digits) from the given token, sent
// to the listener once a second on the main thread with the share of its window still left. The token is the
// shared secret in Base32 (as authenticator keys are); a token that is not Base32 is used as its UTF-8 bytes.
package com.qihoo.android.apps.authenticator.util;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Locale;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class AuthenticatorUtil {

    private static final int STEP_SECONDS = 30;
    private static final int DIGITS = 6;
    private static final AuthenticatorUtil INSTANCE = new AuthenticatorUtil();

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private OnNumberLinserner mListener;
    private String mToken;
    private byte[] mKey;
    private boolean mRunning;

    private final Runnable mTick = new Runnable() {
        @Override
        public void run() {
            if (!mRunning) {
                return;
            }
            long now = System.currentTimeMillis();
            long seconds = now / 1000;
            int left = STEP_SECONDS - (int) (seconds % STEP_SECONDS);
            OnNumberLinserner listener = mListener;
            if (listener != null && mKey != null) {
                listener.finish(code(mKey, seconds / STEP_SECONDS), left / (double) STEP_SECONDS);
            }
            mHandler.postAtTime(this, SystemClock.uptimeMillis() + 1000 - now % 1000);
        }
    };

    private AuthenticatorUtil() {
    }

    public static AuthenticatorUtil getInstance() {
        return INSTANCE;
    }

    /**
     * Nothing is kept from the activity; the codes depend on the token alone.
     */
    public void init(Activity activity, Bundle savedInstanceState) {
    }

    public void setOnNumberLinserner(OnNumberLinserner listener) {
        mListener = listener;
    }

    /**
     * Starts (or restarts) the ticks for this token. An empty token stops them.
     */
    public void startWithToken(String token) {
        mToken = token;
        mHandler.removeCallbacks(mTick);
        mKey = token == null || token.isEmpty() ? null : keyOf(token);
        mRunning = mKey != null;
        if (mRunning) {
            mHandler.post(mTick);
        }
    }

    /**
     * Reads the key anew from the token; the next tick uses it.
     */
    public void refreshUserList(boolean notify) {
        if (mToken != null && !mToken.isEmpty()) {
            mKey = keyOf(mToken);
        }
        if (notify && mRunning) {
            mHandler.removeCallbacks(mTick);
            mHandler.post(mTick);
        }
    }

    public void stop() {
        mRunning = false;
        mHandler.removeCallbacks(mTick);
    }

    private static byte[] keyOf(String token) {
        byte[] key = base32(token);
        return key != null ? key : token.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * RFC 4648 Base32 without padding; spaces, dashes and case are ignored. Null when the text is not Base32.
     */
    private static byte[] base32(String text) {
        String s = text.replace(" ", "").replace("-", "").replace("=", "").toUpperCase(Locale.ROOT);
        if (s.isEmpty()) {
            return null;
        }
        byte[] out = new byte[s.length() * 5 / 8];
        int buffer = 0;
        int bits = 0;
        int index = 0;
        for (char c : s.toCharArray()) {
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
                out[index++] = (byte) (buffer >> (bits - 8));
                bits -= 8;
            }
        }
        return index == 0 ? null : out;
    }

    /**
     * RFC 4226 HOTP of the counter, zero-padded to six digits.
     */
    private static String code(byte[] key, long counter) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(key, "HmacSHA1"));
            byte[] message = new byte[8];
            for (int i = 7; i >= 0; i--) {
                message[i] = (byte) counter;
                counter >>>= 8;
            }
            byte[] hash = mac.doFinal(message);
            int offset = hash[hash.length - 1] & 0x0F;
            int binary = ((hash[offset] & 0x7F) << 24) | ((hash[offset + 1] & 0xFF) << 16)
                    | ((hash[offset + 2] & 0xFF) << 8) | (hash[offset + 3] & 0xFF);
            int otp = binary % 1_000_000;
            return String.format(Locale.ROOT, "%0" + DIGITS + "d", otp);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
