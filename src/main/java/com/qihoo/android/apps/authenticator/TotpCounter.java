package com.qihoo.android.apps.authenticator;

/**
 * The counter of TOTP time steps an OtpSource makes its codes with (its codes use 30-second steps;
 * see util.AuthenticatorUtil).
 */
public class TotpCounter {
}
