package standin.storage;

import android.os.storage.StorageManager;

import java.io.File;
import java.util.UUID;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowStorageManager;

/**
 * The device's internal volume for the app's own files, which Robolectric's StorageManager does not know (its volume
 * list is empty, so getUuidForPath fails): the app's files live on the default volume, whose allocatable bytes are
 * the free space of the disk under it. The main screen reads them at start (CommStorageUtils.getStorageAvailableBytes).
 */
@Implements(StorageManager.class)
public class ShadowAppStorageManager extends ShadowStorageManager {

    @Implementation
    protected UUID getUuidForPath(File path) {
        return StorageManager.UUID_DEFAULT;
    }

    @Implementation
    protected long getAllocatableBytes(UUID storageUuid) {
        return new File(System.getProperty("java.io.tmpdir")).getUsableSpace();
    }
}
