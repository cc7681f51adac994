/*
 * Declares the entry point that starts a background FEC file analysis for a buyer. It throws
 * OBAlreadyProcessingException while the same session and login still have an analysis running.
 */
package com.drarotro.easycapture.core.services.accounting.templatebuilder;

import com.drarotro.easycapture.core.model.exceptions.OBAlreadyProcessingException;
import com.drarotro.easycapture.core.model.users.OBUser;

import java.io.File;

public interface ITemplateAEBuilderService {

    void sendAnalyseFECFile(File pFecFile, String pBuyerID, boolean pOverrideTemplate, OBUser pUser, String pSessionID) throws OBAlreadyProcessingException;
}
