/*
 * Application settings of a host, stored as a single document that AppInformationDAO reads or
 * creates. They cover authentication flags, the forbidden-character rule for output names, the
 * list of standard outputs and the default document type. Outputs are tagged with an OUTPUT usage.
 * getStandardOutputFromUsage selects outputs by that usage, and reInitStandardOutput drops the
 * after-export ones when the host is not in accounting mode.
 */
package com.drarotro.easycapture.core.model.general;

import com.drarotro.easycapture.context.configuration.ApplicationMode;
import com.drarotro.easycapture.context.configuration.HostConfiguration;
import com.drarotro.easycapture.core.model.AOBObject;
import com.drarotro.easycapture.core.model.output.ForbiddenCharProcess;
import com.drarotro.easycapture.core.model.output.StandardOutput;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/** The host's single application settings document. */
public class AppInformation extends AOBObject {

    /**
     * When a standard output fires: after validation or after export.
     */
    public enum OUTPUT {
        AFTER_VALIDATION, AFTER_EXPORT
    }

    /**
     * Authentication checking is on by default; keep-connection is off by default.
     */
    private boolean checkAuthentification = true;
    private boolean enableKeepConnexion;
    private ForbiddenCharProcess forbiddenCharProcess = new ForbiddenCharProcess();
    private List<StandardOutput> standardOutputs = new ArrayList<>();
    private String defaultDocumentType;

    public boolean getCheckAuthentification() {
        return checkAuthentification;
    }

    public void setCheckAuthentification(boolean pCheckAuthentification) {
        checkAuthentification = pCheckAuthentification;
    }

    public boolean getEnableKeepConnexion() {
        return enableKeepConnexion;
    }

    public void setEnableKeepConnexion(boolean pEnableKeepConnexion) {
        enableKeepConnexion = pEnableKeepConnexion;
    }

    public ForbiddenCharProcess getForbiddenCharProcess() {
        return forbiddenCharProcess;
    }

    public void setForbiddenCharProcess(ForbiddenCharProcess pForbiddenCharProcess) {
        forbiddenCharProcess = pForbiddenCharProcess;
    }

    public List<StandardOutput> getStandardOutputs() {
        return standardOutputs;
    }

    public void setStandardOutputs(List<StandardOutput> pStandardOutputs) {
        // A null list becomes an empty one and any other list is copied. The stored list is
        // therefore always mutable, which the removeIf in reInitStandardOutput needs.
        standardOutputs = pStandardOutputs == null ? new ArrayList<>() : new ArrayList<>(pStandardOutputs);
    }

    public String getDefaultDocumentType() {
        return defaultDocumentType;
    }

    public void setDefaultDocumentType(String pDefaultDocumentType) {
        defaultDocumentType = pDefaultDocumentType;
    }

    public List<StandardOutput> getStandardOutputFromUsage(OUTPUT pUsage) {
        // Returns a new list of the outputs whose usage equals pUsage. An output with a null usage
        // never matches.
        return standardOutputs.stream().filter(o -> o.getUsage() == pUsage).collect(Collectors.toList());
    }

    /** Drops the outputs after an accounting export outside the ACCOUNTING mode; true when some were removed. */
    public boolean reInitStandardOutput(HostConfiguration pHostConfiguration) {
        // In ACCOUNTING mode nothing is removed and the result is false. Otherwise every
        // AFTER_EXPORT output is removed. Example: [AFTER_VALIDATION, AFTER_EXPORT] in another
        // mode becomes [AFTER_VALIDATION] and the result is true.
        return pHostConfiguration.getApplicationMode() != ApplicationMode.ACCOUNTING
                && standardOutputs.removeIf(o -> o.getUsage() == OUTPUT.AFTER_EXPORT);
    }
}
