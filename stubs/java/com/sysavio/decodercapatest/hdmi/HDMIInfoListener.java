// Stand-in for com.sysavio.decodercapatest.hdmi.HDMIInfoListener (HDMI capture library, not served): status
// messages of the capture.
package com.sysavio.decodercapatest.hdmi;

public interface HDMIInfoListener {
    void infoCallBack(String msg);
}
