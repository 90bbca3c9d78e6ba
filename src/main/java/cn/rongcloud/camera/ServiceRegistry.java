/*
 * Static slots for one call service and one meeting service. Each setter replaces the previous
 * value, and each getter returns null until its matching setter has run.
 */
package cn.rongcloud.camera;

public class ServiceRegistry {
    private static CallServiceInterface callService ;
    private static MeetingServiceInterface meetingService ;

    public static void setCallService(CallServiceInterface callService){
        ServiceRegistry.callService = callService;
    }

    public static CallServiceInterface getCallService(){
        return callService;
    }

    public static void setMeetingService(MeetingServiceInterface meetingService){
        ServiceRegistry.meetingService = meetingService;
    }

    public static MeetingServiceInterface getMeetingService(){
        return meetingService;
    }
}
