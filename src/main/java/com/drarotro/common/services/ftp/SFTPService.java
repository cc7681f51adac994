/*
 * Keeps one host's known_hosts file in its data folder, and FTPServiceFactory hands that file to
 * each SFTP connection. saveKnowHostFile validates an uploaded file before copying it over the
 * saved one.
 */
package com.drarotro.common.services.ftp;

import com.drarotro.easycapture.context.HostContext;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/** known_hosts file kept in the host's data folder. */
public class SFTPService implements ISFTPService {

    private final File knownHosts;

    @Inject
    public SFTPService(@Assisted HostContext pHostContext) {
        knownHosts = new File(pHostContext.getDataFolder(), "known_hosts");
    }

    @Override
    public void saveKnowHostFile(File pFile) throws IOException {
        try {
            JSch jsch = new JSch();
            jsch.setKnownHosts(pFile.getAbsolutePath());
            // Loading the file into JSch and requiring at least one host key rejects unreadable or
            // empty files before the saved file is touched.
            if (jsch.getHostKeyRepository().getHostKey().length == 0) {
                throw new IOException("No host key in the known_hosts file");
            }
        } catch (JSchException e) {
            throw new IOException("Unreadable known_hosts file", e);
        }
        // Copied only after the checks pass, replacing any earlier file; a rejected upload leaves
        // the old file in place.
        Files.copy(pFile.toPath(), knownHosts.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    @Override
    public void deleteKnowHostFile() {
        // The boolean result is ignored, so deleting a missing file fails silently.
        knownHosts.delete();
    }

    @Override
    public File getKnowHostFile() {
        return knownHosts;
    }
}
