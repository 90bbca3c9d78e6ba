// Stand-in for com.sysavio.decodercapatest.hdmi.HDMIVideoListener (HDMI capture library, not served): encoded
// video from the capture.
package com.sysavio.decodercapatest.hdmi;

public interface HDMIVideoListener {
    void videoCallBack(byte[] buffer, int length);
}
