/*
 * Holds the server address, credentials and remote folder shared by FTP and SFTP settings; Jackson
 * writes and reads a "@type" property naming FTPOption or SFTPOption to pick the subclass.
 */
package com.drarotro.easycapture.core.model.output.ftp;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

/** Where and how to reach an FTP or SFTP server: host, port, credentials and remote folder. */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "@type")
@JsonSubTypes({@JsonSubTypes.Type(value = FTPOption.class, name = "FTPOption"), @JsonSubTypes.Type(value = SFTPOption.class, name = "SFTPOption")})
public abstract class AFTPOption {
    private String host;
    // A primitive int, so it reads 0 when never set or absent from the JSON.
    private int port;
    private String login;
    private String password;
    private String folder;

    public String getHost() {
        return host;
    }

    public void setHost(String pHost) {
        host = pHost;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int pPort) {
        port = pPort;
    }

    public String getLogin() {
        return login;
    }

    public void setLogin(String pLogin) {
        login = pLogin;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String pPassword) {
        password = pPassword;
    }

    public String getFolder() {
        return folder;
    }

    public void setFolder(String pFolder) {
        folder = pFolder;
    }

    /** Where a file named pName goes on the server. */
    public String pathOf(String pName) {
        // Joins with a slash only when a folder is set: folder "in" and name "a.pdf" give
        // "in/a.pdf", a null or blank folder gives "a.pdf", and a trailing slash is not trimmed,
        // so "in/" gives "in//a.pdf".
        return folder == null || folder.isBlank() ? pName : folder + "/" + pName;
    }
}
