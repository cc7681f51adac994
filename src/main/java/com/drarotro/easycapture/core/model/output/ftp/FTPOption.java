package com.drarotro.easycapture.core.model.output.ftp;

/** Plain FTP (port 21 when none), passive mode unless told otherwise. */
public class FTPOption extends AFTPOption {
    private boolean activeMode;

    public boolean isActiveMode() {
        return activeMode;
    }

    public void setActiveMode(boolean pActiveMode) {
        activeMode = pActiveMode;
    }
}
