package com.drarotro.easycapture.core.model.output;

import com.drarotro.easycapture.core.model.general.AppInformation;
import com.drarotro.easycapture.core.model.output.ftp.AFTPOption;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * One output a document is sent to by default: the output method (the name of an output method, e.g. "FTP"),
 * when it is sent, and its options (the FTP/SFTP options for FTP outputs, a target path/folder otherwise).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class StandardOutput {

    private String outputMethod;
    private AppInformation.OUTPUT usage;
    private String target;
    private AFTPOption ftpOption;

    public String getOutputMethod() {
        return outputMethod;
    }

    public void setOutputMethod(String pOutputMethod) {
        outputMethod = pOutputMethod;
    }

    public AppInformation.OUTPUT getUsage() {
        return usage;
    }

    public void setUsage(AppInformation.OUTPUT pUsage) {
        usage = pUsage;
    }

    public String getTarget() {
        return target;
    }

    public void setTarget(String pTarget) {
        target = pTarget;
    }

    public AFTPOption getFtpOption() {
        return ftpOption;
    }

    public void setFtpOption(AFTPOption pFtpOption) {
        ftpOption = pFtpOption;
    }
}
