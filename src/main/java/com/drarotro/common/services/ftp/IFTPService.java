package com.drarotro.common.services.ftp;

import java.io.File;

/** A connexion to an FTP or SFTP server; a failed open leaves it unconnected, which testConnexion reports. */
public interface IFTPService {

    void openConnexion();

    boolean testConnexion();

    void closeConnexion();

    /** Puts the file under pName in the option's folder. */
    boolean send(File pFile, String pName);
}
