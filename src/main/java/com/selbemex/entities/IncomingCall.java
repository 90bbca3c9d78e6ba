/*
 * Holds the fields of one incoming call, all fixed at construction; only the conference alias and
 * the token have getters, and the other fields are read in this class only by toString.
 */
package com.selbemex.entities;

import java.io.Serializable;

/**
 * An incoming conference call announced to a registered device, as parsed from the server's
 * message; json keeps the whole message. Serializable, as it is broadcast in an Intent extra.
 */
public class IncomingCall implements Serializable {
    /**
     * Stored as given, nulls included; no field is checked or parsed.
     */
    private final String incomingIp;
    private final String incomingName;
    private final String incomingUri;
    private final String conferenceAlias;
    private final String serviceType;
    private final String owner;
    private final String token;
    private final String time;
    private final String bsskey;
    private final String platform;
    private final String json;

    /**
     * Eleven string parameters with no names at the call site, so two of them swapped still
     * compile.
     */
    public IncomingCall(String incomingIp, String incomingName, String incomingUri, String conferenceAlias,
                        String serviceType, String owner, String token, String time, String bsskey,
                        String platform, String json) {
        this.incomingIp = incomingIp;
        this.incomingName = incomingName;
        this.incomingUri = incomingUri;
        this.conferenceAlias = conferenceAlias;
        this.serviceType = serviceType;
        this.owner = owner;
        this.token = token;
        this.time = time;
        this.bsskey = bsskey;
        this.platform = platform;
        this.json = json;
    }

    public String getConferenceAlias() {
        return conferenceAlias;
    }

    public String getToken() {
        return token;
    }

    @Override
    public String toString() {
        // Leaves out token, bsskey and json, so logging the call does not print them; a null field
        // prints as the text null inside the quotes.
        return "IncomingCall{" +
                "incomingIp='" + incomingIp + '\'' +
                ", incomingName='" + incomingName + '\'' +
                ", incomingUri='" + incomingUri + '\'' +
                ", conferenceAlias='" + conferenceAlias + '\'' +
                ", serviceType='" + serviceType + '\'' +
                ", owner='" + owner + '\'' +
                ", time='" + time + '\'' +
                ", platform='" + platform + '\'' +
                '}';
    }
}
