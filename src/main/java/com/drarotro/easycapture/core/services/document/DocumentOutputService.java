/*
 * Prepares a document for output. It switches to the new state only when that differs from the
 * current one, and replaces the pending outputs with a fresh list. It then saves the document
 * through a DAO created for the host passed to the call.
 */
package com.drarotro.easycapture.core.services.document;

import com.drarotro.easycapture.context.HostContext;
import com.drarotro.easycapture.core.dao.bean.DocumentBeanDaoFactory;
import com.drarotro.easycapture.core.model.bean.DocumentBean;
import com.drarotro.easycapture.core.model.bean.DocumentState;
import com.drarotro.easycapture.core.model.output.StandardOutput;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;

import java.util.ArrayList;
import java.util.List;

public class DocumentOutputService implements IDocumentOutputService {
    private final DocumentBeanDaoFactory documentBeanDaoFactory;

    @Inject
    public DocumentOutputService(@Assisted HostContext pHostContext, DocumentBeanDaoFactory pDocumentBeanDaoFactory) {
        documentBeanDaoFactory = pDocumentBeanDaoFactory;
    }

    @Override
    public void initOutput(HostContext pHostContext, DocumentBean pDocument, DocumentState pNewState, DocumentState pCurrentState, List<StandardOutput> pOutputs) {
        if (pNewState != pCurrentState) {
            pDocument.changeState(pNewState);
        }
        // A copy, so later edits to the caller's list don't change the document; null clears the
        // pending outputs.
        pDocument.getDocumentOutputs().setPendingOutputs(pOutputs == null ? new ArrayList<>() : new ArrayList<>(pOutputs));
        documentBeanDaoFactory.create(pHostContext).saveWithoutRpage(pDocument);
    }
}
