package com.drarotro.common.services.ftp;

/** A connexion to an FTP or SFTP server; a failed open leaves it unconnected, which testConnexion reports. */
public interface IFTPService {

    void openConnexion();

    boolean testConnexion();

    void closeConnexion();
}
