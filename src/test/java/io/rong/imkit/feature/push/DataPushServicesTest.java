/*
 * Checks that the app's manifest routes two push actions to two different services in its own
 * package. service resolves an intent for an action restricted to this package and returns the
 * chosen service's class name. resolveService returns null when nothing matches, so a missing
 * route fails with a NullPointerException rather than an assertion.
 */
package io.rong.imkit.feature.push;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.content.pm.ResolveInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The vendor push service delivers its data messages to the app's two services, by its actions. */
@RunWith(RobolectricTestRunner.class)
public class DataPushServicesTest {

    private static String service(String action) {
        Intent intent = new Intent(action).setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveService(intent, 0);
        return info.serviceInfo.name;
    }

    @Test
    public void vendorActionsReachTheAppsServices() {
        assertEquals(PushMessageService.class.getName(), service("com.heytap.mcs.action.RECEIVE_MCS_MESSAGE"));
        assertEquals(AppPushMessageService.class.getName(), service("com.coloros.mcs.action.RECEIVE_MCS_MESSAGE"));
    }
}
