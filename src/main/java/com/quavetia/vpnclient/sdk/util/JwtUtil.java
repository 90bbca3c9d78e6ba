/*
 * Reads single claims from a JWT's payload. It rebuilds the token as header.payload. with an empty
 * signature and parses it through one shared parser, so the signature is never checked. A missing
 * token or any parse failure becomes a neutral value (empty string or 0) instead of an exception.
 * isTokenExpired builds on getExpire, so a token whose exp cannot be read counts as expired.
 */
package com.quavetia.vpnclient.sdk.util;

import android.text.TextUtils;

import com.google.common.base.Strings;
import com.quavetia.vpnclient.sdk.xlog.SnowXLog;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.JwtParser;
import io.jsonwebtoken.Jwts;

public class JwtUtil {
    /**
     * Built once with no signing key; it is shared by every method, each of which drops the third
     * segment so the token parses as unsigned.
     */
    private static final JwtParser jwtParser = Jwts.parserBuilder().build();

    public static String getClaims(String key, String accessToken) {
        try {
            // A null token, or one with fewer than two dot-separated parts, throws here and ends
            // in the catch with an empty string; an absent claim instead returns null.
            String segments[] = accessToken.split("\\.");
            String jws = segments[0] + "." + segments[1] + ".";

            Claims claims = jwtParser.parseClaimsJwt(jws).getBody();
            return claims.get(key, String.class);
        } catch (Exception e) {
            SnowXLog.writeFileLog(JwtUtil.class, "getClaims:test" + e.getMessage());
        }
        return "";
    }

    /**
     * 获取JWT的Exp Time
     */
    public static long getExpire(String jwt) {
        if (Strings.isNullOrEmpty(jwt)) {
            return 0;
        }

        try {
            String segments[] = jwt.split("\\.");
            String jws = segments[0] + "." + segments[1] + ".";

            Claims claims = jwtParser.parseClaimsJwt(jws).getBody();
            Integer exp = claims.get("exp", Integer.class);
            if (exp != null) {
                return exp;
            }
        } catch (Exception e) {
            return 0;
        }
        return 0;
    }

    /**
     * 获取Token的Full Name
     */
    public static String getFullName(String jwt) {
        if (Strings.isNullOrEmpty(jwt)) {
            return "";
        }

        try {
            String segments[] = jwt.split("\\.");
            String jws = segments[0] + "." + segments[1] + ".";

            Claims claims = jwtParser.parseClaimsJwt(jws).getBody();
            String fullName = claims.get("full_name", String.class);
            // A missing and an empty full_name both give an empty string, unlike getClaims, which
            // can return null.
            if (TextUtils.isEmpty(fullName)) {
                return "";
            }
            return fullName;
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * 判断Token过期
     */
    public static boolean isTokenExpired(String jwt) {
        if (Strings.isNullOrEmpty(jwt)) {
            return true;
        }

        // exp is in seconds, so the clock is divided down: exp 1700 with now 1701000 ms gives 1700
        // < 1701, so the token is expired; an unreadable exp gives 0 and also counts as expired.
        return getExpire(jwt) < System.currentTimeMillis()/1000;
    }
}
