/*
 * Meeting-state capability whose default implementation reports no conference.
 */
package cn.rongcloud.camera;

public interface MeetingServiceInterface{
    public default boolean isConference(){
        return false;
    };
}
