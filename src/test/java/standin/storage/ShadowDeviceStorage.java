/*
 * Stands in for the device's storage service (StorageManager talks to a system service Robolectric doesn't run):
 * the app's files live on the one internal volume, and what can be allocated there is the free space of the disk
 * that holds them.
 */
package standin.storage;

import android.os.storage.StorageManager;

import java.io.File;
import java.util.UUID;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowStorageManager;

@Implements(StorageManager.class)
public class ShadowDeviceStorage extends ShadowStorageManager {

    @Implementation
    protected UUID getUuidForPath(File path) {
        return StorageManager.UUID_DEFAULT;
    }

    @Implementation
    protected long getAllocatableBytes(UUID storageUuid) {
        return RuntimeEnvironment.getApplication().getFilesDir().getUsableSpace();
    }
}
