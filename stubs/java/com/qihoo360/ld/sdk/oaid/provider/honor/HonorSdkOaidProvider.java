// Stand-in for the 360 device id SDK's com.qihoo360.ld.sdk.oaid.provider.honor.HonorSdkOaidProvider (not served):
// the OAID through the Honor ads identifier SDK, which is not part of this build.
package com.qihoo360.ld.sdk.oaid.provider.honor;

import android.content.Context;

import com.qihoo360.ld.sdk.oaid.core.OaidException;
import com.qihoo360.ld.sdk.oaid.core.OaidProvider;
import com.qihoo360.ld.sdk.oaid.core.OaidResultListener;

public class HonorSdkOaidProvider implements OaidProvider {

    @Override
    public boolean isSupported(Context context) {
        return false;
    }

    @Override
    public void getOaid(OaidResultListener listener) {
        listener.onError(ERROR_NOT_SUPPORTED, new OaidException("Honor ads identifier SDK is not available"));
    }
}
