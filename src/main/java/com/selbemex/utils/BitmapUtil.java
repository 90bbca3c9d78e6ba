/*
 * Turns picked images and PDF files into JPEG files or bitmaps, and adds some standalone bitmap
 * helpers. A picked image goes through getNewImg. The URI is resolved to a file path, and a target
 * name is built from the source name and its modification time; an existing target is reused.
 * Otherwise the image is decoded at a reduced sample size, rotated by its EXIF orientation and
 * handed to compressAndWrite, which recompresses it to about 300 KB, writes it and recycles the
 * bitmap. PDFs are either rendered page by page into in-memory bitmaps with PdfRenderer, or
 * rendered with Pdfium into one JPEG per page inside a pdf_cache folder. The instance holds only a
 * Context and its ContentResolver.
 */
package com.selbemex.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.pdf.PdfRenderer;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;

import com.shockwave.pdfium.PdfDocument;
import com.shockwave.pdfium.PdfiumCore;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class BitmapUtil {

    private Context context;

    private ContentResolver contentResolver;

    public BitmapUtil(Context context) {
        this.context = context;
        contentResolver = context.getContentResolver();
    }

    /**
     * 压缩并旋转图片
     * @param imageUri
     * @return String
     */
    public String getNewImg(Uri imageUri) throws Exception {
        // A URI that cannot be mapped to a file path ends the call with null before anything is
        // decoded or written.
        String path = RealPathUtil.getRealPathFromURI(context, imageUri);
        if (path == null)
            return null;
        String dir = getNewImgPath(path);

        // The target name carries the source's modification time. A second call for an unchanged
        // file therefore returns the earlier JPEG without decoding again, while an edited source
        // gets a new name.
        if(fileIsExist(dir)) {
            return dir;
        }

        /**
         * 根据Uri获取Bitmap
         */
        Bitmap bitmap = getBitmapFromUri(imageUri);
        if (bitmap == null)
            return null;

        /**
         * 根据图片角度，旋转图片
         */
        int degree = getBitmapDegree(path);
        bitmap = rotateBitmapByDegree(bitmap, degree);

        // compressAndWrite recycles the bitmap, so it must not be used after this call.
        compressAndWrite(bitmap, dir);

        return dir;
    }

    /**
     * Re-encodes the file at path as a quality-100 JPEG under the image directory, named by
     * getNewImgPath. The new path is returned whether or not the write succeeded; an IOException
     * is only printed.
     */
    public String pngToJpeg(String path) {
        String newPath = getNewImgPath(path);

        Bitmap img = BitmapFactory.decodeFile(path);
        try {
            BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(newPath));
            if (img.compress(Bitmap.CompressFormat.JPEG, 100, out)) {
                out.flush();
            }
            out.close();

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            img.recycle();
        } 

        return newPath;
    }

    /**
     * Same steps as pngToJpeg: decode, write a quality-100 JPEG to getNewImgPath(path), recycle,
     * and return the new path.
     */
    public String jpgToJpeg(String path) {
        String newPath = getNewImgPath(path);

        Bitmap img = BitmapFactory.decodeFile(path);
        try {
            BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(newPath));
            if (img.compress(Bitmap.CompressFormat.JPEG, 100, out)) {
                out.flush();
            }
            out.close();

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            img.recycle();
        }

        return newPath;
    }

    /**
     * Renders every page into a white ARGB_8888 bitmap and returns them in page order. On an
     * exception, the stack trace is printed and the pages rendered so far are returned. The
     * renderer and file descriptor are closed in every case.
     */
    public List<Bitmap> pdfToBitmaps(Uri uri) {
        String path = RealPathUtil.getRealPathFromURI(context, uri);
        if (path == null)
            return null;


        ParcelFileDescriptor mFd = null;
        PdfRenderer mPdfRenderer = null;

        //計算有多少頁
        int pageCount = 0;

        DisplayMetrics dimens = context.getResources().getDisplayMetrics();
        List<Bitmap> bitmaps = new ArrayList<>();

        File file = new java.io.File(path);
        try {
            mFd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
            mPdfRenderer = new PdfRenderer(mFd);

            pageCount = mPdfRenderer.getPageCount();

            for (int i = 0; i < pageCount; i ++) {
                final PdfRenderer.Page page = mPdfRenderer.openPage(i);
                int object_w = page.getWidth();
                int object_h = page.getHeight();

                // A page narrower than the screen is scaled up to screen width while keeping its
                // aspect ratio. For example, a 595x842 page on a 1080-pixel-wide screen becomes
                // 1080 wide and 842*1080/595 ≈ 1528 high; the compound assignment truncates the
                // height to an int. Wider pages keep their own size.
                if (object_w < dimens.widthPixels)
                {
                    object_h *= (float) dimens.widthPixels / object_w;
                    object_w = dimens.widthPixels;
                }
                // Both sides are rounded down to an even number, so 1528 stays 1528 and 1527
                // becomes 1526.
                int bit_w = ((int) ((object_w) / 2)) * 2;
                int bit_h = ((int) ((object_h) / 2)) * 2;
                final Bitmap bmp = Bitmap.createBitmap(bit_w, bit_h, Bitmap.Config.ARGB_8888);
                // Filled with white first so that areas the page does not paint come out white
                // rather than transparent.
                bmp.eraseColor(Color.WHITE);
                page.render(bmp, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                // PdfRenderer allows only one open page at a time, so each page is closed before
                // the next openPage.
                page.close();
                bitmaps.add(bmp);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (mPdfRenderer != null)
                mPdfRenderer.close();
            if (mFd != null) {
                try {
                    mFd.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return bitmaps;
    }

    public List<String> pdfToImgs(Uri uri) throws Exception {
        String path = RealPathUtil.getRealPathFromURI(context, uri);
        if (path == null)
            return null;

        // The whole PDF is copied into a byte array in 1024-byte chunks, because Pdfium opens the
        // document here from bytes rather than from the file.
        File file = new File(path);

        FileInputStream stream = new FileInputStream(file);
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

        //Write file into Java byte array
        byte[] buffer = new byte[1024];
        try {
            for (int len; (len = stream.read(buffer)) != -1; ) {
                outputStream.write(buffer, 0, len);
            }
        } finally {
            stream.close();
        }
        outputStream.close();

        byte[] fileBytes = outputStream.toByteArray();
        PdfiumCore pdfiumCore = new PdfiumCore(context);
        PdfDocument pdfDocument = pdfiumCore.newDocument(fileBytes);
        try {

        int allPage = pdfiumCore.getPageCount(pdfDocument);

        // Opens pages 0 through allPage-1 in one call, before their sizes are read and rendered.
        pdfiumCore.openPage(pdfDocument, 0, allPage - 1);

        List<String> imgPaths = new ArrayList<>();
        for (int i = 0; i < allPage; i++) {
            // Sizes are in PDF points, so each page is rendered at one pixel per point: a
            // 595x842-point page gives a 595x842 bitmap.
            int width = pdfiumCore.getPageWidthPoint(pdfDocument, i);
            int height = pdfiumCore.getPageHeightPoint(pdfDocument, i);
            Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            pdfiumCore.renderPageBitmap(pdfDocument, bmp, i, 0, 0, width, height);
            // Each page file is named from the PDF name, its modification time in seconds and the
            // page index, inside pdf_cache.
            String imgPath = getNewImgPath(path, i);
            compressAndWrite(bmp, imgPath);

            imgPaths.add(imgPath);
        }

        return imgPaths;
        } finally {
            // Runs even if rendering or writing throws; the exception still propagates to the
            // caller.
            pdfiumCore.closeDocument(pdfDocument);
        }
    }

    /**
     * Centres bmp on a transparent 16:9 canvas. The side that is already too long for 16:9 is
     * kept, and the other side is extended. Example: a 1000x400 bitmap has ratio 2.5, which is
     * above 16/9, so the canvas is 1000x562 and y = (562-400)/2 = 81. A taller 400x400 bitmap
     * gives a 711x400 canvas with x = 155.
     */
    public static Bitmap formatBitmap16_9(Bitmap bmp) {
        float s = (float) bmp.getWidth() / bmp.getHeight();
        int width = 0, hight = 0, x = 0, y = 0;
        if (s > 16f / 9f) {
            width = bmp.getWidth();
            hight = width * 9 / 16;
            y = (hight - bmp.getHeight()) / 2;
        }
        else {
            hight = bmp.getHeight();
            width = hight * 16 / 9;
            x = (width - bmp.getWidth()) / 2;
        }
        // Rounds each side down to an even number, so the canvas may be one pixel smaller than
        // computed (563 becomes 562).
        int width_n = width / 2 * 2, hight_n  = hight / 2 * 2;

        Bitmap roundedBitmap = Bitmap.createBitmap(width_n, hight_n, Bitmap.Config.ARGB_8888);

        final Canvas canvas = new Canvas(roundedBitmap);

        canvas.drawBitmap(bmp, x, y, null);

        // The source is recycled, so callers must not use bmp afterwards.
        if (!bmp.isRecycled())
            bmp.recycle();

        return roundedBitmap;
    }

    //得到 16:9 的圖片
    public static Bitmap formatBitmap16_9(String path, int dw, int dh) {
        // Decodes the file twice. The first decode is at full size, only to measure it, and that
        // bitmap is then recycled. The second decode uses a sample size chosen against dw and dh,
        // and the result is padded to 16:9 as in the other overload.
        InputStream in = null;

        try {
            in = new FileInputStream(path);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        }

        Bitmap bitmap = BitmapFactory.decodeStream(in);
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        //是否需要缩放
        int beScale = 1;

        // Integer division: s exceeds 1 only when width is at least twice the height. A 1920x1080
        // image gives s = 1 and takes the height branch against dh. dw or dh must be positive when
        // its branch divides by it.
        int s = width / height;
        if (s > 1) {

            // Any overshoot gives a scale of at least 2. Width 1500 against dw 1080 gives
            // 1500/1080 = 1, which is raised to 2. Width 3000 gives 3000/1080 = 2 directly.
            if (width > dw) {
                beScale = width / dw;
                if (((float) width / (float) dw) > 1f && (width / dw < 2))
                    beScale = 2;
            }
        }
        else if (height > dh) {
            beScale = height / dh;
            if (((float) height / (float) dh) > 1f && (height / dh < 2))
                beScale = 2;
        }


        if (!bitmap.isRecycled())
            bitmap.recycle();

        if (in != null) {
            try {
                in.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // The first decode read the stream to its end, so a fresh stream is opened for the sampled
        // decode.
        try {
            in = new FileInputStream(path);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        //缩放图片
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The decoder rounds inSampleSize down to a power of two, so a beScale of 3 decodes at
        // half size.
        options.inSampleSize = beScale;

        //对带有透明度的，使用dither
        options.inDither = true;

        //使用ARGB8888 格式解码
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;

        Bitmap b2 = BitmapFactory.decodeStream(in, null, options);

        // Same 16:9 centring as the Bitmap overload, applied to the sampled bitmap; b2 is recycled
        // once drawn.
        float s2 = (float) b2.getWidth() / b2.getHeight();
        int w = 0, h = 0, x = 0, y = 0;
        if (s2 > 16f / 9f)
        {
            w = b2.getWidth();
            h = w * 9 / 16;
            y = (h - b2.getHeight()) / 2;
        }
        else
        {
            h = b2.getHeight();
            w = h * 16 / 9;
            x = (w - b2.getWidth()) / 2;
        }
        int w_n = w / 2 * 2, h_n = h / 2 * 2;

        Bitmap roundedBitmap = Bitmap.createBitmap(w_n, h_n, Bitmap.Config.ARGB_8888);

        final Canvas canvas = new Canvas(roundedBitmap);

        canvas.drawBitmap(b2, x, y, null);

        if (!b2.isRecycled())
            b2.recycle();

        if (in != null) {
            try {
                in.close();
                in = null;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return roundedBitmap;
    }

    /**
     * Returns the pdf_cache folder under the disk cache directory, creating it if needed. Returns
     * null only if the folder could not be made and no directory already exists there.
     */
    public File getPdfImageDir() {
        String dir = getDiskCacheDir(context);
        File file = new File(dir);
        String fileUniqueId = "pdf_cache";
        file = new File(file, fileUniqueId);

        // mkdirs returns false when the folder already exists, so the second check keeps an
        // existing directory usable.
        boolean canWrite = file.mkdirs() || file.exists() && file.isDirectory();

        return canWrite ? file : null;
    }

    public File getImageDir() {
        String dir;
        //检查外部存储是否已挂载
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            // When external storage is mounted, images go to <external storage>/<package
            // name>/image. Otherwise they go to the same relative path under the app's files
            // directory.
            dir = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator+ context.getPackageName() + File.separator + "image";
        } else {
            //没有sd卡
            //使用内部路径
            dir = context.getFilesDir().getAbsolutePath() + File.separator + context.getPackageName() + File.separator + "image";
        }

        File file = new File(dir);

        if(!file.exists()) {
            file.mkdirs();
        }
        return file;
    }

    private String getDiskCacheDir(Context context) {
        String cachePath;
        // Uses the external cache directory when external storage is mounted or is built in (not
        // removable); otherwise it uses the internal cache directory.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) || !Environment.isExternalStorageRemovable()) {
            cachePath = context.getExternalCacheDir().getPath();
        } else {
            cachePath = context.getCacheDir().getPath();
        }
        return cachePath;
    }

    private boolean fileIsExist(String path){
        File f = new File(path);
        if(!f.exists()){
            return false;
        }

        return true;
    }

    /**
     * Builds <name without extension>_<modification time in seconds>_<page>.jpg inside pdf_cache.
     * For example, doc.pdf last modified at 5000 ms, page 2, becomes doc_5_2.jpg. The file name
     * must contain a dot, or substring throws. A missing file has modification time 0.
     */
    public String getNewImgPath(String path, int page) {
        File file = new File(path);
        String fName = file.getName();
        int start = fName.lastIndexOf(".");
        fName = fName.substring(0, start) + "_" + file.lastModified() / 1000L + "_" + page + ".jpg";

        return this.getPdfImageDir().getAbsolutePath() + File.separator + fName;
    }

    /**
     * Like the page overload, but uses the full millisecond time and the image directory:
     * photo.png modified at 1234 ms becomes photo_1234.jpg.
     */
    public String getNewImgPath(String path) {
        File file = new File(path);
        String fName = file.getName();
        int start = fName.lastIndexOf(".");
        fName = fName.substring(0, start) + "_" + file.lastModified() + ".jpg";

        return this.getImageDir().getAbsolutePath() + File.separator + fName;
    }

    /**
     * 根据Uri获取Bitmap
     * @param imageUri
     * @return
     */
    public Bitmap getBitmapFromUri(Uri imageUri) throws Exception {
        //获取图片的宽高
        InputStream is = contentResolver.openInputStream(imageUri);
        // The first pass sets inJustDecodeBounds, so only outWidth and outHeight are filled and no
        // pixel memory is allocated.
        BitmapFactory.Options optionss = new BitmapFactory.Options();
        optionss.inJustDecodeBounds = true;
        optionss.inDither = true;

        //使用ARGB8888 格式解码
        optionss.inPreferredConfig = Bitmap.Config.ARGB_8888;
        BitmapFactory.decodeStream(is, null, optionss);
        if (is != null) {
            is.close();
        }

        int width = optionss.outWidth;
        int height = optionss.outHeight;
        // A size of -1 means the stream could not be decoded as an image.
        if (width == - 1 || height == -1) {
            return null;
        }

        //计算是否需要缩放
        int beScale = 1;
        // Landscape images are limited against 720 and portrait images against 1280. For a
        // 4000x3000 image, 4000/720 = 5.55 truncates to 5, and the decoder uses 4, the power of
        // two below it, giving 1000x750. A square image keeps scale 1 because neither strict
        // comparison holds.
        if (width > height && width > 720) {
            beScale = (int) (width / (float) 720);
        }
        else if (width < height && height > 1280) {
            beScale = (int) (height / (float) 1280);
        }

        if (beScale <= 0)
            beScale = 1;

        is = null;

        //缩放图片
        BitmapFactory.Options options = new BitmapFactory.Options();

        options.inSampleSize = beScale;

        //对带有透明度的，使用dither
        options.inDither = true;

        //使用ARGB8888 格式解码
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;

        is = contentResolver.openInputStream(imageUri);

        // A new stream is opened because the bounds pass consumed the first one.
        Bitmap b = BitmapFactory.decodeStream(is, null, options);

        if (is != null) {
            is.close();
        }

        return b;
    }

    public void compressAndWrite(Bitmap bitmap, String path) throws Exception {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        int options = 100;
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        // The size is checked in whole kilobytes, so 307199 bytes counts as 299 KB and passes.
        // While the JPEG is larger, the loop re-encodes at options and lowers it by 10; its first
        // retry is again at quality 100, then 90, 80 and so on.
        while (baos.toByteArray().length / 1024 > 300) {
            //循环判断如果压缩后图片是否大于300kb,大于继续压缩
            baos.reset();//重置baos即清空baos
            bitmap.compress(Bitmap.CompressFormat.JPEG, options, baos);//这里压缩options%，把压缩后的数据存放到baos中
            options -= 10;//每次都减少10
        }

        baos.close();

        // The encoded bytes are already held in baos, so the bitmap can be recycled before the
        // file is written.
        if (!bitmap.isRecycled()) {
            bitmap.recycle();
        }

        FileOutputStream out = new FileOutputStream(path);
        out.write(baos.toByteArray(), 0, baos.toByteArray().length);
        out.flush();
        out.close();
    }

    /**
     * Returns the path of a file URI or a URI with no scheme, and for a content URI the MediaStore
     * DATA column of the first row. Returns null for other schemes, a null cursor, no rows or a
     * missing column.
     */
    public String getRealFilePath( Uri uri ) {
        if ( null == uri ) return null;
        final String scheme = uri.getScheme();
        String data = null;
        if ( scheme == null )
            data = uri.getPath();
        else if ( ContentResolver.SCHEME_FILE.equals( scheme ) ) {
            data = uri.getPath();
        } else if ( ContentResolver.SCHEME_CONTENT.equals( scheme ) ) {
            Cursor cursor = context.getContentResolver().query( uri, new String[] { MediaStore.Images.ImageColumns.DATA }, null, null, null );
            if ( null != cursor ) {
                if ( cursor.moveToFirst() ) {
                    int index = cursor.getColumnIndex( MediaStore.Images.ImageColumns.DATA );
                    if ( index > -1 ) {
                        data = cursor.getString( index );
                    }
                }
                cursor.close();
            }
        }
        return data;
    }

    public File getFileFromMediaUri(Uri uri){
        if(uri.getScheme().toString().compareTo("content")==0){
            Cursor cursor = contentResolver.query(uri, null, null, null, null);
            if (cursor != null)
            {
                int column_index_1 = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                String file_path = null;
                if (cursor.moveToFirst() && column_index_1 > -1)
                    file_path = cursor.getString(column_index_1);
                cursor.close();
                if(file_path!=null){
                    return new File(file_path);
                }
            }
        }else if(uri.getScheme().toString().compareTo("file")==0){
            String file_path = uri.toString().replace("file://","");
            return new File(file_path);
        }
        return null;
    }

    /**
     * 读取图片的旋转的角度

     * @param path

     *            图片绝对路径

     * @return 图片的旋转角度

     */

    private int getBitmapDegree(String path) throws IOException {

        // Any orientation other than the three plain rotations, including mirrored values and a
        // missing tag, gives 0.
        int degree = 0;

        ExifInterface exifInterface = new ExifInterface(path);
        int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                degree = 90;

                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                degree = 180;
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                degree = 270;
                break;
        }

        return degree;
    }
    /**
     * 将图片按照某个角度进行旋转

     * @param bm

     *            需要旋转的图片

     * @param degree

     *            旋转角度

     * @return 旋转后的图片
     */
    private Bitmap rotateBitmapByDegree(Bitmap bm, int degree) {
        // If createBitmap runs out of memory, the original is returned unrotated. When a new
        // bitmap is produced, the original is recycled. createBitmap may return the source object
        // itself, for example at 0 degrees, and then nothing is recycled.
        Bitmap returnBm = null;

        // 根据旋转角度，生成旋转矩阵
        Matrix matrix = new Matrix();
        matrix.postRotate(degree);

        try {
            // 将原始图片按照旋转矩阵进行旋转，并得到新的图片
            returnBm = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true);
        } catch (OutOfMemoryError e) {
            Log.e("VCBitmapUtil", "rotateBitmapByDegree: " + e.toString());
        }

        if (returnBm == null) {
            returnBm = bm;
        }

        if (bm != returnBm) {
            bm.recycle();
        }

        return returnBm;
    }

    //将一个view变为bitmap
    public static Bitmap createBitmapFromView(View view) {
        //设置可以使用缓存
        view.setDrawingCacheEnabled(true);
        view.setDrawingCacheQuality(0x00100000);
        // Copies the drawing-cache bitmap before destroyDrawingCache releases the cache. If the
        // view produced no cache, the method returns null.
        Bitmap bitmap = view.getDrawingCache();
        Bitmap bmp = null;

        if (bitmap != null && !bitmap.isRecycled()) {
            // 把一个View转换成图片
            bmp = Bitmap.createBitmap(bitmap);
        }

        view.destroyDrawingCache();
        view.setDrawingCacheEnabled(false);

        return bmp;
    }
}
