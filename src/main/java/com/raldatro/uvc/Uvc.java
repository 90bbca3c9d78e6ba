/*
 * Wraps a native UVC camera driver: the static block loads the JNI library and runs native_init,
 * and the constructor binds the instance to a camera id through native_setup and records the
 * outcome in isOpen. Almost every control method packs a small byte payload and sends it through
 * the native setParameters call with a unit id and selector, returning the native result
 * unchanged. Preview frames come back from native code through postEventFromNative, which posts a
 * message to an EventHandler that hands the bytes to the installed PreviewCallback. A single
 * static worker thread runs the methods ending in Sync, so writes queued there run one at a time
 * in submission order.
 */
package com.raldatro.uvc;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Controls a UVC camera through the native library: preview, stream encoding,
 * PTZ, OSD and ISP settings.
 */
public class Uvc {
    private static final String TAG = "UVC_CAMERA";

    /**
     * Message code that native code posts for a preview frame; handleMessage treats any other code
     * as unknown and only logs it.
     */
    private static final int CAMERA_MSG_PREVIEW_FRAME = 16;

    /**
     * startPtz and stopPtz compare the camera id against 0, the value of ID_HDMI, and refuse with
     * -2.
     */
    public static final int ID_HDMI = 0;
    public static final int ID_LOCAL = 1;

    /**
     * Set by the constructor: true when native_setup returned zero or more, false when it returned
     * a negative value.
     */
    protected boolean isOpen = false;

    private int mCameraID;


    static {
        // The library must be loaded before native_init can run; the executor created here is
        // static and shared by every Uvc instance.
        System.loadLibrary("uvc-raldatro-jni");
        native_init();
        executor = Executors.newSingleThreadExecutor();
    }

    @Override
    protected void finalize() {
        // Runs the native release when the object is collected, so it also runs for objects whose
        // release was already called directly.
        release();
    }

    @Deprecated
    private final native byte[] getParameters(char unit, int len) throws Exception;

    private final native byte[] setANDgetParameters(char unit, char selector, char getAddr,
                                                    char setAddr, byte[] setParam, int len)
            throws Exception;

    /**
     * The single native write path: every setter passes a unit id, a selector, a payload and the
     * number of payload bytes to send, which can be fewer than the array holds.
     */
    private final native int setParameters(char unit, char selector, byte[] param, int len);

    private final native void native_finalize();

    /**
     * Inner class, so creating a Size needs a Uvc instance. Equality is by value, which splitSize
     * relies on to drop duplicate sizes through contains().
     */
    public class Size {
        public int width;
        public int height;

        public Size(int w, int h) {
            width = w;
            height = h;
        }

        @Override
        public boolean equals(Object obj) {
            // instanceof is false for null, so equals(null) returns false without a cast.
            if (!(obj instanceof Size)) {
                return false;
            }
            Size s = (Size) obj;
            return width == s.width && height == s.height;
        }

        @Override
        public int hashCode() {
            // Combines both fields so sizes that swap width and height hash apart; for example,
            // 1920x1080 gives 1920 * 32713 + 1080 = 62810040.
            return width * 32713 + height;
        }
    }

    /**
     * Handles the messages posted from native code and passes preview frames
     * to the installed preview callback.
     */
    private class EventHandler extends Handler {
        /**
         * The owning camera, handed back to the callback as its second argument.
         */
        private Uvc mUvc;

        public EventHandler(Uvc c, Looper looper) {
            super(looper);
            mUvc = c;
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case CAMERA_MSG_PREVIEW_FRAME:
                    // Reads the field once into a local, so a concurrent setPreviewCallback(null)
                    // between the check and the call cannot cause a null dereference.
                    PreviewCallback pCb = mPreviewCallback;
                    if (pCb != null) {
                        // msg.obj carries the frame bytes given to postEventFromNative; the
                        // callback runs on the handler's looper thread.
                        pCb.onPreviewFrame((byte[]) msg.obj, mUvc);
                    }
                    return;
                default:
                    Log.d(TAG, "Unknown message type " + msg.what);
            }
        }
    }

    public interface PreviewCallback {
        void onPreviewFrame(byte[] data, Uvc camera);
    }

    private static final ExecutorService executor;

    /**
     * Opens the camera with the given id.
     *
     * @param cameraId index of the camera device.
     * @return the Uvc object.
     */
    public static Uvc open(int cameraId) {
        // Does not throw when the native open fails; callers learn the outcome from isOpen.
        return new Uvc(cameraId);
    }

    Uvc(int cameraId) {
        mCameraID = cameraId;
        mEventHandler = null;
        mPreviewCallback = null;
        Looper looper;
        // Prefers the calling thread's looper, so frames arrive on the thread that opened the
        // camera if it has one; otherwise they go to the main thread.
        if ((looper = Looper.myLooper()) != null) {
            mEventHandler = new EventHandler(this, looper);
        } else if ((looper = Looper.getMainLooper()) != null) {
            mEventHandler = new EventHandler(this, looper);
        } else {
            mEventHandler = null;
        }

        // The weak reference lets native code hold on to the Java object without keeping it alive;
        // postEventFromNative resolves it again for each event.
        int res = native_setup(new WeakReference<Uvc>(this), cameraId);
        if (res < 0) {
            Log.e(TAG, "open camera" + cameraId + " failed!!!!");
            isOpen = false;
        } else {
            Log.d(TAG, "open camera" + cameraId + " success!!!!");
            isOpen = true;
        }
    }

    public final native void release();

    public final native void setPreviewDisplay(Surface surface) throws IOException;

    @Deprecated
    public final void setPreviewDisplay(SurfaceHolder holder) throws IOException {
        if (holder != null) {
            Log.e(TAG,"Enter setPreviewDisplay");
            setPreviewDisplay(holder.getSurface());
        } else {
            setPreviewDisplay((Surface) null);
        }
    }

    public final native void startPreview();

    private final native void nativeStopPreview();

    /**
     * Stops capturing preview frames.
     */
    public final void stopPreview() {
        // Kept as a Java wrapper over the private native stop.
        nativeStopPreview();
    }

    /**
     * Native switch that turns frame delivery on or off; the public overload drives it from
     * whether a callback is given.
     */
    private final native void setPreviewCallback(boolean isCallback);


    /**
     * Installs a callback to be invoked for every preview frame.
     *
     * @param cb a callback object that receives a copy of each preview frame,
     *           or null to stop receiving callbacks.
     */
    public final void setPreviewCallback(PreviewCallback cb) {
        // The field is set before frame delivery is enabled, so the handler already finds the
        // callback when the first frame arrives.
        mPreviewCallback = cb;
        if (cb != null) {
            Log.d(TAG, "preview call back is not null");
        }
        // A null callback switches native frame delivery off as well as clearing the field.
        setPreviewCallback(cb != null);
    }

    private int mNativeContext; // accessed by native methods
    /**
     * Null only when neither the calling thread nor the main thread has a looper, in which case
     * postEventFromNative drops every event.
     */
    private EventHandler mEventHandler;
    private PreviewCallback mPreviewCallback;

    @SuppressWarnings({"unchecked", "deprecation", "rawtypes"})
    private final native int native_setup(Object camera_this, int Camera_id);

    /**
     * Called once, from the static initializer, before any instance runs native_setup.
     */
    private final static native void native_init();

    /**
     * Called from native code with the weak reference passed to native_setup. It returns quietly
     * when the camera has been collected, and copies what, arg1, arg2 and obj into a handler
     * message.
     */
    private static void postEventFromNative(Object camera_ref,
                                            int what, int arg1, int arg2, Object obj) {
        Uvc c = (Uvc) ((WeakReference) camera_ref).get();
        if (c == null) {
            return;
        }

        if (c.mEventHandler != null) {
            Message m = c.mEventHandler.obtainMessage(what, arg1, arg2, obj);
            c.mEventHandler.sendMessage(m);
        }
    }

    /**
     * Returns a list of supported frame sizes for UVC. These sizes
     * may depend on the uvc which the program is running on.
     *
     * @return a list of Size objects, or null if no size could be parsed.
     */
    public List<Size> getSupportedFrameSizes() {
        // The native string is parsed by unflattenFrameSizesString, so the result depends on it
        // containing both '=' and ';'.
        String str = getSupportedFrameSizesString();
        return unflattenFrameSizesString(str);
    }

    /**
     * Unflatten a string of frame sizes, taking the part between '=' and ';'
     */
    private List<Size> unflattenFrameSizesString(String flattenFrameSizesString) {
        // Keeps the text between the first '=' and the first ';'; for example,
        // "sizes=1920x1080,1280x720;" yields "1920x1080,1280x720". With no '=' parsing starts at
        // index 0; with no ';' the end index is -1 and substring throws.
        String str = flattenFrameSizesString.substring(flattenFrameSizesString.indexOf('=') + 1,
                flattenFrameSizesString.indexOf(';'));
        return splitSize(str);
    }

    /**
     * Split a string in the format of [major]x[minor] per entry
     * into a list of [major]x[minor] entries
     */
    private ArrayList<Size> splitSize(String str) {
        // Returns null instead of an empty list, as does the empty-result check below.
        if (str == null) {
            return null;
        }

        final char delim = ',';
        // SimpleStringSplitter yields an empty piece for two commas in a row; strToSize rejects
        // that piece because it has no 'x'.
        TextUtils.StringSplitter splitter = new TextUtils.SimpleStringSplitter(delim);
        splitter.setString(str);
        ArrayList<Size> sizeList = new ArrayList<Size>();
        for (String s : splitter) {
            Size size = strToSize(s);
            // Entries that fail to parse are skipped, and repeated sizes are kept once, in
            // first-seen order.
            if (size != null && !sizeList.contains(size)) {
                sizeList.add(size);
            }
        }

        // Callers must check for null, because a string with no valid entries gives null, not an
        // empty list.
        if (sizeList.size() == 0) {
            return null;
        }
        return sizeList;
    }

    /**
     * Parse a string in the format of [major]x[minor] and return a Size object.
     */
    private Size strToSize(String str) {
        if (str == null) {
            return null;
        }

        final char lim = 'x';
        // Splits at the first 'x': "640x480" gives width 640 and height 480. Integer.parseInt does
        // not trim spaces, so " 640x480" throws NumberFormatException rather than returning null.
        int pos = str.indexOf(lim);
        if (pos != -1) {
            String width = str.substring(0, pos);
            String height = str.substring(pos + 1);
            return new Size(Integer.parseInt(width), Integer.parseInt(height));
        }
        Log.e(TAG, "Invalid size parameter string=" + str);
        return null;
    }

    public int setStreamVideoSize(byte streamType, Size size) {
        return setParameters('\3', '\020', new byte[]{}, 5);
    }


    private native String getSupportedFrameSizesString();

    public int setPreviewSize(Size size) {
        // Applies to stream 0, the value of MAIN_STREAM.
        return setStreamVideoSize((byte) 0, size);
    }

    private static final char UVC_RC_UNDEFINED = 0x00;
    /**
     * Standard UVC request codes for setting and reading the current value of a control.
     */
    private static final char UVC_SET_CUR = 0x01;
    private static final char UVC_GET_CUR = 0x81;

    private static final char UVC_INTF_CONTROL = 0;

    /**
     * Unit ids passed as the unit argument to setParameters: camera terminal controls use 1, and
     * the extension-unit selectors below use 3.
     */
    private static final char UVC_CAMERA_TERMINAL_ID = 1;
    private static final char UVC_EXTENSION_UNIT_ID = 3;

    /**
     * For UVC_CAMERA_TERMINAL_ID
     */
    private static final char UVC_CT_ZOOM_RELATIVE_CONTROL = 0x0C;

    /**
     * for xu_Extension_Unit_ID
     */
    private static final char XU_CONTROL_FLIP = 1;               //Horizontal Image Flip & Vertical Image Flip
    /**
     * Extension-unit selectors, passed as the selector argument together with
     * UVC_EXTENSION_UNIT_ID.
     */
    private static final char XU_CONTROL_TIME_SYNC = 5;          //time synchronization
    private static final char XU_CONTROL_FOCUS_MODE = 6;
    private static final char XU_CONTROL_PRESET_CONTROL = 7;        //set,clear and call preset
    private static final char XU_CONTROL_PTZ_CONTROL = 8;       // Control PTZ direction
    private static final char XU_CONTROL_UPDATE = 9;
    private static final char XU_CONTROL_DEFAULTENV = 10;           //reset factory default values
    private static final char XU_CONTROL_OSD_STRING = 11;
    private static final char XU_CONTROL_OSD_DATE = 12;
    private static final char XU_CONTROL_UART_CMD = 19;

    //PTZ
    public static final byte PTZ_STOP = 0;
    /**
     * Action codes for startPtz and stopPtz. For movement and HOME_OK the code itself is sent as
     * the second payload byte, and showInnerMenu sends MENU_SHOW or MENU_HIDE the same way.
     */
    public static final byte PTZ_UP = 1;
    public static final byte PTZ_DOWN = 2;
    public static final byte PTZ_LEFT = 3;
    public static final byte PTZ_RIGHT = 4;
    public static final byte PTZ_UP_LEFT = 5;
    public static final byte PTZ_UP_RIGHT = 6;
    public static final byte PTZ_DOWN_LEFT = 7;
    public static final byte PTZ_DOWN_RIGHT = 8;
    public static final byte HOME_OK = 9;
    public static final byte ESC = 10;
    public static final byte MENU_SHOW = 11;
    public static final byte MENU_HIDE = 12;
    public static final byte ZOOM_ADD = 13;
    public static final byte ZOOM_DEC = 14;
    private static final char PANTILT_RELATIVE_CTR = 0x05;

    //Video parameters
    public static final byte CODEC_MJPEG = 1;
    public static final byte CODEC_H264 = 5;
    public static final byte CODEC_H265 = 7;

    //Stream Type
    private static final char XU_CONTROL_SUB_ENCODE_STREAMER = 0x12;
    /**
     * Stream ids sent as the first payload byte of every stream encode setting; openStream accepts
     * only 0 to 2.
     */
    public static final byte MAIN_STREAM = 0x00;
    public static final byte SUB_STREAM = 0x01;
    public static final byte THIRD_STREAM = 0x02;

    //camera encode settings
    private static final char XU_CONTROL_ENCODE_VIDEOSIZE = 0x10;
    private static final char XU_CONTROL_ENCODE_BITSRATE = 0x0F;
    private static final char XU_CONTROL_ENCODE_FRAMERATE = 0x11;
    private static final char XU_CONTROL_ENCODE_CODEC = 0x15;
    private static final char XU_CONTROL_ENCODE_PROFILE = 0x0E;
    private static final char XU_CONTROL_ENCODE_IDR = 0x0D;

    //Camera ISP Controls
    private static final char XU_CONTROL_ISP = 0x14;


    /**
     * Returns -2 for camera id 0, -1 for an action with no mapping, and otherwise the native
     * result. Movement actions and HOME_OK go to the extension unit's PTZ selector; zoom goes to
     * the camera terminal's relative zoom control.
     */
    public int startPtz(byte action) {
        byte[] data = null;
        int len = 0;
        int selector = 0;
        char unit = UVC_EXTENSION_UNIT_ID;
        if (mCameraID == 0) { //Trying to move ptz of HDMI
            return -2;
        } else {

            switch (action) {
                case PTZ_UP:
                case PTZ_DOWN:
                case PTZ_LEFT:
                case PTZ_RIGHT:
                case PTZ_UP_LEFT:
                case PTZ_UP_RIGHT:
                case PTZ_DOWN_LEFT:
                case PTZ_DOWN_RIGHT:
                case HOME_OK:
                    selector = XU_CONTROL_PTZ_CONTROL;
                    // The array has four bytes but len is 2, so only the fixed leading 50 and the
                    // action code are sent.
                    data = new byte[4];
                    data[0] = 50;
                    data[1] = (byte) action;
                    len = 2;
                    break;
                case ZOOM_ADD:
                    unit = UVC_CAMERA_TERMINAL_ID;
                    selector = UVC_CT_ZOOM_RELATIVE_CONTROL;
                    data = new byte[4];
                    // Sends three bytes of the relative zoom control: 1 for ZOOM_ADD here, -1 for
                    // ZOOM_DEC below, with 0 and 16 after it.
                    data[0] = 1;
                    data[1] = 0;
                    data[2] = 16;
                    len = 3;
                    break;
                case ZOOM_DEC:
                    unit = UVC_CAMERA_TERMINAL_ID;
                    selector = UVC_CT_ZOOM_RELATIVE_CONTROL;
                    data = new byte[4];
                    data[0] = -1;
                    data[1] = 0;
                    data[2] = 16;
                    len = 3;
                    break;
                // PTZ_STOP, ESC and the menu codes leave selector at 0, which makes the method
                // return -1 without a native call.
                default:
                    break;

            }

            if (selector == 0) {
                return -1;
            } else {
                return setParameters(unit, (char) selector, data, len);
            }
        }
    }

    /**
     * Mirrors startPtz, but movement stops by sending 0 as the action byte, and zoom stops with an
     * all-zero payload. HOME_OK has no case here, so it returns -1.
     */
    public int stopPtz(byte action) {
        byte[] data = null;
        int len = 0;
        int selector = 0;
        char unit = UVC_EXTENSION_UNIT_ID;
        if (mCameraID == 0) { //Trying to stop ptz of HDMI
            return -2;
        } else {
            switch (action) {
                case PTZ_UP:
                case PTZ_DOWN:
                case PTZ_LEFT:
                case PTZ_RIGHT:
                case PTZ_UP_LEFT:
                case PTZ_UP_RIGHT:
                case PTZ_DOWN_LEFT:
                case PTZ_DOWN_RIGHT:
                    selector = XU_CONTROL_PTZ_CONTROL;
                    data = new byte[4];
                    data[0] = 50;
                    data[1] = 0;
                    len = 2;
                    break;
                case ZOOM_ADD:
                case ZOOM_DEC:
                    unit = UVC_CAMERA_TERMINAL_ID;
                    selector = UVC_CT_ZOOM_RELATIVE_CONTROL;
                    data = new byte[4];
                    data[0] = 0;
                    data[1] = 0;
                    data[2] = 0;
                    len = 3;
                    break;
                default:
                    break;
            }

            if (selector == 0) {
                return -1;
            } else {
                return setParameters(unit, (char) selector, data, len);
            }
        }
    }

    /**
     * Set video flip type, 0 to 3
     */
    public int setVideoFlip(byte type) {
        int ret = -1;
        int length = 1;

        // Rejects values outside 0 to 3 before any native call; the type goes out as a single
        // byte.
        if (type < 0 || type > 3) {
            throw new IllegalArgumentException("the flip type must be between 0 and 3.");
        }
        ret = setParameters(UVC_EXTENSION_UNIT_ID, XU_CONTROL_FLIP, new byte[]{type}, length);

        return ret;
    }

    /**
     * Read the version tag of camera
     */
    public String getCameraVersion() {
        // Reads 22 bytes through the deprecated native read. The reply holds three 7-byte groups
        // starting at offsets 1, 8 and 15, and a group whose first byte is 0 is skipped.
        String firmware_version = null;
        byte[] data;
        Locale lc = Locale.US;
        StringBuilder builder = new StringBuilder();
        try {
            data = getParameters(XU_CONTROL_UPDATE,22);
        } catch (Exception e) {
            Log.e(TAG, "get version failed");
            return null;
        }

        if (data != null) {
            if (data[1] == 0) {
                builder.append("");
            } else {
                // Bytes 4 and 5 of the group join high byte first: 0x01 and 0x02 give 258. The
                // high byte is not masked, so a value of 0x80 or more there makes the result
                // negative.
                builder.append(String.format(lc, "", data[1], data[2], data[3], (data[4] << 8) | (data[5] & 0xFF), data[6], data[7]));
            }

            if (data[8] == 0) {
                builder.append("");
            } else {
                builder.append(String.format(lc, "", data[8], data[9], data[10], (data[11] << 8) | (data[12] & 0xFF), data[13], data[14]));
            }

            if (data[15] == 0) {
                builder.append("");
            } else {
                builder.append(String.format(lc, "", data[15], data[16], data[17], (data[18] << 8) | (data[19] & 0xFF), data[20], data[21]));
            }

            firmware_version = builder.toString();
        }


        return firmware_version;
    }

    /**
     *  Upgrade firmware
     **/
    public int sendUpgradeCmd() {
        int ret = -1;
        int length = 0;
        // The upgrade command carries no payload, so zero bytes are sent.
        byte[] data = new byte[0];

        ret = setParameters(UVC_EXTENSION_UNIT_ID, XU_CONTROL_UPDATE, data, length);
        return ret;

    }

    /**
     * Return to factory default
     */
    public int setDefault() {
        int ret = -1;
        int length = 1;
        // Sends a single zero byte to the factory-default selector.
        byte[] data = new byte[1];

        ret = setParameters(UVC_EXTENSION_UNIT_ID, XU_CONTROL_DEFAULTENV, data, length);

        return ret;
    }

    /**
     * Time synchronization of embedded system
     */
    public int syncTime(int year, byte month, byte day, byte hour, byte minute, byte second) {
        // There is no range check on any field. The year goes low byte first: 300 (0x012C) becomes
        // 0x2C then 0x01. The remaining fields take one byte each, and masking a byte with 0xFF
        // leaves the stored bits unchanged.
        int ret = -1;
        int length = 7;
        byte[] data = new byte[length];

        data[0] = (byte) (year & 0xFF);
        data[1] = (byte) ((year >> 8) & 0xFF);
        data[2] = (byte) (month & 0xFF);
        data[3] = (byte) (day & 0xFF);
        data[4] = (byte) (hour & 0xFF);
        data[5] = (byte) (minute & 0xFF);
        data[6] = (byte) (second & 0xFF);

        ret = setParameters(UVC_EXTENSION_UNIT_ID, XU_CONTROL_TIME_SYNC, data, length);
        return ret;
    }

    /**
     * Set focus mode
     */
    public int setFocusMode(byte focusMode) {
        int ret = -1;
        int length = 1;

        // Only modes 0, 1 and 2 reach the device; anything else throws before the native call.
        if (focusMode < 0 || focusMode > 2) {
            throw new IllegalArgumentException("the focus mode must be between 0 and 2.");
        }

        ret = setParameters(UVC_EXTENSION_UNIT_ID, XU_CONTROL_FOCUS_MODE, new byte[]{focusMode}, length);
        return ret;
    }


    /**
     * Set preset
     */
    public int setPreset(int presetNumber) {
        int ret = -1;
        int length = 2;

        if (presetNumber < 0 || presetNumber > 255) {
            throw new IllegalArgumentException("the preset positon must be between 0 and 254.");
        }

        // Byte 0 selects the preset operation, 0 here, and 1 and 2 in clearPreset and callPreset;
        // byte 1 is the preset number. Numbers above 127 keep their bit pattern: 200 is stored as
        // (byte) -56, which is 0xC8.
        ret = setParameters(UVC_EXTENSION_UNIT_ID, XU_CONTROL_PRESET_CONTROL, new byte[]{0, (byte) presetNumber}, length);
        return ret;
    }

    /**
     * Clear specified preset
     */
    public int clearPreset(int presetNumber) {
        int ret = -1;
        int length = 2;

        if (presetNumber < 0 || presetNumber > 255) {
            throw new IllegalArgumentException("the preset positon must be between 0 and 254.");
        }

        ret = setParameters(UVC_EXTENSION_UNIT_ID, XU_CONTROL_PRESET_CONTROL, new byte[]{1, (byte) presetNumber}, length);
        return ret;
    }

    /**
     * Turn to preset scene
     */
    public int callPreset(int presetNumber) {
        int ret = -1;
        int length = 2;

        if (presetNumber < 0 || presetNumber > 255) {
            throw new IllegalArgumentException("the preset positon must be between 0 and 254.");
        }

        ret = setParameters(UVC_EXTENSION_UNIT_ID, XU_CONTROL_PRESET_CONTROL, new byte[]{2, (byte) presetNumber}, length);
        return ret;
    }

    public int showInnerMenu(boolean isShow) {
        int ret = -1;
        int length = 2;
        byte[] data = new byte[2];
        byte status;
        // Reuses the PTZ selector with a first byte of 0, where startPtz sends 50, and applies no
        // camera-id check.
        status = isShow ? MENU_SHOW : MENU_HIDE;
        data[0] = 0;
        data[1] = status;
        ret = setParameters(UVC_EXTENSION_UNIT_ID, XU_CONTROL_PTZ_CONTROL, data, length);
        return ret;
    }

    public native int isValidUvcCamera();


    /**
     * Set STRING OSD by Message
     * @param index  - Text Display Index
     * @param fontSize - Display Font Size,0~164
     * @param r - Color R,0 ~255
     * @param g - Color G,0~255
     * @param b - Color B,0~255
     * @param x - Display Position X,0~250
     * @param y - Display Position Y,0~250
     * @param Message - URL-encoded text, 0~46 bytes
     * @return
     */
    public int setStringOSD(byte index,int fontSize,int r, int g, int b, int x, int y,String Message ){
        // The payload is 53 bytes: a 7-byte header (index, font size, R, G, B, x, y) followed by
        // up to 46 text bytes. Unused text bytes stay zero, and all 53 bytes are always sent.
        byte[] data = new byte[53];
        if(fontSize < 0 || fontSize > 164){
            throw  new IllegalArgumentException("the osd font size must be between 0 and 164.");
        }
        if(r < 0 || r > 256){
            throw  new IllegalArgumentException("the color R must be between 0 and 255.");
        }
        if(g < 0 || g > 256){
            throw  new IllegalArgumentException("the color G must be between 0 and 255.");
        }
        if(b < 0 || b > 256){
            throw  new IllegalArgumentException("the color B must be between 0 and 255.");
        }
        if(y<0 || y > 250){
            throw  new IllegalArgumentException("the position Y must be between 0 and 250.");
        }
        if(x<0 || x > 250){
            throw  new IllegalArgumentException("the position X must be between 0 and 250.");
        }
        // This byte limit is measured on the text as passed in, before URL decoding; decoding
        // "%20" turns three bytes into one.
        if(Message.getBytes().length > 46){
            throw new IllegalArgumentException("The length of OSD string is less than 46.");
        }

        data[0] = (byte) index;
        data[1] = (byte) fontSize;
        // Values above 127 keep their bit pattern when cast: 255 becomes (byte) -1, sent as 0xFF.
        data[2] = (byte)r;
        data[3] = (byte)g;
        data[4] = (byte)b;
        data[5] =(byte) x;
        data[6] = (byte)y;
        try {
            // The one-argument decode uses the platform default charset; a malformed '%' escape
            // throws, which is caught here and turned into a -1 return.
            Message = URLDecoder.decode(Message);
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
        byte[] ByteMessage = Message.getBytes();
        System.arraycopy(ByteMessage,0,data,7,ByteMessage.length);
        return setParameters(UVC_EXTENSION_UNIT_ID, XU_CONTROL_OSD_STRING,data,53);

    }

    /**
     * Set DATE OSD
     * @param index - Text Display Index
     * @param fontSize - Display Font Size,0~164
     * @param r - Color R,0 ~255
     * @param g - Color G,0~255
     * @param b - Color B,0~255
     * @param x - Display Position X,0~250
     * @param y - Display Position Y,0~250
     * @return
     */
    public int setDateOSD(byte index,int fontSize,int r, int g, int b, int x, int y ){
        // Uses the same 7-byte header as setStringOSD, with no text; the camera supplies the date
        // itself.
        byte[] data = new byte[7];
        if(fontSize < 0 || fontSize > 164){
            throw  new IllegalArgumentException("the osd font size must be between 0 and 164.");
        }
        if(r < 0 || r > 256){
            throw  new IllegalArgumentException("the color R must be between 0 and 255.");
        }
        if(g < 0 || g > 256){
            throw  new IllegalArgumentException("the color G must be between 0 and 255.");
        }
        if(b < 0 || b > 256){
            throw  new IllegalArgumentException("the color B must be between 0 and 255.");
        }
        if(y<0 || y > 250){
            throw  new IllegalArgumentException("the position Y must be between 0 and 250.");
        }
        if(x<0 || x > 250){
            throw  new IllegalArgumentException("the position X must be between 0 and 250.");
        }

        data[0] = (byte) index;
        data[1] = (byte) fontSize;
        data[2] = (byte)r;
        data[3] = (byte)g;
        data[4] = (byte)b;
        data[5] =(byte) x;
        data[6] = (byte)y;

        return setParameters(UVC_EXTENSION_UNIT_ID, XU_CONTROL_OSD_DATE,data,7);

    }

    /**
     * UART Command
     * @param uartnumber - Uart Command length
     * @param uartcommand - Uart Command byte[length]
     * @return
     */
    public int sendUartCmd(byte uartnumber, byte[] uartcommand){
        // Byte 0 holds the declared command length and the command bytes follow from offset 1. The
        // full 53-byte buffer is always sent, with the tail left zero. A null command array throws
        // NullPointerException at the length check.
        byte[] data = new byte[53];

        data[0] = uartnumber;
        if(uartcommand.length > 52 || uartnumber > 52){
            throw new IllegalArgumentException("The length of uart command is less than 52.");
        }
        System.arraycopy(uartcommand,0,data,1,uartcommand.length);
        return setParameters(UVC_EXTENSION_UNIT_ID, XU_CONTROL_UART_CMD,data,53);

    }

    /**
     Set ISP
     */


    public int setISP(byte type ,int val){
        // Sends a 16-byte payload: the ISP type in byte 0, then the value low byte first in three
        // bytes, so any bits above 24 are dropped. For example, 1000 (0x3E8) becomes E8 03 00, and
        // bytes 4 to 15 stay zero.
        byte[] data = new byte[16];

        data[0] = type;
        data[1] = (byte) (val & 0xFF);
        data[2] = (byte) ((val >> 8) & 0xFF);
        data[3] = (byte) ((val >> 16) & 0xFF);

            return setParameters(UVC_EXTENSION_UNIT_ID, XU_CONTROL_ISP,data,16);

    }

    /**
     * Runs the task on the shared single worker thread, after any tasks queued before it.
     */
    public static void runOnExecutor(Runnable r){
        executor.execute(r);
    }
    /**
     * Returns as soon as the write is queued; the result of the write is discarded.
     */
    public void setStreamVideoSizeSync(byte stream,Size size){
        executor.execute(()->{
            setStreamVideoSize(stream,size);
        });
    }

    public int setStreamVideoSize(byte stream, int w, int h){
        // Size is an inner class, so it is built on this camera instance.
        Size size = new Size(w,h);
        return setStreamVideoSize(stream,size);
    }

    public void setStreamVideoSizeSync(byte stream,int w, int h){
        executor.execute(()->{
            setStreamVideoSize(stream,w,h);
        });
    }



    /**
     * Each setter from here through setStyle forwards to setISP with its own fixed type code, 0 to
     * 24 in declaration order. None of them checks the value range.
     */
    public int setExposureMode(int val) {
        return setISP((byte) 0, val);
    }

    public int setExpComp(int val) {
        return setISP((byte) 1, val);
    }

    public int setBacklight(int val) {
        return setISP((byte) 2, val);
    }

    public int setAntiflicker(int val) {
        return setISP((byte) 3, val);
    }

    public int setGainLimit(int val) {
        return setISP((byte) 4, val);
    }

    public int setDRC(int val) {
        return setISP((byte) 5, val);
    }

    public int setWhiteBalanceMode(int val) {
        return setISP((byte) 6, val);
    }

    public int setSaturation(int val) {
        return setISP((byte) 7, val);
    }

    public int setHue(int val) {
        return setISP((byte) 8, val);
    }

    public int setAwbSens(int val) {
        return setISP((byte) 9, val);
    }

    public int setRedGainTuning(int val) {
        return setISP((byte) 10, val);
    }

    public int setBlueGainTuning(int val) {
        return setISP((byte) 11, val);
    }

    public int setLuminance(int val) {
        return setISP((byte) 12, val);
    }

    public int setContrast(int val) {
        return setISP((byte) 13, val);
    }

    public int setSharpness(int val) {
        return setISP((byte) 14, val);
    }

    public int setGamma(int val) {
        return setISP((byte) 15, val);
    }

    public int setDCI(int val) {
        return setISP((byte) 16, val);
    }

    public int setLDC(int val) {
        return setISP((byte) 17, val);
    }

    public int setBWMode(int val) {
        return setISP((byte) 18, val);
    }

    public int setFlipHorizontal(int val) {
        return setISP((byte) 19, val);
    }

    public int setFlipVertical(int val) {
        return setISP((byte) 20, val);
    }

    public int set2DNR(int val) {
        return setISP((byte) 21, val);
    }

    public int set3DNR(int val) {
        return setISP((byte) 22, val);
    }

    public int setHotPixel(int val) {
        return setISP((byte) 23, val);
    }

    public int setStyle(int val) {
        return setISP((byte) 24, val);
    }

    /**
     * Get ISP
     */

    public byte[] getISP(){
        // Reads 16 bytes for the ISP selector; any native exception is printed and returns null.
        try{
            return getParameters(XU_CONTROL_ISP,16);
        }catch (Exception e){
            e.printStackTrace();
            return  null;
        }
    }


    /**
     * Open the given stream
     *
     * @param streamId  streamId  main stream is 0 sub stream is 1 third stream is 2
     * @return
     */
    public int openStream(byte streamId){

        int ret=-1;
        int length=2;
        byte[] data= new byte[2];
        // The buffer is filled before validation, but an invalid id throws before anything is
        // sent; byte 1 is always 1.
        data[0]=streamId;
        data[1]= 1;

        if(streamId < 0 || streamId > 2){
            throw new IllegalArgumentException("the stream type must be 0-main stream 1- sub stream 2-third stream.");
        }

        ret=setParameters(UVC_EXTENSION_UNIT_ID, XU_CONTROL_SUB_ENCODE_STREAMER, data, length);
        return ret;
    }

    /**
     * Set encode type
     * @param streamId
     * @param encodeType CODEC_MJPEG = 1; CODEC_H264 = 5; CODEC_H265 = 7;
     * @return
     */

    public int setStreamEncodeType(byte streamId, byte encodeType){
        int ret=-1;
        int length=2;
        byte[] data= new byte[2];
        data[0]=streamId;
        data[1]=encodeType;

        // Only the codec value is checked; the stream id goes out unchecked.
        if(encodeType != 1 && encodeType != 5 && encodeType != 7){
            throw  new IllegalArgumentException("encode type must be 1-MJPEG 5-H264 7-H265.");
        }


        ret=setParameters(UVC_EXTENSION_UNIT_ID, XU_CONTROL_ENCODE_CODEC, data, length);
        return ret;
    }

    /**
     * Set frame rate
     * @param streamId
     * @param frameRate max 30
     * @return
     */

    public int setStreamFrameRate(byte streamId, byte frameRate){
        int ret=-1;
        int length=2;
        byte[] data= new byte[2];
        data[0]=streamId;
        data[1]=frameRate;

        // Accepts 1 to 30 frames per second; the stream id is not checked.
        if(frameRate < 1 || frameRate >30)
            throw new IllegalArgumentException("range must be between 1 and 30.");

        ret=setParameters(UVC_EXTENSION_UNIT_ID, XU_CONTROL_ENCODE_FRAMERATE, data, length);
        return ret;

    }

    /**
     * Set IDR frame interval
     * @param streamId
     * @param IDR_interval 0~65535
     * @return
     */
    public int setStreamIDR(byte streamId, int IDR_interval){
        int ret=-1;
        int length=3;
        byte[] data= new byte[3];
        data[0]=streamId;
        // The interval goes low byte first: 300 becomes 0x2C then 0x01. The range check runs after
        // packing but before the native call.
        data[1]=(byte)(IDR_interval & 0xFF);
        data[2]=(byte)((IDR_interval>>8) & 0xFF);

        if(IDR_interval < 0 || IDR_interval > 65535)
            throw new IllegalArgumentException("the stream IDR must be between 0 and 65535.");

        ret=setParameters(UVC_EXTENSION_UNIT_ID, XU_CONTROL_ENCODE_IDR, data, length);
        return ret;

    }

    /**
     * Queued on the shared worker thread; the native result is discarded.
     */
    public void setStreamIDRSync(byte streamId, int IDR_interval){
        runOnExecutor(()->{
            setStreamIDR(streamId,IDR_interval);
        });
    }

    /**
     * Set encode profile
     * @param streamId need set streamID
     * @param profile
     * @param level
     * @return
     */
    public int setStreamProfile(byte streamId, byte profile, byte level){
        int ret=-1;
        int length=3;
        byte[] data= new byte[3];
        data[0]=streamId;
        data[1]=profile;
        data[2]=level;

        // Profile and level are each limited to 0 to 2.
        if(profile < 0 || profile > 2)
            throw new IllegalArgumentException("the stream profile must be between 0 and 2.");
        if(level < 0 || level > 2)
            throw new IllegalArgumentException("the stream frame rate mode must be between 0 and 2.");

        ret=setParameters(UVC_EXTENSION_UNIT_ID, XU_CONTROL_ENCODE_PROFILE, data, length);
        return ret;
    }


    /**
     * Set encode rate control
     * @param streamId need set streamID
     * @param rcmode
     * @param minqp
     * @param maxqp
     * @param bitrate
     * @return
     */
    public void setStreamBitRateSync(byte streamId,byte codec, byte rcmode, byte minqp, byte maxqp, int bitrate){
        // Runs setStreamBitRate on the shared worker; a validation exception thrown there surfaces
        // on the worker thread, not to this caller.
        runOnExecutor(()->{
            setStreamBitRate(streamId,codec,rcmode,minqp,maxqp,bitrate);
        });
    }

    /**
     * The codec is used only for validation and is not part of the 8-byte payload. The bit rate
     * goes low byte first in bytes 4 to 7: 4096 becomes 00 10 00 00.
     */
    public int setStreamBitRate(byte streamId, byte codec, byte rcmode, byte minqp, byte maxqp, int bitrate){
        int ret=-1;
        int length=8;
        byte[] data= new byte[8];
        data[0]=streamId;
        data[1]=rcmode;
        data[2]=minqp;
        data[3]=maxqp;
        data[4]=(byte)(bitrate & 0xFF);
        data[5]=(byte)((bitrate>>8) & 0xFF);
        data[6]=(byte)((bitrate>>16) & 0xFF);
        data[7]=(byte)((bitrate>>24) & 0xFF);


        // H.264 and H.265 allow QP 0 to 51 and bit rate 32 to 10240; MJPEG allows QP 1 to 99 and
        // bit rate 10240 to 102400. Any other codec value skips these limits and faces only the
        // rcmode and minqp-to-maxqp checks.
        if(rcmode < 0 || rcmode > 2)
            throw new IllegalArgumentException("the stream RC Mode must be between 0 and 2.");
        if((codec == CODEC_H264 || codec ==CODEC_H265) && (minqp< 0 || minqp > 51))
            throw  new IllegalArgumentException("the stream min QP must be between 0 and 51.");
        if((codec == CODEC_MJPEG) && (minqp< 1 || minqp > 99))
            throw  new IllegalArgumentException("the stream min QP must be between 1 and 99.");
        if((codec == CODEC_H264 || codec ==CODEC_H265) && (maxqp< 0 || maxqp > 51))
            throw  new IllegalArgumentException("the stream max QP must be between 0 and 51.");
        if((codec == CODEC_MJPEG) && (maxqp< 1 || maxqp > 99))
            throw  new IllegalArgumentException("the stream max QP must be between 1 and 99.");
        // Equal minimum and maximum QP values are accepted; only a minimum above the maximum is
        // rejected.
        if(minqp > maxqp)
            throw new IllegalArgumentException("the stream min QP < max QP.");
        if((codec == CODEC_H264 || codec ==CODEC_H265) && (bitrate< 32 || bitrate > 10240))
            throw new IllegalArgumentException("the stream bit rate must be between 32 and 10240");
        if((codec == CODEC_MJPEG) && (bitrate< 10240 || bitrate > 102400))
            throw new IllegalArgumentException("the stream bit rate must be between 10240 and 102400.");

        ret=setParameters(UVC_EXTENSION_UNIT_ID, XU_CONTROL_ENCODE_BITSRATE, data, length);

        return ret;
    }

}
