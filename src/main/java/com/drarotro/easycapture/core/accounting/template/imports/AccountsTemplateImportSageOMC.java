package com.drarotro.easycapture.core.accounting.template.imports;

/** Sage OMC account export, read in the fixed Sage layout. */
public class AccountsTemplateImportSageOMC extends AccountsTemplateImport {
}
