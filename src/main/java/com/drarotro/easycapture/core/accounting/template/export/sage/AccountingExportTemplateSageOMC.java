package com.drarotro.easycapture.core.accounting.template.export.sage;

import com.drarotro.easycapture.core.accounting.template.export.AccountingExportTemplate;

/** Export in the Sage OMC layout. */
public class AccountingExportTemplateSageOMC extends AccountingExportTemplate {
}
