package com.drarotro.easycapture.core.services.scripting;

import com.drarotro.easycapture.core.business.flatDetections.index.AIndexInfo;
import com.drarotro.easycapture.core.model.scripts.OBScriptedObj;
import com.drarotro.easycapture.core.model.scripts.ScriptParameters;
import com.drarotro.easycapture.core.model.scripts.ScriptResult;
import com.drarotro.easycapture.core.model.users.OBUser;

import java.util.List;
import java.util.concurrent.CompletionStage;

public interface IScriptService {

    /** Runs the script in the background with the parameters bound as variables; a script error is part of the result. */
    CompletionStage<ScriptResult> evaluateSourceCode(OBScriptedObj pScript, ScriptParameters pParameters);

    CompletionStage<ScriptResult> evaluateScriptIndex(int pIdUnit, String pBuyerID, String pThirdPartID, String pParentTemplateID,
                                                      String pIndexID, List<AIndexInfo> pIndexes, String pDocumentBeanID, OBUser pUser);
}
