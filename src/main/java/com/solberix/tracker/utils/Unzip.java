package com.solberix.tracker.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Extracts a zip file, such as an old SD card backup.
 */
public class Unzip {

    /**
     * Extracts every entry under targetDirectory, keeping the folders of the zip. Returns false
     * when the zip cannot be read or a file cannot be written.
     */
    public static boolean unzip(String zipFilePath, String targetDirectory) {
        try (ZipInputStream zipInputStream = new ZipInputStream(new FileInputStream(zipFilePath))) {
            String targetPath = new File(targetDirectory).getCanonicalPath() + File.separator;
            byte[] buffer = new byte[4096];
            ZipEntry entry;
            while ((entry = zipInputStream.getNextEntry()) != null) {
                File file = new File(targetDirectory, entry.getName());
                if (!file.getCanonicalPath().startsWith(targetPath)) {
                    throw new IOException("Entry outside target directory: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    file.mkdirs();
                } else {
                    file.getParentFile().mkdirs();
                    try (FileOutputStream out = new FileOutputStream(file)) {
                        int read;
                        while ((read = zipInputStream.read(buffer)) != -1) {
                            out.write(buffer, 0, read);
                        }
                    }
                }
                zipInputStream.closeEntry();
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }
}
