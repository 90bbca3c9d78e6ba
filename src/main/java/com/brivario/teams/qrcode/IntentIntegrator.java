package com.brivario.teams.qrcode;

/**
 * Request code of the scanner screen (the "com.google.zxing.client.android.SCAN" action), the value
 * the zxing scanner integrations use, so a scanner's result is told apart in onActivityResult.
 */
public class IntentIntegrator {

    public static final int REQUEST_CODE = 0x0000c0de;

    private IntentIntegrator() {
    }
}
