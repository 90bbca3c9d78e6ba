/*
 * Java face of a JNI camera library loaded at class initialization: most methods forward straight
 * to a native counterpart, instance ones acting on this object and static ones on an explicit path
 * or ints. A Parameter cache mirrors the settings; setParameter writes only the cache, while
 * updateParameter sends the value to native code first and caches it only when the native call
 * returns zero or more.
 */
package com.zalmezo.camera;

public class VHDVideoDevice {

    private Parameter mParameter;
    private String mDeviceName;
    private int mDeviceId;

    static {
        // Runs once when the class is initialized; if the library can't load, an
        // UnsatisfiedLinkError is thrown and the class can't be used.
        System.loadLibrary("vhdcameradevice_jni");
    }

    /**
     * The path is kept as the device name and later handed to native_open and the instance OSD
     * calls; the new Parameter starts with its defaults.
     */
    public VHDVideoDevice(String path) {
        mDeviceName = path;
        mParameter = new Parameter(this);
    }

    /**
     * Construction is delegated to native code instead of this class's constructor.
     */
    public static VHDVideoDevice createVHDCamera(String path) {
        return native_createVHDCamera(path);
    }

    private static native VHDVideoDevice native_createVHDCamera(String path);

    private final native int native_open(String path);

    private final native void native_close();

    public int openDevice() {
        return native_open(mDeviceName);
    }

    public void closeDevice() {
        native_close();
    }

    /**
     * Converts to a decimal string and resolves to the String overload, which is more specific
     * than the Object one.
     */
    public void setParameter(String key, int value) {
        setParameter(key,Integer.toString(value));
    }

    /**
     * Only KEY_SIZE with a PixelSize does anything, writing width and height entries; other keys
     * or value types, including a String whose static type is Object, are ignored.
     */
    public void setParameter(String key, Object value) {
        if(key.equals(Parameter.KEY_SIZE)) {
            if (value != null && value instanceof Parameter.PixelSize) {
                Parameter.PixelSize pixelSize = (Parameter.PixelSize) value;
                setParameter(Parameter.KEY_WIDTH, pixelSize.width);
                setParameter(Parameter.KEY_HEIGHT,pixelSize.height);
            }
        }
    }

    public Parameter getParameter() {
        return mParameter;
    }

    /**
     * Writes the cache only; no native call is made.
     */
    public void setParameter(String key, String value) {
        mParameter.setParameter(key,value);
    }

    public String getParameter(String key) {
        return mParameter.getParameter(key);
    }


    /**
     * Example: updateParameter(KEY_FRAMERATE, 25) sends "25"; if native returns 0 the cache
     * becomes "25", if it returns -1 the cache keeps its old value and -1 is returned.
     */
    public int updateParameter(String key, int value) {
        String valueStr = Integer.toString(value);
        int ret = native_updateParameter(key,valueStr);
        if(ret>=0) {
            setParameter(key,valueStr);
        }
        return ret;
    }
    /**
     * Overloads the Object version below, so under JNI the two are told apart by signature.
     */
    private final native int native_updateParameter(String key,String value);

    /**
     * On success caches width and height, whatever key was passed, rather than a KEY_SIZE entry.
     */
    public int updateParameter(String key, Parameter.PixelSize size) {
        int ret = native_updateParameter(key,size);
        if(ret>=0) {
            setParameter(Parameter.KEY_WIDTH,size.width);
            setParameter(Parameter.KEY_HEIGHT,size.height);
        }
        return ret;
    }
    private final native int native_updateParameter(String key,Object value);

    public int getOsdStatus() {
        return native_getOsdStatus(mDeviceName);
    }

    public int sendOsdCommand(int cmd) {
        return native_sendOsdCommand(mDeviceName,cmd);
    }

    /**
     * Static variants take a path, so they work without creating an instance.
     */
    public static int sendOsdCommand(String path,int value) {
        return native_sendOsdCommand(path,value);
    }
    private static final native int native_sendOsdCommand(String path,int value);

    public static int getOsdStatus(String path) {
        return native_getOsdStatus(path);
    }
    private static final native int native_getOsdStatus(String path);

    public int getDeviceId() {
        return mDeviceId;
    }


    public int startCapture() {
        return native_startCapture();
    }

    private final native int native_startCapture();

    public void stopCapture() {
        native_stopCapture();
    }

    private final native void native_stopCapture();

    public byte[] readByteData() {
        return native_readByteData();
    }

    private final native byte[] native_readByteData();

    private static final native String native_getSdkVersion();

    public static final String getSdkVersion(){
        return native_getSdkVersion();
    }

    private static final native int native_hasValidCamera(int[] buf);

    public static final int hasValidCamera(int[] buf){
        return native_hasValidCamera(buf);
    }

    private static final native int native_hasValidDualStreamCamera(int[] buf);

    public static final int hasValidDualStreamCamera(int[] buf){
        return native_hasValidDualStreamCamera(buf);
    }

    private static final native String native_getCameraVersion(int val, int n);

    public static final String getCameraVersion(int val,int n){
        return native_getCameraVersion(val,n);
    }

    private static final native int native_resetCamera(int val, int n);

    public static final int resetCamera(int val, int n){
        return native_resetCamera(val,n);
    }

    private static final native VHDDeviceInfo[] native_getDeviceInfoList();
    public static final VHDDeviceInfo[] getDeviceInfoList(){
        return native_getDeviceInfoList();
    }

    public int sendCommand(int cmd){
        return native_sendCommand(cmd);
    }

    public int startPTZ(int cmd, int duration){
        return native_startPTZ(cmd, duration);
    }

    public int stopPTZ(int cmd){
        return native_stopPTZ(cmd);
    }

    public static int sendMenuCommand(String path, int cmd){
        return native_sendMenuCommand(path, cmd);
    }

    /**
     * 功能描述：获取HDMI IN接口状态
     */
    static final  int getHDMIINState(String interfaceName) {
        // Package-private unlike the other static helpers; the interface name goes to native code
        // unchanged.
        return native_getHDMIINState(interfaceName);
    }

    private final native int native_sendCommand(int cmd);

    private final native int native_startPTZ(int cmd, int duration);

    private final native int native_stopPTZ(int cmd);

    private static final native int native_sendMenuCommand(String path, int cmd);

    private static final native int native_getHDMIINState(String interfaceName);
}
