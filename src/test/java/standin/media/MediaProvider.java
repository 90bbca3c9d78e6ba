/*
 * Stands in for the device's media store (the "media" provider): it holds pictures only, and lists them all to a
 * query (as the album asks for the external files), newest first, with the columns asked for of id, media type, MIME
 * type, size and date; each one's content opens by its address content://media/external/images/media/<id>.
 */
package standin.media;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class MediaProvider extends ContentProvider {

    private final List<File> pictures = new CopyOnWriteArrayList<>();
    private final List<String> mimeTypes = new CopyOnWriteArrayList<>();

    /** Puts the picture into the store. */
    public void add(File picture, String mimeType) {
        pictures.add(picture);
        mimeTypes.add(mimeType);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(projection);
        for (int id = pictures.size(); id >= 1; id--) {
            File picture = pictures.get(id - 1);
            cursor.newRow().add(MediaStore.MediaColumns._ID, id)
                    .add(MediaStore.Files.FileColumns.MEDIA_TYPE, MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE)
                    .add(MediaStore.MediaColumns.MIME_TYPE, mimeTypes.get(id - 1))
                    .add(MediaStore.MediaColumns.SIZE, picture.length())
                    .add(MediaStore.MediaColumns.DATE_MODIFIED, picture.lastModified() / 1000);
        }
        return cursor;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        int id = (int) ContentUris.parseId(uri);
        if (id < 1 || id > pictures.size()) {
            throw new FileNotFoundException(uri.toString());
        }
        return ParcelFileDescriptor.open(pictures.get(id - 1), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        int id = (int) ContentUris.parseId(uri);
        return id < 1 || id > mimeTypes.size() ? null : mimeTypes.get(id - 1);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
