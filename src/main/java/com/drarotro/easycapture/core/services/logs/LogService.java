/*
 * Appends host logs to a hash chain in MongoDB, counts and pages them through one shared filter
 * builder, purges old ones and checks the chain. sendAddLog links each new log to the highest
 * stored index on a background thread; the two checks compare logs with their index neighbours
 * through isValid. Purging drops the oldest logs, so the oldest kept log has no predecessor and is
 * judged on its own hash.
 */
package com.drarotro.easycapture.core.services.logs;

import com.drarotro.common.utils.OBLogger;
import com.drarotro.easycapture.context.HostContext;
import com.drarotro.easycapture.core.dao.ADao;
import com.drarotro.easycapture.core.model.logs.Log;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.Sorts;
import org.bson.Document;
import org.bson.conversions.Bson;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;

/** Logs of the host in collection "logs", each chained to the previous one by index and hash. */
public class LogService implements ILogService {

    private static final OBLogger LOGGER = new OBLogger(LogService.class);

    private final HostContext hostContext;
    private final ADao<Log> dao;

    @Inject
    public LogService(@Assisted HostContext pHostContext) {
        hostContext = pHostContext;
        dao = new ADao<Log>(pHostContext, "logs", Log.class) {
        };
    }

    @Override
    public void sendAddLog(Log pLog) {
        // The caller returns at once; a failure while storing is only logged, never reported back.
        CompletableFuture.runAsync(() -> {
            // Locking on the class serializes adds from every instance in this JVM, so two adds
            // cannot read the same last log and take the same index.
            synchronized (LogService.class) {
                Log last = neighbour(Filters.exists("index"), Sorts.descending("index"));
                // An empty collection starts the chain at 1 with no previous hash; after a last
                // index of 41 the new log gets 42 and that log's hash.
                pLog.setIndex(last == null ? 1 : last.getIndex() + 1);
                pLog.setPreviousHash(last == null ? null : last.getHash());
                // The hash is computed only after index and previous hash are set, so any of them
                // it reads are final.
                pLog.setHash(pLog.computeHash());
                dao.save(pLog);
            }
        }).exceptionally(e -> {
            LOGGER.error(hostContext, "Cannot store log " + pLog.getMessage(), e);
            return null;
        });
    }

    @Override
    public void sendPurgeLogService() {
        // The long constant keeps the product long: 30 days give 2,592,000,000 ms, more than an
        // int holds. Logs dated strictly before now minus that span are deleted.
        long limit = System.currentTimeMillis() - hostContext.getConfig().getInt("easycapture.logs.retentionDays") * 86_400_000L;
        LOGGER.info(hostContext, "Purged logs: " + dao.deleteMany(Filters.lt("date", limit)));
    }

    @Override
    public long getNbLogs(String pTargetID, String pTopic, String pAction, String pUser, String pStartDate, String pEndDate) {
        return dao.count(filter(pTargetID, pTopic, pAction, pUser, pStartDate, pEndDate));
    }

    @Override
    public List<Log> getLogs(String pTargetID, String pTopic, String pAction, String pUser, String pStartDate, String pEndDate, int pLimit, int pPage) {
        // Negative limits and pages count as 0, and pages start at 0: limit 20, page 2 skips 40
        // and returns the 41st to 60th newest by index.
        int limit = Math.max(pLimit, 0);
        return dao.find(filter(pTargetID, pTopic, pAction, pUser, pStartDate, pEndDate), Sorts.descending("index"), limit * Math.max(pPage, 0), limit);
    }

    @Override
    public Map<String, Object> checkTreeLogIntegrity() {
        List<String> invalid = new ArrayList<>();
        // All logs load at once in ascending index order; the first has no predecessor to compare
        // with.
        List<Log> logs = dao.find(new Document(), Sorts.ascending("index"), 0, 0);
        for (int i = 0; i < logs.size(); i++) {
            // A log is listed when its hash is wrong or its link to the log before it breaks, so a
            // changed stored hash flags that log and the next one.
            if (!isValid(i == 0 ? null : logs.get(i - 1), logs.get(i))) {
                invalid.add(logs.get(i).getIdString());
            }
        }
        return Map.of("valid", invalid.isEmpty(), "checked", logs.size(), "invalidLogs", invalid);
    }

    @Override
    public Map<String, Object> checkLogNodeIntegrity(String pLogID) {
        // An unknown id throws instead of being reported invalid.
        Log log = dao.getById(pLogID);
        if (log == null) {
            throw new IllegalArgumentException("Unknown log: " + pLogID);
        }
        // Neighbours are the nearest indexes above and below, so a gap fails isValid's index + 1
        // test; the newest log has no next and passes that side.
        Log next = neighbour(Filters.gt("index", log.getIndex()), Sorts.ascending("index"));
        return Map.of("id", pLogID, "valid", isValid(neighbour(Filters.lt("index", log.getIndex()), Sorts.descending("index")), log)
                && (next == null || isValid(log, next)));
    }

    /** The log's hash matches its content and it follows the previous kept log (none: the oldest, purge start). */
    private static boolean isValid(Log pPrevious, Log pLog) {
        return pLog.computeHash().equals(pLog.getHash())
                && (pPrevious == null || (pPrevious.getIndex() + 1 == pLog.getIndex() && Objects.equals(pPrevious.getHash(), pLog.getPreviousHash())));
    }

    private Log neighbour(Bson pFilter, Bson pSort) {
        // The first match in the given sort order, or null when nothing matches.
        List<Log> logs = dao.find(pFilter, pSort, 0, 1);
        return logs.isEmpty() ? null : logs.get(0);
    }

    /**
     * Given criteria are combined with and; none gives an empty document, which matches every log.
     */
    private static Bson filter(String pTargetID, String pTopic, String pAction, String pUser, String pStartDate, String pEndDate) {
        List<Bson> filters = new ArrayList<>();
        if (given(pTargetID)) {
            filters.add(Filters.eq("targetId", pTargetID));
        }
        if (given(pTopic)) {
            // valueOf throws IllegalArgumentException for an unknown name, so a bad topic or
            // action fails the query.
            filters.add(Filters.eq("topic", Log.TOPIC.valueOf(pTopic).name()));
        }
        if (given(pAction)) {
            filters.add(Filters.eq("action", Log.ACTION.valueOf(pAction).name()));
        }
        if (given(pUser)) {
            filters.add(Filters.eq("user", pUser));
        }
        if (given(pStartDate)) {
            filters.add(Filters.gte("date", parseDate(pStartDate, 0)));
        }
        if (given(pEndDate)) {
            // The end is made inclusive: end "1000" becomes 1001 - 1, and a yyyy-MM-dd end becomes
            // that day's last millisecond.
            filters.add(Filters.lte("date", parseDate(pEndDate, 1) - 1));
        }
        return filters.isEmpty() ? new Document() : Filters.and(filters);
    }

    private static boolean given(String pValue) {
        return pValue != null && !pValue.isEmpty() && !"_".equals(pValue);
    }

    /** Epoch millis, yyyy-MM-dd (start of the day, or of the next day for an end date) or an ISO instant. */
    private static long parseDate(String pDate, int pEnd) {
        try {
            // pEnd is 0 or 1 and adds a millisecond or a day. A leading minus matches neither
            // first case and goes to Instant.parse; too many digits throw NumberFormatException,
            // itself an IllegalArgumentException.
            return pDate.matches("\\d+") ? Long.parseLong(pDate) + pEnd : pDate.length() == 10
                    ? LocalDate.parse(pDate).plusDays(pEnd).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()
                    : Instant.parse(pDate).toEpochMilli() + pEnd;
        } catch (DateTimeParseException e) {
            throw new IllegalArgumentException("Bad date: " + pDate, e);
        }
    }
}
