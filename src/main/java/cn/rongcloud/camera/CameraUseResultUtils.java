/*
 * Keeps a single process-wide pair of flags, in-call and in-conference, and reports the camera as
 * claimed while either is set. The nested holder class creates the instance the first time
 * getInstance runs.
 */
package cn.rongcloud.camera;

public class CameraUseResultUtils {

    private boolean isInCall;
    private boolean isInConference;

    private CameraUseResultUtils() {

    }

    public static CameraUseResultUtils
            getInstance() {
        return CameraUseResultUtils.ViewHolder.instance;
    }

    public void setCameraInCall(boolean isInCall) {
        this.isInCall = isInCall;
    }

    public void setInConference(boolean value){
        this.isInConference = value;
    }

    /**
     * Both flags start false, so this is false until a setter turns one on.
     */
    public boolean isCameraUseResult() {
        return isInCall || isInConference;
    }

    private static class ViewHolder {
        private static final CameraUseResultUtils instance =
                new CameraUseResultUtils();
    }
}
