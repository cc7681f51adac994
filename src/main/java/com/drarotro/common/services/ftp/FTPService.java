/*
 * Plain FTP connection built from an FTPOption. The calls go in this order: openConnexion, then
 * testConnexion or send, then closeConnexion. No method throws: open only logs failures, and the
 * loggedIn flag it sets gates the other calls, which report failure as false.
 */
package com.drarotro.common.services.ftp;

import com.drarotro.common.utils.OBLogger;
import com.drarotro.easycapture.core.model.output.ftp.FTPOption;
import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.Duration;

/** FTP connexion through commons-net. */
public class FTPService implements IFTPService {

    private static final OBLogger LOGGER = new OBLogger(FTPService.class);

    private final FTPOption option;
    private final FTPClient client = new FTPClient();
    /**
     * True only after a positive connect reply and a successful login; closeConnexion resets it to
     * false.
     */
    private boolean loggedIn;

    public FTPService(FTPOption pOption) {
        option = pOption;
    }

    @Override
    public void openConnexion() {
        try {
            client.setConnectTimeout(10000);
            // Both values are milliseconds: 10 s to connect, and 30 s as the socket's default
            // timeout.
            client.setDefaultTimeout(30000);
            // A port of 0 or less falls back to the FTP default, 21.
            client.connect(option.getHost(), option.getPort() > 0 ? option.getPort() : 21);
            // Login is attempted only if the server's greeting reply is positive; otherwise &&
            // skips it.
            loggedIn = FTPReply.isPositiveCompletion(client.getReplyCode()) && client.login(option.getLogin(), option.getPassword());
            if (loggedIn && !option.isActiveMode()) {
                // Passive mode only affects later data transfers, so it is set after login and
                // only when the option does not ask for active mode.
                client.enterLocalPassiveMode();
            }
            if (!loggedIn) {
                LOGGER.info("FTP connexion to " + option.getHost() + " refused: " + client.getReplyString());
            }
        } catch (IOException e) {
            LOGGER.info("FTP connexion to " + option.getHost() + " failed: " + e.getMessage());
        }
    }

    @Override
    public boolean testConnexion() {
        // A failed open leaves loggedIn false, so this returns false without touching the network.
        if (!loggedIn || !client.isConnected()) {
            return false;
        }
        try {
            String folder = option.getFolder();
            // A blank folder is checked with NOOP. Otherwise, changing into the folder both tests
            // it and makes it the session's working directory.
            return folder == null || folder.isBlank() ? client.sendNoOp() : client.changeWorkingDirectory(folder);
        } catch (IOException e) {
            LOGGER.info("FTP test on " + option.getHost() + " failed: " + e.getMessage());
            return false;
        }
    }

    @Override
    public boolean send(File pFile, String pName) {
        try (InputStream in = Files.newInputStream(pFile.toPath())) {
            // The local file is opened even when not logged in, and the method then returns false
            // without any transfer. Binary type keeps the bytes unchanged. A missing local file
            // raises IOException, which returns false.
            return loggedIn && client.setFileType(FTP.BINARY_FILE_TYPE) && client.storeFile(option.pathOf(pName), in);
        } catch (IOException e) {
            LOGGER.info("FTP send to " + option.getHost() + " failed: " + e.getMessage());
            return false;
        }
    }

    @Override
    public void closeConnexion() {
        try {
            // Logs out only if logged in, and disconnects whenever the socket is still open, which
            // also covers a connect whose login failed.
            if (loggedIn) {
                client.logout();
            }
            if (client.isConnected()) {
                client.disconnect();
            }
        } catch (IOException e) {
            LOGGER.info("FTP disconnexion from " + option.getHost() + " failed: " + e.getMessage());
        }
        // Reset even when logout or disconnect threw, so the service always counts as closed
        // afterwards.
        loggedIn = false;
    }
}
