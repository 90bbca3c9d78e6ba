package standin.bundle;

import android.os.BaseBundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * A new Bundle without a class loader keeps none, as on a device, where its default loader is the small boot
 * loader: under Robolectric the default is the sandbox's loader, whose object graph the app's Gson logging of a
 * Bundle (BaseWebFragment.initData) can't walk on the JDK: past the module rules (java.net, jdk.internal.loader,
 * java.security, java.util.jar, ...) it reaches JDK fields Gson refuses outright. Registered for every test and the
 * start in robolectric.properties.
 */
@Implements(BaseBundle.class)
public class ShadowDeviceBundle {

    @RealObject
    private BaseBundle real;

    @Implementation
    protected void __constructor__(ClassLoader loader, int capacity) {
        Shadow.invokeConstructor(BaseBundle.class, real, ClassParameter.from(ClassLoader.class, loader),
                ClassParameter.from(int.class, capacity));
        ReflectionHelpers.setField(BaseBundle.class, real, "mClassLoader", loader);
    }
}
