/*
 * Stands in for the IM SDK's image loader (not served). Loads an image (file://, a plain path or http(s)://) on
 * a worker thread, keeps network images in a disk cache and decoded ones in a memory cache when the options say
 * so, and reports on the main thread.
 */
package io.rong.imageloader.core;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;

import io.rong.imageloader.cache.disc.DiskCache;
import io.rong.imageloader.cache.memory.MemoryCache;
import io.rong.imageloader.core.assist.FailReason;
import io.rong.imageloader.core.listener.ImageLoadingListener;
import io.rong.imageloader.core.listener.ImageLoadingProgressListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Unlike the library, which throws IllegalStateException until init is given a configuration, this
 * stub works at once with fixed settings: three workers, a disk cache under java.io.tmpdir and a
 * memory cache of an eighth of the maximum heap. Only file, plain-path and http(s) URIs load;
 * content, assets and drawable URIs fail with IO_ERROR.
 */
public class ImageLoader {

    private static final ImageLoader INSTANCE = new ImageLoader();

    private final Handler main = new Handler(Looper.getMainLooper());
    private final ExecutorService worker = Executors.newFixedThreadPool(3);
    private final FileDiskCache diskCache =
            new FileDiskCache(new File(System.getProperty("java.io.tmpdir"), "imageloader"));
    private final LruMemoryCache memoryCache = new LruMemoryCache((int) (Runtime.getRuntime().maxMemory() / 8));

    protected ImageLoader() {
    }

    public static ImageLoader getInstance() {
        return INSTANCE;
    }

    public DiskCache getDiskCache() {
        return diskCache;
    }

    public MemoryCache getMemoryCache() {
        return memoryCache;
    }

    public void loadImage(String uri, ImageLoadingListener listener) {
        loadImage(uri, null, DisplayImageOptions.defaults(), listener, null);
    }

    public void loadImage(String uri, io.rong.imageloader.core.assist.ImageSize targetImageSize,
                          DisplayImageOptions options, ImageLoadingListener listener) {
        loadImage(uri, targetImageSize, options, listener, null);
    }

    /** targetImageSize: decode no bigger than that (null: full size). */
    public void loadImage(final String uri, final io.rong.imageloader.core.assist.ImageSize targetImageSize,
                          DisplayImageOptions options, final ImageLoadingListener listener,
                          final ImageLoadingProgressListener progressListener) {
        final DisplayImageOptions opts = options == null ? DisplayImageOptions.defaults() : options;
        // For a null size the library uses the configured maximum image size, both in the key and
        // when decoding; the stub keys by the bare URI and decodes at full size.
        final String key = targetImageSize == null ? uri
                : io.rong.imageloader.utils.MemoryCacheUtils.generateKey(uri, targetImageSize);
        if (listener != null) {
            // The library calls onLoadingStarted, and onLoadingComplete on a memory-cache hit,
            // directly on the calling thread; the stub posts both to the main thread.
            main.post(() -> listener.onLoadingStarted(uri, null));
        }
        if (opts.cacheInMemory) {
            final Bitmap cached = memoryCache.get(key);
            if (cached != null) {
                if (listener != null) {
                    main.post(() -> listener.onLoadingComplete(uri, null, cached));
                }
                return;
            }
        }
        worker.execute(() -> {
            try {
                File file = fileOf(uri, opts, progressListener);
                final Bitmap bitmap = decode(file, targetImageSize, opts);
                if (bitmap == null) {
                    failed(uri, listener, new FailReason(FailReason.FailType.DECODING_ERROR, null));
                    return;
                }
                if (opts.cacheInMemory) {
                    memoryCache.put(key, bitmap);
                }
                if (listener != null) {
                    main.post(() -> listener.onLoadingComplete(uri, null, bitmap));
                }
            } catch (IOException | RuntimeException e) {
                // The library reports OutOfMemoryError as OUT_OF_MEMORY and other unexpected
                // throwables as UNKNOWN; the stub reports every RuntimeException as IO_ERROR, and
                // an Error reaches no listener.
                failed(uri, listener, new FailReason(FailReason.FailType.IO_ERROR, e));
            }
        });
    }

    private void failed(final String uri, final ImageLoadingListener listener, final FailReason reason) {
        if (listener != null) {
            main.post(() -> listener.onLoadingFailed(uri, null, reason));
        }
    }

    /** The local file of the image: itself for a local one, the disk-cache copy (downloaded now if needed) else. */
    private File fileOf(final String uri, DisplayImageOptions options,
                        final ImageLoadingProgressListener progressListener) throws IOException {
        Uri parsed = Uri.parse(uri);
        String scheme = parsed.getScheme();
        if (scheme == null || "file".equals(scheme)) {
            return new File(scheme == null ? uri : parsed.getPath());
        }
        if (!"http".equals(scheme) && !"https".equals(scheme)) {
            throw new IOException("can't load " + uri);
        }
        File cached = diskCache.get(uri);
        if (cached != null) {
            return cached;
        }
        File target = options.cacheOnDisk ? diskCache.fileFor(uri)
                : File.createTempFile("img", null, diskCache.dir());
        HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(30000);
        try {
            if (connection.getResponseCode() / 100 != 2) {
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + uri);
            }
            final int total = connection.getContentLength();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(target)) {
                byte[] buffer = new byte[16 * 1024];
                int done = 0;
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    done += n;
                    final int current = done;
                    if (progressListener != null) {
                        main.post(() -> progressListener.onProgressUpdate(uri, null, current, total));
                    }
                }
            }
        } finally {
            connection.disconnect();
        }
        return target;
    }

    private static Bitmap decode(File file, io.rong.imageloader.core.assist.ImageSize size,
                                 DisplayImageOptions options) throws IOException {
        if (!file.isFile()) {
            throw new IOException("no file " + file);
        }
        BitmapFactory.Options decode = new BitmapFactory.Options();
        decode.inPreferredConfig = options.bitmapConfig;
        // Sampling here always halves by powers of two whenever a size is given, whatever
        // imageScaleType holds.
        if (size != null && size.getWidth() > 0 && size.getHeight() > 0) {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(file.getAbsolutePath(), bounds);
            int sample = 1;
            while (bounds.outWidth / (sample * 2) >= size.getWidth()
                    && bounds.outHeight / (sample * 2) >= size.getHeight()) {
                sample *= 2;
            }
            decode.inSampleSize = sample;
        }
        Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), decode);
        if (bitmap == null || !options.considerExifParams) {
            return bitmap;
        }
        int orientation = new ExifInterface(file.getAbsolutePath())
                .getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        int degrees = orientation == ExifInterface.ORIENTATION_ROTATE_90 ? 90
                : orientation == ExifInterface.ORIENTATION_ROTATE_180 ? 180
                : orientation == ExifInterface.ORIENTATION_ROTATE_270 ? 270 : 0;
        if (degrees == 0) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    private static final class FileDiskCache implements DiskCache {
        private final File dir;

        FileDiskCache(File dir) {
            this.dir = dir;
        }

        File dir() {
            if (!dir.exists()) {
                dir.mkdirs();
            }
            return dir;
        }

        File fileFor(String imageUri) {
            return new File(dir(), md5(imageUri));
        }

        @Override
        public File get(String imageUri) {
            File file = fileFor(imageUri);
            return file.isFile() ? file : null;
        }

        @Override
        public boolean remove(String imageUri) {
            return fileFor(imageUri).delete();
        }

        private static String md5(String text) {
            try {
                byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
                StringBuilder hex = new StringBuilder();
                for (byte b : digest) {
                    hex.append(String.format("%02x", b & 0xff));
                }
                return hex.toString();
            } catch (NoSuchAlgorithmException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private static final class LruMemoryCache implements MemoryCache {
        private final LruCache<String, Bitmap> cache;

        LruMemoryCache(int maxBytes) {
            cache = new LruCache<String, Bitmap>(Math.max(1, maxBytes)) {
                @Override
                protected int sizeOf(String key, Bitmap value) {
                    return value.getByteCount();
                }
            };
        }

        @Override
        public Bitmap get(String key) {
            return cache.get(key);
        }

        @Override
        public boolean put(String key, Bitmap value) {
            cache.put(key, value);
            return true;
        }

        @Override
        public Bitmap remove(String key) {
            return cache.remove(key);
        }
    }
}
