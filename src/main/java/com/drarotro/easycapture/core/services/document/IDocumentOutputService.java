package com.drarotro.easycapture.core.services.document;

import com.drarotro.easycapture.context.HostContext;
import com.drarotro.easycapture.core.model.bean.DocumentBean;
import com.drarotro.easycapture.core.model.bean.DocumentState;
import com.drarotro.easycapture.core.model.output.StandardOutput;

import java.util.List;

public interface IDocumentOutputService {
    /** Moves the document from pCurrentState to pNewState and records the outputs it is to be sent to. */
    void initOutput(HostContext pHostContext, DocumentBean pDocument, DocumentState pNewState, DocumentState pCurrentState, List<StandardOutput> pOutputs);
}
