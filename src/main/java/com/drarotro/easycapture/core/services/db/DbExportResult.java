/*
 * Carries an export request's options from the caller to DbService and gives the export's progress
 * and outcome back to readers polling it while the export thread runs. The final fields hold the
 * request. The volatile fields and the copy-on-write file list are written by the export and can
 * be read from other threads.
 */
package com.drarotro.easycapture.core.services.db;

import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** What an export was asked to do, and its progress and outcome. */
public class DbExportResult {

    /**
     * The state stays null until running() is called.
     */
    public enum STATE {
        RUNNING, DONE, ERROR
    }

    private final String exportFolder;
    private final boolean archiveLogs;
    private final boolean archiveBundles;
    private final boolean archiveDocs;
    private final GregorianCalendar docsDateTo;
    private final GregorianCalendar bundlesDateTo;
    private final String buyerID;
    /**
     * Copy-on-write so a reader can iterate the list while the export thread appends to it.
     */
    private final List<String> files = new CopyOnWriteArrayList<>();
    private volatile STATE state;
    private volatile String exportPath;
    private volatile int total;
    private volatile int done;
    private volatile String message;
    private volatile Date startDate;

    public DbExportResult(String pExportFolder, boolean pArchiveLogs, boolean pArchiveBundles, boolean pArchiveDocs,
                          GregorianCalendar pDocsDateTo, GregorianCalendar pBundlesDateTo, String pBuyerID) {
        exportFolder = pExportFolder;
        archiveLogs = pArchiveLogs;
        archiveBundles = pArchiveBundles;
        archiveDocs = pArchiveDocs;
        docsDateTo = pDocsDateTo;
        bundlesDateTo = pBundlesDateTo;
        buyerID = pBuyerID;
    }

    /**
     * Called once the folder exists; the total is the collection count plus one for each requested
     * archive.
     */
    void start(String pExportPath, int pTotal) {
        exportPath = pExportPath;
        total = pTotal;
    }

    /**
     * DbService calls this under its lock before the export thread starts, so a second request
     * sees RUNNING.
     */
    void running() {
        state = STATE.RUNNING;
        startDate = new Date();
    }

    void fileWritten(String pFile) {
        files.add(pFile);
        // Each collection dump or archive counts one toward the total.
        done++;
    }

    /**
     * The message is written before the state; both are volatile, so a reader that sees DONE or
     * ERROR also sees the message.
     */
    void end(STATE pState, String pMessage) {
        message = pMessage;
        state = pState;
    }

    public String getExportFolder() {
        return exportFolder;
    }

    public boolean isArchiveLogs() {
        return archiveLogs;
    }

    public boolean isArchiveBundles() {
        return archiveBundles;
    }

    public boolean isArchiveDocs() {
        return archiveDocs;
    }

    public GregorianCalendar getDocsDateTo() {
        return docsDateTo;
    }

    public GregorianCalendar getBundlesDateTo() {
        return bundlesDateTo;
    }

    public String getBuyerID() {
        return buyerID;
    }

    /**
     * Returns the live list, not a snapshot.
     */
    public List<String> getFiles() {
        return files;
    }

    public STATE getState() {
        return state;
    }

    public String getExportPath() {
        return exportPath;
    }

    public int getTotal() {
        return total;
    }

    public int getDone() {
        return done;
    }

    public String getMessage() {
        return message;
    }

    public Date getStartDate() {
        return startDate;
    }
}
