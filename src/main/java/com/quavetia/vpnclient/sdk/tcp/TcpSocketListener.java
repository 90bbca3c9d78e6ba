/*
 * Callbacks TcpClient fires from its pool threads for connect, read, send and close outcomes.
 * onMessage receives a buffer whose first msgLen bytes are the message.
 */
package com.quavetia.vpnclient.sdk.tcp;

public interface TcpSocketListener {

    void onConnectSuccess();

    void onConnException(Exception e);

    void onListenerException(Exception e);

    void onSendMsgException(Exception e);

    void onCloseException(Exception e);

    void onClosed();

    void onSendMsgSuccess(byte[] msg);

    void onMessage(byte[] bytes,int msgLen);

}
