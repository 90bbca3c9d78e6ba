package com.quavetia.vpnclient.sdk.auth;

import com.quavetia.vpnclient.sdk.util.DeviceUuidFactory;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;

/**
 * Single-packet authorisation ("knock"): before the management channel connects, one UDP packet
 * naming this device and the time is sent to the gateway's auth port, so the gateway lets this
 * device's address through. Nothing is answered; errors are thrown to the caller.
 */
public class SecurityAuth {

    public void Auth(String host, Integer port) throws IOException {
        if (host == null || host.isEmpty() || port == null) {
            throw new IOException("no auth server");
        }
        String knock = "{\"device_id\":\"" + DeviceUuidFactory.getDeviceUuid() + "\",\"ts\":"
                + System.currentTimeMillis() / 1000 + "}";
        byte[] data = knock.getBytes(StandardCharsets.UTF_8);
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.send(new DatagramPacket(data, data.length, InetAddress.getByName(host), port));
        }
    }
}
