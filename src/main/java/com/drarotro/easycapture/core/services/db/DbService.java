/*
 * Runs at most one export per host domain at a time, tracked in a static map of DbExportResult
 * objects that callers can poll. The export runs asynchronously: it dumps every collection,
 * filtered by buyer when one is given, then for each requested archive writes the matching old
 * documents to a file and deletes them. Every file written is reported to the result, and the run
 * ends by marking it DONE or ERROR.
 */
package com.drarotro.easycapture.core.services.db;

import com.drarotro.common.utils.OBLogger;
import com.drarotro.easycapture.context.HostContext;
import com.drarotro.easycapture.core.model.exceptions.OBAlreadyProcessingException;
import com.fasterxml.jackson.databind.util.StdDateFormat;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;
import com.mongodb.client.model.Filters;
import org.bson.Document;
import org.bson.conversions.Bson;
import org.bson.json.JsonMode;
import org.bson.json.JsonWriterSettings;
import org.bson.types.ObjectId;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

/**
 * Exports the host's collections as JSON files (one array per collection) into {dataFolder}/exports/{exportFolder},
 * and moves logs, bundles and documents up to the given dates into archive files there.
 */
public class DbService implements IDbService {

    private static final OBLogger LOGGER = new OBLogger(DbService.class);
    /**
     * Static, so all service instances share it. It is keyed by host domain and keeps the latest
     * export per domain, finished or not.
     */
    private static final Map<String, DbExportResult> EXPORTS = new ConcurrentHashMap<>();
    private static final JsonWriterSettings RELAXED = JsonWriterSettings.builder().outputMode(JsonMode.RELAXED).build();
    /**
     * Milliseconds in one day: 86,400,000.
     */
    private static final long DAY = 24L * 3600 * 1000;

    private final HostContext hostContext;

    @Inject
    public DbService(@Assisted HostContext pHostContext) {
        hostContext = pHostContext;
    }

    @Override
    public void sendExportDB(DbExportResult pExport) throws OBAlreadyProcessingException {
        // Checking and storing under one lock means two concurrent requests cannot both start an
        // export for the same domain.
        synchronized (EXPORTS) {
            DbExportResult current = EXPORTS.get(hostContext.getDomain());
            // A finished export (DONE or ERROR) is replaced by the new one.
            if (current != null && current.getState() == DbExportResult.STATE.RUNNING) {
                throw new OBAlreadyProcessingException("A database export is already running since " + current.getStartDate());
            }
            pExport.running();
            EXPORTS.put(hostContext.getDomain(), pExport);
        }
        // Runs on the common ForkJoinPool, so this method returns before the export starts
        // writing.
        CompletableFuture.runAsync(() -> export(pExport));
    }

    @Override
    public DbExportResult getDbExportResult() {
        return EXPORTS.get(hostContext.getDomain());
    }

    private void export(DbExportResult pExport) {
        try {
            // The start date was set by running(), so it is never null here.
            long start = pExport.getStartDate().getTime();
            // Only the last path element of the requested folder is used, so "a/b/c" gives "c". A
            // null or blank name becomes "export-" plus the start stamp, e.g.
            // "export-20240101-120000".
            String name = pExport.getExportFolder() == null ? "" : new File(pExport.getExportFolder()).getName();
            String stamp = new SimpleDateFormat("yyyyMMdd-HHmmss").format(pExport.getStartDate());
            File folder = new File(new File(hostContext.getDataFolder(), "exports"), name.isBlank() ? "export-" + stamp : name);
            Files.createDirectories(folder.toPath());
            MongoDatabase database = hostContext.getDatabase();
            List<String> collections = database.listCollectionNames().into(new ArrayList<>());
            // A blank buyer id counts as none, and the empty Document filter then matches every
            // document.
            String buyer = pExport.getBuyerID() == null || pExport.getBuyerID().isBlank() ? null : pExport.getBuyerID();
            // Matches documents that store the buyer either as "buyerID" or as a nested
            // "buyer.id".
            Bson buyerFilter = buyer == null ? new Document() : Filters.or(Filters.eq("buyerID", buyer), Filters.eq("buyer.id", buyer));
            // For example, 12 collections with the log and document archives requested give a
            // total of 14.
            int archives = (pExport.isArchiveLogs() ? 1 : 0) + (pExport.isArchiveBundles() ? 1 : 0) + (pExport.isArchiveDocs() ? 1 : 0);
            pExport.start(folder.getAbsolutePath(), collections.size() + archives);

            for (String collection : collections) {
                // The "buyers" collection is filtered by its own _id, as an ObjectId when the id
                // is valid hex and as a plain string otherwise.
                Bson filter = buyer != null && "buyers".equals(collection)
                        ? Filters.eq("_id", ObjectId.isValid(buyer) ? new ObjectId(buyer) : buyer) : buyerFilter;
                // Full dumps come first, so documents archived afterwards also appear in their
                // collection's dump.
                write(database.getCollection(collection), filter, d -> true, new File(folder, collection + ".json"), false);
                pExport.fileWritten(collection + ".json");
            }
            long moved = 0;
            if (pExport.isArchiveLogs()) {
                // Logs are never filtered by buyer, and their cutoff is always the export start.
                moved += archive(database, "logs", new Document(), "date", start, folder, stamp, pExport);
            }
            if (pExport.isArchiveBundles()) {
                // Bundles and documents use the buyer filter and the end of the requested day, or
                // the export start when no date is given.
                moved += archive(database, "accountEntryBundles", buyerFilter, "creationDate", limit(pExport.getBundlesDateTo(), start), folder, stamp, pExport);
            }
            if (pExport.isArchiveDocs()) {
                moved += archive(database, "documents", buyerFilter, "creationDate", limit(pExport.getDocsDateTo(), start), folder, stamp, pExport);
            }
            pExport.end(DbExportResult.STATE.DONE, collections.size() + " collections exported, " + moved + " objects archived");
            LOGGER.info(hostContext, "Database exported to " + folder.getAbsolutePath());
        } catch (IOException | RuntimeException e) {
            pExport.end(DbExportResult.STATE.ERROR, String.valueOf(e.getMessage()));
            LOGGER.error(hostContext, "Database export failed", e);
        }
    }

    /** End (exclusive) of the day given, or the export start when none. */
    private static long limit(GregorianCalendar pDateTo, long pStart) {
        // Adds one day to the given instant. A calendar at midnight of the 10th gives midnight of
        // the 11th, so the whole 10th falls before the exclusive limit.
        return pDateTo == null ? pStart : pDateTo.getTimeInMillis() + DAY;
    }

    private long archive(MongoDatabase pDatabase, String pCollection, Bson pFilter, String pDateField, long pBefore, File pFolder,
                         String pStamp, DbExportResult pExport) throws IOException {
        MongoCollection<Document> collection = pDatabase.getCollection(pCollection);
        String file = "archive-" + pCollection + "-" + pStamp + ".json";
        // The date test runs in Java, not in the query, so documents whose date is missing or
        // unreadable are left out of the archive and kept.
        List<Object> ids = write(collection, pFilter, d -> {
            Long date = millis(d.get(pDateField));
            return date != null && date < pBefore;
        }, new File(pFolder, file), true);
        // Deletes in batches of 1000 ids. For example, 2500 ids are deleted as 0–999, 1000–1999
        // and 2000–2499. This runs only after write has closed the file, so if writing fails
        // nothing is deleted.
        for (int i = 0; i < ids.size(); i += 1000) {
            collection.deleteMany(Filters.in("_id", ids.subList(i, Math.min(i + 1000, ids.size()))));
        }
        // Counts as one written file even when nothing matched and the array is empty.
        pExport.fileWritten(file);
        return ids.size();
    }

    /** Writes the matching documents as a JSON array; returns their ids when asked. */
    private static List<Object> write(MongoCollection<Document> pCollection, Bson pFilter, Predicate<Document> pKeep, File pFile,
                                      boolean pIds) throws IOException {
        // Stays empty unless pIds is set.
        List<Object> ids = new ArrayList<>();
        try (Writer writer = Files.newBufferedWriter(pFile.toPath(), StandardCharsets.UTF_8)) {
            writer.write("[");
            boolean first = true;
            for (Document document : pCollection.find(pFilter)) {
                if (!pKeep.test(document)) {
                    continue;
                }
                // A newline goes before the first item and a comma plus newline before each later
                // one; with no matches the file is "[", a newline, "]" and a newline.
                writer.write(first ? "\n" : ",\n");
                writer.write(document.toJson(RELAXED));
                first = false;
                if (pIds) {
                    ids.add(document.get("_id"));
                }
            }
            writer.write("\n]\n");
        }
        return ids;
    }

    /** A stored date: epoch millis or Jackson's ISO text. */
    private static Long millis(Object pValue) {
        // Any Number is read as epoch milliseconds.
        if (pValue instanceof Number) {
            return ((Number) pValue).longValue();
        }
        if (pValue instanceof String) {
            try {
                // Text is parsed with Jackson's StdDateFormat (ISO-8601); a parse failure and any
                // other value type give null.
                return new StdDateFormat().parse((String) pValue).getTime();
            } catch (ParseException e) {
                return null;
            }
        }
        return null;
    }
}
