/*
 * Import template for the Sage OMC format that carries only the shared template fields.
 */
package com.drarotro.easycapture.core.accounting.template.imports;

public class AccountsTemplateImportSageOMC extends AccountsTemplateImport {
}
