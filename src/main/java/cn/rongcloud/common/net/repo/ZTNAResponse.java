/*
 * Carries the token and refresh_token values read from the body of a startZtnaAuth response.
 */
package cn.rongcloud.common.net.repo;

public class ZTNAResponse {

    public String token;
    public String refresh_token;
}
