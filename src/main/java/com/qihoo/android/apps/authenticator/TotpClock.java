package com.qihoo.android.apps.authenticator;

/**
 * The clock an OtpSource makes its TOTP codes with.
 */
public class TotpClock {
}
