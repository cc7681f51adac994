package com.drarotro.easycapture.core.services.logs;

import com.drarotro.easycapture.core.model.logs.Log;

import java.util.List;
import java.util.Map;

public interface ILogService {

    /** Chains the log to the host's last one and stores it, in the background. */
    void sendAddLog(Log pLog);

    /** Deletes the logs older than the setting easycapture.logs.retentionDays. */
    void sendPurgeLogService();

    /** Filters: null, empty or "_" means none; topic/action are enum names; dates are epoch millis, yyyy-MM-dd or ISO instants. */
    long getNbLogs(String pTargetID, String pTopic, String pAction, String pUser, String pStartDate, String pEndDate);

    List<Log> getLogs(String pTargetID, String pTopic, String pAction, String pUser, String pStartDate, String pEndDate, int pLimit, int pPage);

    Map<String, Object> checkTreeLogIntegrity();

    Map<String, Object> checkLogNodeIntegrity(String pLogID);
}
