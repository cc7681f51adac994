/*
 * SFTP connection built from an output option and a known_hosts file. The calls go in this order:
 * open, then test or send, then close. openConnexion fills the session and channel fields but only
 * logs failures, so a null or closed channel then makes testConnexion and send return false.
 */
package com.drarotro.common.services.ftp;

import com.drarotro.common.utils.OBLogger;
import com.drarotro.easycapture.core.model.output.ftp.AFTPOption;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpException;

import java.io.File;

/** SFTP connexion through JSch; the server's host key must be in the saved known_hosts file. */
public class SFTPClientService implements IFTPService {

    private static final OBLogger LOGGER = new OBLogger(SFTPClientService.class);

    private final AFTPOption option;
    private final File knownHosts;
    private Session session;
    private ChannelSftp channel;

    public SFTPClientService(AFTPOption pOption, File pKnownHosts) {
        option = pOption;
        knownHosts = pKnownHosts;
    }

    @Override
    public void openConnexion() {
        try {
            JSch jsch = new JSch();
            // Without the file no host key is known, and because strict checking is enabled below,
            // every connection is then refused.
            if (knownHosts.exists()) {
                jsch.setKnownHosts(knownHosts.getAbsolutePath());
            }
            // A port of 0 or less falls back to the SSH default, 22.
            session = jsch.getSession(option.getLogin(), option.getHost(), option.getPort() > 0 ? option.getPort() : 22);
            session.setPassword(option.getPassword());
            // "yes" makes JSch refuse a server whose key is missing from known_hosts or differs
            // from it, rather than adding that key.
            session.setConfig("StrictHostKeyChecking", "yes");
            // The session and channel connects each wait at most 10000 ms.
            session.connect(10000);
            channel = (ChannelSftp) session.openChannel("sftp");
            channel.connect(10000);
        } catch (JSchException e) {
            LOGGER.info("SFTP connexion to " + option.getHost() + " failed: " + e.getMessage());
        }
    }

    @Override
    public boolean testConnexion() {
        if (channel == null || !channel.isConnected()) {
            return false;
        }
        try {
            String folder = option.getFolder();
            if (folder == null || folder.isBlank()) {
                channel.pwd();
            } else {
                // cd both tests the folder and makes it the channel's current directory.
                channel.cd(folder);
            }
            return true;
        } catch (SftpException e) {
            LOGGER.info("SFTP test on " + option.getHost() + " failed: " + e.getMessage());
            return false;
        }
    }

    @Override
    public boolean send(File pFile, String pName) {
        try {
            channel.put(pFile.getAbsolutePath(), option.pathOf(pName));
            return true;
        } catch (SftpException | RuntimeException e) {
            LOGGER.info("SFTP send to " + option.getHost() + " failed: " + e.getMessage());
            return false;
        }
    }

    @Override
    public void closeConnexion() {
        // Null checks allow close after a failed open. The fields are kept, so a second close
        // disconnects them again.
        if (channel != null) {
            channel.disconnect();
        }
        if (session != null) {
            session.disconnect();
        }
    }
}
