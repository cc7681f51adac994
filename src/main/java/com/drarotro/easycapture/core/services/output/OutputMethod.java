package com.drarotro.easycapture.core.services.output;

/** Where a document can be sent (StandardOutput.outputMethod holds one of these names). */
public enum OutputMethod {
    FOLDER, FTP, SFTP, DMS
}
