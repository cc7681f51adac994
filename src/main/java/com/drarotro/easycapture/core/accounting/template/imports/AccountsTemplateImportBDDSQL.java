/*
 * Import template that holds JDBC connection settings (url, user, password) and the SQL query
 * whose rows describe the accounts.
 */
package com.drarotro.easycapture.core.accounting.template.imports;

/** Accounts read from a JDBC database; the query returns the columns accountNumber, label, type and collectiveAccountNumber. */
public class AccountsTemplateImportBDDSQL extends AccountsTemplateImport {

    /**
     * All four fields start as null and take their values from the stored JSON or from the
     * setters.
     */
    private String url;
    private String user;
    private String password;
    private String query;

    public String getUrl() {
        return url;
    }

    public void setUrl(String pUrl) {
        url = pUrl;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String pUser) {
        user = pUser;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String pPassword) {
        password = pPassword;
    }

    public String getQuery() {
        return query;
    }

    public void setQuery(String pQuery) {
        query = pQuery;
    }
}
