/*
 * Call-state capability whose default implementation reports that no call is active.
 */
package cn.rongcloud.camera;

public interface CallServiceInterface {
    public default boolean isCall(){
        return false;
    }
}
