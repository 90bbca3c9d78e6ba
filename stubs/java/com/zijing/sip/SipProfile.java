// Stand-in for the ZJ SIP library's com.zijing.sip.SipProfile (not served): a SIP account: its address
// (sip:user@domain), display name, transport (UDP by default), outbound proxy, password and port.
package com.zijing.sip;

import java.text.ParseException;
import java.util.Locale;

public class SipProfile {

    private final String userName;
    private final String domain;
    private final String displayName;
    private final String protocol;
    private final String outboundProxy;
    private final String password;
    private final int port;

    private SipProfile(Builder b) {
        userName = b.userName;
        domain = b.domain;
        displayName = b.displayName;
        protocol = b.protocol;
        outboundProxy = b.outboundProxy;
        password = b.password;
        port = b.port;
    }

    public String getUserName() {
        return userName;
    }

    public String getSipDomain() {
        return domain;
    }

    public String getDisplayName() {
        return displayName;
    }

    /**
     * "UDP", "TCP" or "TLS".
     */
    public String getProtocol() {
        return protocol;
    }

    public String getProxyAddress() {
        return outboundProxy;
    }

    public String getPassword() {
        return password;
    }

    public int getPort() {
        return port;
    }

    public String getUriString() {
        return "sip:" + userName + "@" + domain;
    }

    @Override
    public String toString() {
        return (displayName == null ? "" : "\"" + displayName + "\" ") + "<" + getUriString() + ";transport="
                + protocol.toLowerCase(Locale.ROOT) + ">";
    }

    public static class Builder {
        private final String userName;
        private final String domain;
        private String displayName;
        private String protocol = "UDP";
        private String outboundProxy;
        private String password;
        private int port = 5060;

        /**
         * @param uriString "sip:user@domain", "sips:user@domain" or "user@domain"
         * @throws ParseException when the text has no user or no domain
         */
        public Builder(String uriString) throws ParseException {
            if (uriString == null) {
                throw new NullPointerException("uriString cannot be null");
            }
            String s = uriString.trim();
            if (s.startsWith("sips:")) {
                s = s.substring(5);
            } else if (s.startsWith("sip:")) {
                s = s.substring(4);
            }
            int at = s.indexOf('@');
            if (at <= 0 || at == s.length() - 1) {
                throw new ParseException("invalid SIP address: " + uriString, 0);
            }
            userName = s.substring(0, at);
            domain = s.substring(at + 1);
        }

        public Builder setDisplayName(String displayName) {
            this.displayName = displayName;
            return this;
        }

        /**
         * @throws IllegalArgumentException for anything other than udp, tcp or tls (any case)
         */
        public Builder setProtocol(String protocol) {
            String p = protocol == null ? "" : protocol.toUpperCase(Locale.ROOT);
            if (!p.equals("UDP") && !p.equals("TCP") && !p.equals("TLS")) {
                throw new IllegalArgumentException("unsupported protocol: " + protocol);
            }
            this.protocol = p;
            return this;
        }

        public Builder setOutboundProxy(String outboundProxy) {
            this.outboundProxy = outboundProxy;
            return this;
        }

        public Builder setPassword(String password) {
            this.password = password;
            return this;
        }

        /**
         * @throws IllegalArgumentException for a port outside 1..65535
         */
        public Builder setPort(int port) {
            if (port < 1 || port > 65535) {
                throw new IllegalArgumentException("incorrect port: " + port);
            }
            this.port = port;
            return this;
        }

        public SipProfile build() {
            return new SipProfile(this);
        }
    }
}
