package com.drarotro.easycapture.core.services.db;

import com.drarotro.easycapture.core.model.exceptions.OBAlreadyProcessingException;

public interface IDbService {

    /** Starts the export in the background; one at a time per host. */
    void sendExportDB(DbExportResult pExport) throws OBAlreadyProcessingException;

    /** The host's last export (running or ended), null when none was asked since the start. */
    DbExportResult getDbExportResult();
}
