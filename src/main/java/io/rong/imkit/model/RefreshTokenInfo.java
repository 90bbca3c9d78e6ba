/*
 * Carries one token string, exposed read-only: the class defines no setter.
 */
package io.rong.imkit.model;

public class RefreshTokenInfo {
    private String token;

    public String getToken() {
        return token;
    }
}
