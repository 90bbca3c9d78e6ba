// Stand-in for the 360 device id SDK's com.qihoo360.ld.sdk.oaid.provider.HonorOaidService (not served): the OAID
// from the Honor system service (package com.hihonor.id), read through its provider.
package com.qihoo360.ld.sdk.oaid.provider;

import android.content.Context;
import android.content.pm.PackageManager;

import com.qihoo360.ld.sdk.oaid.core.OaidException;
import com.qihoo360.ld.sdk.oaid.core.OaidProvider;
import com.qihoo360.ld.sdk.oaid.core.OaidProviderFactory;
import com.qihoo360.ld.sdk.oaid.core.OaidResultListener;
import com.qihoo360.ld.sdk.oaid.provider.honor.HonorSdkOaidProvider;

public class HonorOaidService {

    private static final String HONOR_ID_PACKAGE = "com.hihonor.id";

    public final String logTag = "HonorOaidService";
    public final Context context;
    /**
     * The provider chosen for the device.
     */
    public OaidProvider provider;
    /**
     * The Honor SDK provider, made when first needed.
     */
    public HonorSdkOaidProvider honorSdkProvider;

    public HonorOaidService(Context context) {
        this.context = context;
        this.provider = OaidProviderFactory.create(context, "HONOR");
    }

    /**
     * Whether the Honor id service is installed.
     */
    public boolean isSupported() {
        if (context == null) {
            return false;
        }
        try {
            context.getPackageManager().getPackageInfo(HONOR_ID_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public void getOaid(OaidResultListener listener) {
        if (!isSupported()) {
            listener.onError(OaidProvider.ERROR_NOT_SUPPORTED, new OaidException("Honor id service is not installed"));
            return;
        }
        provider.getOaid(listener);
    }
}
