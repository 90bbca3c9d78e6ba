package standin.storage;

import android.os.storage.StorageManager;

import java.io.File;
import java.util.UUID;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowStorageManager;

/**
 * The device's storage: the app's files lie on the default internal volume, whose free space is the host's.
 * Under Robolectric the platform knows no volumes, so asking for the volume of a path (the main screen's
 * low-storage check, CommStorageUtils.getStorageAvailableBytes) threw on a worker thread; the app's crash handler
 * then marked the process as killed, and every screen opened after it restarted the app.
 */
@Implements(StorageManager.class)
public class ShadowDeviceStorage extends ShadowStorageManager {

    @Implementation
    protected UUID getUuidForPath(File path) {
        return StorageManager.UUID_DEFAULT;
    }

    @Implementation
    protected long getAllocatableBytes(UUID storageUuid) {
        return new File(System.getProperty("java.io.tmpdir")).getUsableSpace();
    }
}
