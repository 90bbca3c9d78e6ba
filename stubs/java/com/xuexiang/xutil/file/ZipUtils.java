// Stand-in for XUtil's com.xuexiang.xutil.file.ZipUtils: packs files and folders into one zip file.
package com.xuexiang.xutil.file;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class ZipUtils {

    private ZipUtils() {
    }

    /**
     * Packs the given paths; see {@link #zipFiles(Collection, File)}.
     */
    public static boolean zipFiles(Collection<String> srcFilePaths, String zipFilePath) throws IOException {
        if (srcFilePaths == null || zipFilePath == null) {
            return false;
        }
        List<File> files = new ArrayList<>();
        for (String path : srcFilePaths) {
            if (path != null) {
                files.add(new File(path));
            }
        }
        return zipFiles(files, new File(zipFilePath));
    }

    /**
     * Writes a zip holding each given file under its name and each folder with all it contains; missing files are
     * left out. Returns false when there is nothing to pack into.
     */
    public static boolean zipFiles(Collection<File> srcFiles, File zipFile) throws IOException {
        if (srcFiles == null || zipFile == null) {
            return false;
        }
        File parent = zipFile.getParentFile();
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            throw new IOException("cannot create " + parent);
        }
        try (ZipOutputStream zos = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zipFile)))) {
            for (File file : srcFiles) {
                if (file != null && file.exists()) {
                    addEntry(zos, file, "");
                }
            }
        }
        return true;
    }

    private static void addEntry(ZipOutputStream zos, File file, String prefix) throws IOException {
        String name = prefix + file.getName();
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children == null || children.length == 0) {
                zos.putNextEntry(new ZipEntry(name + "/"));
                zos.closeEntry();
                return;
            }
            for (File child : children) {
                addEntry(zos, child, name + "/");
            }
            return;
        }
        zos.putNextEntry(new ZipEntry(name));
        try (InputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                zos.write(buffer, 0, n);
            }
        }
        zos.closeEntry();
    }
}
