package com.quavetia.vpnclient.sdk.auth;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The tunnel's OpenVPN client config, put together from what the management channel receives:
 * the gateway ("host port"), the client's address, its certificate and key, the server's CA
 * certificate and TLS-auth key, and the applications (addresses and domains) reached through the
 * tunnel. Addresses of the applications become routes; their domains are the ones whose DNS is
 * forwarded into the tunnel (dns_forward_domains, comma-separated).
 */
public class OvpnConfig {

    public static String clientAddress = "";
    public static String dns_forward_domains = "";

    private static String gwAddress = "";
    private static final List<String> routes = new ArrayList<>();
    private static String vpnClientCert = "";
    private static String vpnClientKey = "";
    private static String vpnServerTaKey = "";
    private static String vpnServerCaCert = "";

    private OvpnConfig() {
    }

    /** The gateway as "host port". */
    public static void setGwAddress(String address) {
        gwAddress = address == null ? "" : address.trim();
    }

    /**
     * The applications reached through the tunnel, comma-separated: IPv4 addresses or ranges
     * (a.b.c.d or a.b.c.d/n) become routes, anything else is a domain.
     */
    public static synchronized void setVpnApps(String apps) {
        routes.clear();
        List<String> domains = new ArrayList<>();
        if (apps != null) {
            for (String entry : apps.split("[,;\\s]+")) {
                String app = entry.trim();
                if (app.isEmpty()) {
                    continue;
                }
                if (app.matches("\\d{1,3}(\\.\\d{1,3}){3}(/\\d{1,2})?")) {
                    routes.add(route(app));
                } else {
                    domains.add(app);
                }
            }
        }
        dns_forward_domains = TextUtils.join(",", domains);
    }

    public static void setClientAddress(String address) {
        clientAddress = address == null ? "" : address;
    }

    public static void setVpnClientCert(String cert) {
        vpnClientCert = cert;
    }

    public static void setVpnClientKey(String key) {
        vpnClientKey = key;
    }

    public static void setVpnServerTaKey(String key) {
        vpnServerTaKey = key;
    }

    public static void setVpnServerCaCert(String cert) {
        vpnServerCaCert = cert;
    }

    /** The whole client config text. */
    public static synchronized String getOvpnConfig() {
        StringBuilder config = new StringBuilder();
        config.append("client\n")
                .append("dev tun\n")
                .append("proto udp\n")
                .append("remote ").append(gwAddress).append('\n')
                .append("resolv-retry infinite\n")
                .append("nobind\n")
                .append("persist-key\n")
                .append("persist-tun\n")
                .append("remote-cert-tls server\n")
                .append("verb 3\n");
        if (!routes.isEmpty()) {
            config.append("route-nopull\n");
            for (String route : routes) {
                config.append(route).append('\n');
            }
        }
        appendBlock(config, "ca", vpnServerCaCert);
        appendBlock(config, "cert", vpnClientCert);
        appendBlock(config, "key", vpnClientKey);
        if (!TextUtils.isEmpty(vpnServerTaKey)) {
            config.append("key-direction 1\n");
            appendBlock(config, "tls-auth", vpnServerTaKey);
        }
        return config.toString();
    }

    private static void appendBlock(StringBuilder config, String tag, String content) {
        if (TextUtils.isEmpty(content)) {
            return;
        }
        config.append('<').append(tag).append(">\n").append(content.trim()).append("\n</").append(tag).append(">\n");
    }

    /** "route network netmask" for an address or CIDR range. */
    private static String route(String cidr) {
        String[] parts = cidr.split("/");
        int prefix = parts.length > 1 ? Integer.parseInt(parts[1]) : 32;
        long mask = prefix == 0 ? 0 : (0xffffffffL << (32 - prefix)) & 0xffffffffL;
        String netmask = ((mask >> 24) & 0xff) + "." + ((mask >> 16) & 0xff) + "." + ((mask >> 8) & 0xff) + "." + (mask & 0xff);
        return "route " + parts[0] + " " + netmask;
    }
}
