/*
 * Stands in for MMKV's native storage under Robolectric (see ShadowMMKV): a namespace's stores are the
 * in-memory stores of its directory.
 */
package standin.mmkv;

import com.tencent.mmkv.MMKV;
import com.tencent.mmkv.NameSpace;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(value = NameSpace.class, isInAndroidSdk = false)
public class ShadowNameSpace {

    @RealObject
    private NameSpace realNameSpace;

    @Implementation
    protected MMKV mmkvWithID(String mmapID, int mode) {
        return ShadowMMKV.store(realNameSpace.getRootDir(), mmapID);
    }
}
