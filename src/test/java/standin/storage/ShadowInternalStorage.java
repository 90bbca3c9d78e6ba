package standin.storage;

import android.os.Environment;
import android.os.storage.StorageManager;

import java.io.File;
import java.util.UUID;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowStorageManager;

/**
 * The device's internal volume: the app's own directories lie on it, as on a device, and its free space is that of
 * the data directory. Under Robolectric StorageManager knows no volumes, so looking up a path's volume (the main
 * screen's storage check) fails, and the app's crash handler then marks the process as killed.
 */
@Implements(StorageManager.class)
public class ShadowInternalStorage extends ShadowStorageManager {

    @Implementation
    protected UUID getUuidForPath(File path) {
        return StorageManager.UUID_DEFAULT;
    }

    @Implementation
    protected long getAllocatableBytes(UUID storageUuid) {
        return Environment.getDataDirectory().getUsableSpace();
    }
}
