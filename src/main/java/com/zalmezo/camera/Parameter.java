/*
 * Holds a device's capture and encoder settings as a string-to-string map seeded with defaults,
 * plus per-pixel-format lists of supported sizes and frame rates. Integer settings are stored as
 * decimal strings, so readers must parse them back. The support lists are filled by parsing
 * comma-separated strings, and each format's list is created on first use with duplicates skipped.
 * VHDVideoDevice builds one per device and forwards its cache reads and writes here.
 */
package com.zalmezo.camera;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.webrtc.Logging;

public class Parameter {

    /**
     * Resolved at runtime, so a subclass logs under its own simple name; parse warnings use it
     * while the debug lines use the fixed tag "Parameter".
     */
    public String TAG = getClass().getSimpleName();

    public static final String KEY_PIXFMT = "pixfmt";
    public static final String KEY_WIDTH = "width";
    public static final String KEY_HEIGHT = "height";
    public static final String KEY_SIZE = "size";
    public static final String KEY_FRAMERATE = "framerate";
    public static final String KEY_PROFILE = "profile";
    public static final String KEY_RATE_CONTROL_MODE = "rate control mode";
    public static final String KEY_BITRATE = "bitrate";
    public static final String KEY_IFRAME_PEROID = "i-frame peroid";

    public static final int PIXFMT_H265 = 0;
    public static final int PIXFMT_H264 = 0x34363248;


    public static final int PROFILE_BASELINE = 1;
    public static final int PROFILE_MAIN = 2;
    public static final int PROFILE_HIGH = 8;

    public static final int RATE_CONTROL_MODE_CONSTANT_QP = 0;
    public static final int RATE_CONTROL_MODE_VBR = 1;
    public static final int RATE_CONTROL_MODE_CBR = 2;

    /**
     * Any key string is accepted, not only the KEY_ constants, and values stay strings even for
     * numbers.
     */
    private HashMap<String, String> parameters;
    private Map<Integer, List<PixelSize>> mSupportedPixelSizes;
    private Map<Integer, List<Integer>> mSupportedFrameRates;
    private List<Integer> mSupportedPixFmt;
    private VHDVideoDevice mDevice;


    /**
     * Seeds defaults through setParameter, so each lands as a string, e.g. the bitrate 1920*1000
     * is stored as "1920000"; the support maps and format list start empty.
     */
    Parameter(VHDVideoDevice device) {
        mDevice = device;
        mSupportedPixelSizes =
                new HashMap<Integer, List<PixelSize>>();
        mSupportedFrameRates = new HashMap<Integer, List<Integer>>();
        mSupportedPixFmt = new ArrayList<Integer>();
        parameters = new HashMap<>();
        setParameter(KEY_PIXFMT, PIXFMT_H264);
        setParameter(KEY_WIDTH,1920);
        setParameter(KEY_HEIGHT,1080);
        setParameter(KEY_FRAMERATE,30);
        setParameter(KEY_PROFILE, PROFILE_BASELINE);
        setParameter(KEY_RATE_CONTROL_MODE, RATE_CONTROL_MODE_CBR);
        setParameter(KEY_BITRATE, 1920*1000);
        setParameter(KEY_IFRAME_PEROID,300);
    }


    public void setCaptureSize(int width, int height) {
        parameters.put(KEY_WIDTH, Integer.toString(width));
        parameters.put(KEY_HEIGHT, Integer.toString(height));
    }

    public void setCaptureFps(int framerate) {
        parameters.put(KEY_FRAMERATE,Integer.toString(framerate));
    }

    public String setParameter(String key, int value) {
        return setParameter(key,Integer.toString(value));
    }

    /**
     * Returns the previous value for the key, or null when it was unset; neither key nor value is
     * checked.
     */
    public String setParameter(String key, String value) {
        return parameters.put(key,value);
    }

    public String getParameter(String key) {
        return parameters.get(key);
    }


    public void fakeCall(){
        setSupportFrameRate(0,"");
        setSupportPixelSize(0, "");
    }

    /**
     * Adds the size unless one with the same width and height is already listed; containsSize is
     * needed because PixelSize does not override equals, so List.contains would compare
     * references.
     */
    void addSupportPixelSize(int pixFormat, PixelSize pixelSize) {
        if (mSupportedPixelSizes.get(pixFormat) == null) {
            mSupportedPixelSizes.put(pixFormat,
                    new ArrayList<PixelSize>());
        }
        if (!containsSize(mSupportedPixelSizes.get(pixFormat), pixelSize)) {
            mSupportedPixelSizes.get(pixFormat).add(pixelSize);
        }
    }

    /**
     * Matches the same reference, including two nulls, or two non-null sizes with equal width and
     * height.
     */
    private static boolean containsSize(List<PixelSize> sizes, PixelSize size) {
        for (PixelSize s : sizes) {
            if (s == size || (s != null && size != null
                    && s.width == size.width && s.height == size.height)) {
                return true;
            }
        }
        return false;
    }

    // Parses a comma-separated list of "WIDTHxHEIGHT" entries
    void setSupportPixelSize(int pixFmt, String sizestr) {
        // Example: "1920x1080,1280x720,1280x720" adds two sizes since the duplicate is skipped;
        // "1920x1080, 1280x720" adds only the first, because parseInt rejects " 1280" and a
        // warning is logged.
        Logging.d("Parameter", "setSupportPixelSize() called with: pixFmt = [" + pixFmt + "], pixelSize = [" + sizestr + "]");
        // Null or empty input returns before the format is registered, so that format won't show
        // in getSupportedPixFmt.
        if (TextUtils.isEmpty(sizestr)) {
            return;
        }
        if (!mSupportedPixFmt.contains(pixFmt)) {
            mSupportedPixFmt.add(pixFmt);
        }

        if (sizestr != null) {
            String[] sizes = sizestr.split(",");
            for (String str : sizes) {
                if (!TextUtils.isEmpty(str)) {
                    // Splits on lowercase x only: "1920X1080" or "1x2x3" do not give exactly two
                    // parts and are dropped without a warning.
                    String[] s = str.split("x");
                    if (s.length == 2) {
                        try {
                            int width = Integer.parseInt(s[0]);
                            int height = Integer.parseInt(s[1]);
                            addSupportPixelSize(pixFmt, new PixelSize(width, height));
                        } catch (Exception e) {
                            Logging.w(TAG, "format pixelSize fail:" + e.getMessage());
                        }
                    }
                }
            }
        }

    }


    // Parses a comma-separated list of frame rates
    void setSupportFrameRate(int pixFormat, String fpsstr) {
        // Example: "30,15,,60" adds 30, 15 and 60; the empty entry fails parseInt and logs a
        // warning, unlike empty size entries, which are skipped quietly.
        Logging.d("Parameter", "setSupportFrameRate() called with: pixFmt = [" + pixFormat + "], frameRate = [" + fpsstr + "]");
        if(TextUtils.isEmpty(fpsstr))
        {
            return;
        }
        if (!mSupportedPixFmt.contains(pixFormat)) {
            mSupportedPixFmt.add(pixFormat);
        }

        if (fpsstr != null) {
            String[] fpss = fpsstr.split(",");
            for (String str : fpss) {
                try {
                    int fps = Integer.parseInt(str);
                    addSupportFrameRate(pixFormat, fps);
                } catch (Exception e) {
                    Logging.w(TAG, "format framerate fail:" + e.getMessage());
                }
            }
        }
    }


    /**
     * The duplicate check works with contains here because boxed Integers compare by value.
     */
    void addSupportFrameRate(int pixFormat, int min) {
        if (mSupportedFrameRates.get(pixFormat) == null) {
            mSupportedFrameRates.put(pixFormat,
                    new ArrayList<Integer>());
        }
        if (!mSupportedFrameRates.get(pixFormat).contains(min)) {
            mSupportedFrameRates.get(pixFormat).add(min);
        }
    }


    /**
     * Returns the stored list itself, so caller edits change this object; null for a format with
     * no sizes added.
     */
    public List<PixelSize> getSupportedPixelSize(int pixFormat) {
        return mSupportedPixelSizes.get(pixFormat);
    }

    public List<Integer> getSupportedFrameRate(int pixFormat) {
        return mSupportedFrameRates.get(pixFormat);
    }

    public List<Integer> getSupportedPixFmt() {
        return mSupportedPixFmt;
    }

    /**
     * Mutable pair with public fields and no equals override; the no-argument constructor leaves
     * both at 0.
     */
    public static class PixelSize {
        public PixelSize(int width, int height) {
            this.width = width;
            this.height = height;
        }

        public PixelSize() {
        }

        public int width;
        public int height;
    }

}
