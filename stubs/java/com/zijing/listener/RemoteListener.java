// Stand-in for the ZJ SIP library's com.zijing.listener.RemoteListener (not served): what the SIP stack reports to
// the app about the remote side and the registration.
package com.zijing.listener;

public interface RemoteListener {

    /**
     * The remote SDP arrived, as an offer or as the answer to ours.
     */
    void setRemoteSdp(String sdp, boolean isAnswer);

    /**
     * The registration with the SIP server succeeded.
     */
    void registed();

    void registrationFailed(String reason);

    /**
     * The deregistration finished.
     */
    void unRegisterDown();
}
