/*
 * Extends the export result with the produced file, its content type and a file name, all fixed at
 * construction, for exports that yield a downloadable file.
 */
package com.drarotro.easycapture.core.services.accounting.exporter;

import com.drarotro.easycapture.core.accounting.bundle.AccountEntryBundle;

import java.io.File;

public class ExportedBundleFile extends ExportedBundle {

    private final File file;
    private final String contentType;
    /**
     * Kept separate from file, so the name presented to a client can differ from the file's name
     * on disk.
     */
    private final String fileName;

    public ExportedBundleFile(AccountEntryBundle pBundle, AccountEntryBundle.STATE pResult, File pFile, String pContentType, String pFileName) {
        super(pBundle, pResult);
        file = pFile;
        contentType = pContentType;
        fileName = pFileName;
    }

    public File getFile() {
        return file;
    }

    public String getContentType() {
        return contentType;
    }

    public String getFileName() {
        return fileName;
    }
}
