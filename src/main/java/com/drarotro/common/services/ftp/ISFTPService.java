package com.drarotro.common.services.ftp;

import java.io.File;
import java.io.IOException;

/** The host's saved SFTP known_hosts file. */
public interface ISFTPService {

    void saveKnowHostFile(File pFile) throws IOException;

    void deleteKnowHostFile();

    File getKnowHostFile();
}
