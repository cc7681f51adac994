/*
 * Contract for launching a background account import for a buyer from a stored import template and
 * an optional file, with an option to delete the buyer's accounts first.
 */
package com.drarotro.easycapture.core.services.accounting.aimport;

import com.drarotro.easycapture.core.accounting.template.imports.txtcsv.AccountsTemplateImportTxtCSV;
import com.drarotro.easycapture.core.model.exceptions.OBException;
import com.drarotro.easycapture.core.model.users.OBUser;

import java.io.File;

public interface IAccountingImportService {

    void startImportAccounts(OBUser pUser, String pSessionID, String pBuyerID, String pImportTemplateID, File pImportFile,
                             boolean pDeleteAccountsBeforeImport, AccountsTemplateImportTxtCSV.TXT_IMPORT_TYPE pImportType) throws OBException;
}
