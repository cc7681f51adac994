/*
 * Manages the temp folder for capture files, which defaults to an easycapture directory under
 * java.io.tmpdir and can be replaced with setTempFolder.
 */
package com.drarotro.common.utils.file;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public final class OBFileUtil {

    private static File tempFolder = new File(System.getProperty("java.io.tmpdir"), "easycapture");

    private OBFileUtil() {
    }

    public static void setTempFolder(File pFolder) {
        tempFolder = pFolder;
    }

    public static File getTempFolder() {
        // The mkdirs result is ignored, and the folder is recreated on each call, so it comes back
        // after removeCaptureTemp.
        tempFolder.mkdirs();
        return tempFolder;
    }

    public static File createFileInTempFolder(String pName, String pExtension) throws IOException {
        // Characters other than letters, digits, dot, underscore and hyphen become underscores, so
        // "my file" gives the prefix "my_file_". Files.createTempFile adds a random part and the
        // extension, ".tmp" when pExtension is null.
        File file = Files.createTempFile(getTempFolder().toPath(), pName.replaceAll("[^A-Za-z0-9._-]", "_") + "_", pExtension).toFile();
        file.deleteOnExit();
        return file;
    }

    public static void removeCaptureTemp() {
        // Deletes the whole folder with everything in it and ignores any errors.
        FileUtils.deleteQuietly(tempFolder);
    }
}
