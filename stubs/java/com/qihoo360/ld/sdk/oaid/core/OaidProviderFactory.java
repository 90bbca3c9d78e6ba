// Stand-in for the 360 device id SDK's com.qihoo360.ld.sdk.oaid.core.OaidProviderFactory (not served): the OAID
// provider of a manufacturer. Each vendor's OAID comes from a system service of that vendor; none of them runs
// here, so every provider reports that the OAID is not supported.
package com.qihoo360.ld.sdk.oaid.core;

import android.content.Context;

public final class OaidProviderFactory {

    private OaidProviderFactory() {
    }

    public static OaidProvider create(final Context context, final String manufacturerType) {
        return new OaidProvider() {
            @Override
            public boolean isSupported(Context ctx) {
                return false;
            }

            @Override
            public void getOaid(OaidResultListener listener) {
                listener.onError(ERROR_NOT_SUPPORTED,
                        new OaidException("no OAID service for manufacturer " + manufacturerType));
            }
        };
    }
}
