/*
 * Creates the document type import and export service for one host context.
 */
package com.drarotro.easycapture.core.services.document.importexport;

import com.drarotro.easycapture.context.HostContext;

public interface IDocumentTypeImportExportServiceFactory {
    IDocumentTypeImportExportService create(HostContext pHostContext);
}
